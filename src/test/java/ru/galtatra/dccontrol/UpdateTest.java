package ru.galtatra.dccontrol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.DialogInterface;
import android.content.pm.PackageInstaller;

import androidx.appcompat.app.AlertDialog;

import ru.galtatra.util.Version;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * Server-side path that the version file's PATH names; the download keeps its last segment as
     * the file name.
     */
    private static final String APK = "/apk/DCAndroidService-9.0.0.0.apk";
    /**
     * Arbitrary content, compared byte for byte after the download.
     */
    private static final byte[] APK_BYTES = "PK apk of the new service".getBytes(StandardCharsets.UTF_8);

    /**
     * Serves as the FTP user's home directory and is deleted after each test.
     */
    @Rule
    public TemporaryFolder home = new TemporaryFolder();
    private FtpServer ftp;
    private final Screen screen = new Screen();
    private Set<Thread> updating;

    /** A real FTP server on 127.0.0.1:21 with the app's account and the version file given. */
    private void serve(String versionFile) throws Exception {
        // The version file sits at the FTP root under the name the app asks for.
        Files.writeString(home.getRoot().toPath().resolve(MainActivity.FILE_VERSION), versionFile);
        File apk = new File(home.getRoot(), APK);
        apk.getParentFile().mkdirs();
        Files.write(apk.toPath(), APK_BYTES);

        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        // The listener is fixed to port 21 on 127.0.0.1.
        listener.setPort(21);
        factory.addListener("default", listener.createListener());
        BaseUser user = new BaseUser();
        user.setName("<FTP_USER>");
        user.setPassword("<FTP_PASSWORD>");
        user.setHomeDirectory(home.getRoot().getPath());
        factory.getUserManager().save(user);
        ftp = factory.createServer();
        ftp.start();
    }

    @Before
    public void pointUpdateAtThisMachine() {
        // Set before every test so the update client connects to this machine.
        System.setProperty("dccontrol.update.server", "127.0.0.1");
    }

    @After
    public void stop() throws Exception {
        if (ftp != null) {
            ftp.stop();
        }
        // Removes what the app downloaded into the working directory; the files go first because
        // File.delete cannot remove a folder that still has contents.
        File folder = new File("9.0.0.0");
        for (File file : folder.exists() ? folder.listFiles() : new File[0]) {
            file.delete();
        }
        folder.delete();
        // Also removes the app's local copy of the version file.
        new File(MainActivity.FILE_VERSION).delete();
    }

    private AlertDialog update() throws Exception {
        // Keeps the worker threads so that answerLast can wait for them to finish.
        updating = screen.threadsStartedBy(R.id.buttonUpdate);
        // A null previous dialog accepts whatever dialog is showing first.
        return Screen.awaitDialog(null);
    }

    private AlertDialog answer(AlertDialog dialog, int button) throws Exception {
        dialog.getButton(button).performClick();
        // Waits for a dialog other than the one just answered, which is the next question in the
        // chain.
        return Screen.awaitDialog(dialog);
    }

    private void answerLast(AlertDialog dialog, int button) throws Exception {
        dialog.getButton(button).performClick();
        // Waits for the update threads so that assertions after this see the finished download or
        // install.
        Screen.waitFor(updating);
    }

    private static String version(String version) {
        // Builds the ROOT/VERSION/PATH shape that VersionConfigModel.parse reads.
        return "<ROOT><VERSION>" + version + "</VERSION><PATH>" + APK + "</PATH></ROOT>";
    }

    @Test
    public void newerVersionIsDownloadedAndInstalled() throws Exception {
        serve(version("9.0.0.0"));
        AlertDialog dialog = update();
        assertEquals("Найдена версия новее. Скачать новую версию 9.0.0.0?", Screen.message(dialog));
        dialog = answer(dialog, DialogInterface.BUTTON_POSITIVE);
        // Saved under a folder named after the version, relative to the working directory.
        File apk = new File("9.0.0.0/DCAndroidService-9.0.0.0.apk").getAbsoluteFile();
        assertEquals("Файл " + apk + " загружен, установить?", Screen.message(dialog));
        answerLast(dialog, DialogInterface.BUTTON_POSITIVE);
        assertArrayEquals(APK_BYTES, Files.readAllBytes(apk.toPath()));

        PackageInstaller installer = RuntimeEnvironment.getApplication().getPackageManager().getPackageInstaller();
        List<PackageInstaller.SessionInfo> sessions = installer.getAllSessions();
        // The install step created exactly one session.
        assertEquals(1, sessions.size());
        // only a committed session has a status receiver to tell
        shadowOf(installer).setSessionSucceeds(sessions.get(0).getSessionId());
        assertEquals("com.example.myapplication.SESSION_API_PACKAGE_INSTALLED",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
    }

    @Test
    public void sameVersionNeedsNoUpdate() throws Exception {
        // Equal versions compare as 0, so nothing is offered for download.
        serve(version(BuildConfig.VERSION_NAME));
        AlertDialog dialog = update();
        assertEquals("Обновление не требуется, версия на сервере " + BuildConfig.VERSION_NAME, Screen.message(dialog));
        answerLast(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void fileThatIsNoVersionFile() throws Exception {
        // With no VERSION element, parse returns null and the app shows the version-file error.
        serve("not a version file");
        AlertDialog dialog = update();
        assertEquals("Ошибка файла версии", Screen.message(dialog));
        answerLast(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void noAtTheFirstQuestionDownloadsNothing() throws Exception {
        serve(version("9.0.0.0"));
        answerLast(update(), DialogInterface.BUTTON_NEGATIVE);
        // Answering No leaves no download folder and no install session.
        assertFalse(new File("9.0.0.0").exists());
        assertTrue(RuntimeEnvironment.getApplication().getPackageManager().getPackageInstaller().getAllSessions().isEmpty());
    }

    @Test
    public void versionsCompareByNumberPartByPart() {
        // Parts compare as numbers: 4 is less than 10, although "4" sorts after "10" as text.
        assertTrue(Version.compareVersions("1.0.1.4", "1.0.1.10") < 0);
        // The third part decides, since 2 is greater than 1, so the later parts are never
        // compared.
        assertTrue(Version.compareVersions("1.0.2", "1.0.1.9") > 0);
        // The missing fourth part of "1.0.1" counts as 0, and 4 is greater than 0.
        assertTrue(Version.compareVersions("1.0.1.4", "1.0.1") > 0);
        // The missing parts count as 0, so both versions read as 1.0.0.0.
        assertEquals(0, Version.compareVersions("1.0", "1.0.0.0"));
    }
}

/*
 * Robolectric tests of the main screen's own behaviour, with no service involved: which view
 * groups are visible, how the settings panel fills, saves and rejects input, how the operation
 * checkboxes and radio buttons exclude one another, and that Exit finishes the activity. Each test
 * drives a fresh Screen and reads the activity's private settings by reflection to check what was
 * saved.
 */
package ru.galtatra.dccontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.widget.CompoundButton;
import android.widget.EditText;

import ru.galtatra.util.logging.Log;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * JUnit makes a new instance for each test method, so each test starts on a newly created
     * activity.
     */
    private final Screen screen = new Screen();

    /**
     * Views of the main screen; they are visible together and hidden together while the settings
     * panel is open.
     */
    private static final int[] MAIN = {R.id.textTest, R.id.layoutTest, R.id.textReport, R.id.layoutReport,
            R.id.textService, R.id.layoutService, R.id.textTestNew, R.id.layoutTestNew, R.id.layoutButtons};
    /**
     * Views of the settings panel, which have the opposite visibility to MAIN.
     */
    private static final int[] SETTINGS = {R.id.textSettingsHeader, R.id.layoutSettings, R.id.layoutSettingsButton};

    private void assertShown(int[] ids, boolean shown) {
        for (int id : ids) {
            assertEquals(shown, screen.shown(id));
        }
    }

    private String text(int id) {
        return ((EditText) screen.activity.findViewById(id)).getText().toString();
    }

    private boolean checked(int id) {
        return ((CompoundButton) screen.activity.findViewById(id)).isChecked();
    }

    /**
     * Reflection on the private field named "settings"; renaming that field breaks these tests.
     */
    private TestSettings settings() throws Exception {
        java.lang.reflect.Field field = MainActivity.class.getDeclaredField("settings");
        field.setAccessible(true);
        return (TestSettings) field.get(screen.activity);
    }

    @Test
    public void opensWithGroupsShownAndSettingsGone() {
        assertShown(MAIN, true);
        assertShown(SETTINGS, false);
        // The receipt button stays disabled until an operation has run.
        assertFalse(screen.activity.findViewById(R.id.buttonTerminal).isEnabled());
    }

    @Test
    public void settingsPanelFillsSavesAndKeepsAmountOnBadNumber() throws Exception {
        screen.click(R.id.buttonSettings);
        assertShown(MAIN, false);
        assertShown(SETTINGS, true);

        // Default fills every editor from a new TestSettings, so these assertions follow its
        // defaults, such as "100" for the amount.
        screen.click(R.id.buttonDefault);
        TestSettings defaults = new TestSettings();
        assertEquals(defaults.TerminalId, text(R.id.editTextTerminalID));
        assertEquals(defaults.Amount.toString(), text(R.id.editTextAmount));
        assertEquals(defaults.Currency.toString(), text(R.id.editTextCurCode));
        assertEquals(defaults.TimeOut1.toString(), text(R.id.editTextTimeout1));
        assertEquals(defaults.TimeOut2.toString(), text(R.id.editTextTimeout2));
        assertEquals(defaults.Interval.toString(), text(R.id.editTextDelay));
        assertEquals(defaults.KeyType.toString(), text(R.id.editTextKeysType));
        assertEquals(defaults.Address, text(R.id.editTextIPAddress));

        screen.type(R.id.editTextAmount, "250");
        screen.type(R.id.editTextIPAddress, "localhost:9000");
        screen.click(R.id.buttonOK);
        assertShown(MAIN, true);
        assertShown(SETTINGS, false);
        // OK parsed the typed text into the saved settings.
        assertEquals(Integer.valueOf(250), settings().Amount);
        assertEquals("localhost:9000", settings().Address);

        List<String> logged = new ArrayList<>();
        Handler handler = new Handler() {
            public void publish(LogRecord record) {
                logged.add(record.getMessage());
            }
            public void flush() {
            }
            public void close() {
            }
        };
        // Captures records from the app's global logger to check that the failed save was
        // reported.
        Logger.getLogger(Log.GLOBAL_NAME).addHandler(handler);
        try {
            screen.click(R.id.buttonSettings);
            // Non-numeric text cannot be parsed as an Integer.
            screen.type(R.id.editTextAmount, "много");
            screen.click(R.id.buttonOK);
        } finally {
            // Removed in finally so the handler cannot keep collecting records in later tests.
            Logger.getLogger(Log.GLOBAL_NAME).removeHandler(handler);
        }
        // The earlier value 250 survives the failed save, and the log shows a message beginning
        // "error save settings.".
        assertEquals(Integer.valueOf(250), settings().Amount);
        assertTrue(logged.toString(), logged.stream().anyMatch(m -> m.startsWith("error save settings.")));
    }

    @Test
    public void payAndVoidGoTogetherAndEachGroupClearsTheOthers() {
        // Checking Pay also checks Void, and unchecking Void unchecks Pay.
        screen.click(R.id.checkBoxPay);
        assertTrue(checked(R.id.checkBoxVoid));
        screen.click(R.id.checkBoxVoid);
        assertFalse(checked(R.id.checkBoxPay));

        // Choosing an item from another group clears the previous choice; each step below checks
        // that the previous item was unchecked.
        screen.click(R.id.checkBoxHost);
        screen.click(R.id.radioShortReport);
        assertFalse(checked(R.id.checkBoxHost));
        assertTrue(checked(R.id.radioShortReport));

        screen.click(R.id.radioButtonLoadKeys);
        assertFalse(checked(R.id.radioShortReport));

        screen.click(R.id.returnSBP);
        assertFalse(checked(R.id.radioButtonLoadKeys));

        screen.click(R.id.checkBoxTerminal);
        assertFalse(checked(R.id.returnSBP));
        assertTrue(checked(R.id.checkBoxTerminal));
    }

    @Test
    public void exitFinishes() {
        screen.click(R.id.buttonExit);
        assertTrue(screen.activity.isFinishing());
    }
}

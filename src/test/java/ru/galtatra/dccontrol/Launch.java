/*
 * Boots MainActivity under Robolectric with real native graphics, renders its window to a PNG file
 * and asserts the file is not empty.
 */
package ru.galtatra.dccontrol;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

/**
 * Starts the app in Robolectric as the launcher does and saves its screen as target/screen.png:
 * {@code mvn -q test -Dtest=Launch}. Surefire does not pick this class up by itself.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Uses the package's launch intent, so the activity gets the same intent a launcher would
        // send.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // visible() attaches the window so the decor view is measured and laid out; without it the
        // width and height would be zero.
        Activity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().visible().get();
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // Resolved against the parent of the working directory; the canonical path is printed
        // below.
        File file = new File("../screen.png").getCanonicalFile();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved to " + file);
        // Guards against a zero-size bitmap or a failed compress leaving an empty file.
        assertTrue(file.length() > 0);
    }
}

package ru.galtatra.dccontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.HashSet;
import java.util.Set;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

/** Drives MainActivity as a person does: clicks, typing and dialogs. */
final class Screen {
    final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /** Clicks and runs the UI, as the device does, until the threads that the click starts end. */
    void clickAndWait(int id) throws InterruptedException {
        waitFor(threadsStartedBy(id));
    }

    /** Clicks and returns the threads that the click started. */
    Set<Thread> threadsStartedBy(int id) {
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        activity.findViewById(id).performClick();
        Set<Thread> started = new HashSet<>(Thread.getAllStackTraces().keySet());
        started.removeAll(before);
        return started;
    }

    static void waitFor(Set<Thread> threads) throws InterruptedException {
        for (Thread thread : threads) {
            for (int i = 0; i < 3000 && thread.isAlive(); i++) {
                idle();
                Thread.sleep(10);
            }
        }
        idle();
    }

    void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Settings, Default, then the address, amount 4242, key type 7 and no pause; OK. */
    void settings(String address) {
        click(R.id.buttonSettings);
        click(R.id.buttonDefault);
        type(R.id.editTextIPAddress, address);
        type(R.id.editTextAmount, "4242");
        type(R.id.editTextKeysType, "7");
        type(R.id.editTextDelay, "0");
        click(R.id.buttonOK);
    }

    boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    int color(int id) {
        return ((TextView) activity.findViewById(id)).getCurrentTextColor();
    }

    /** Waits for a dialog other than the one shown last. */
    static AlertDialog awaitDialog(Dialog previous) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != previous && dialog != null && dialog.isShowing()) {
                return (AlertDialog) dialog;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no dialog");
    }

    static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Opens the receipt behind a receipt button and returns its text. */
    String receipt(int buttonId) throws InterruptedException {
        assertTrue(activity.findViewById(buttonId).isEnabled());
        Dialog previous = ShadowDialog.getLatestDialog();
        click(buttonId);
        AlertDialog dialog = awaitDialog(previous);
        assertEquals("Чек", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        ViewGroup custom = dialog.findViewById(androidx.appcompat.R.id.custom);
        String text = ((TextView) custom.getChildAt(0)).getText().toString();
        dialog.dismiss();
        idle();
        return text;
    }
}

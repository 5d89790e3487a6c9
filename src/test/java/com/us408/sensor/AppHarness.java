package com.us408.sensor;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.ftdi.j2xx.D2xxManager;
import com.ftdi.j2xx.FT_Device;

import org.junit.Before;
import org.robolectric.Robolectric;

import java.util.function.BooleanSupplier;

/** Starts MainActivity as the app starts, with the stand-in adapter and sensor, and works its screen. */
abstract class AppHarness {

    static final String READ_OK = "Данные датчика успешно прочитаны";
    MainActivity a;

    @Before
    public void plugInTheSensor() {
        FT_Device.reset();
        D2xxManager.adapters = 1;
    }

    MainActivity start() {
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    /** Starts the app and reads the sensor with the Interrogation button. */
    void connect() {
        start();
        click(R.id.buttonInterregoration);
        until(() -> log().equals(READ_OK));
    }

    /** Lets the main looper run the sensor's messages until the condition holds. */
    void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out; log: " + log());
    }

    String log() {
        return text(R.id.textLog);
    }

    String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    boolean enabled(int id) {
        return a.findViewById(id).isEnabled();
    }

    void click(int id) {
        a.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    void type(int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    void select(View root, int id, int position) {
        ((Spinner) root.findViewById(id)).setSelection(position);
    }

    /** Waits for the dialog that MainActivity shows under the tag. */
    AlertDialog dialog(String tag) {
        AlertDialog[] found = new AlertDialog[1];
        until(() -> {
            DialogFragment f = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag);
            found[0] = f == null ? null : (AlertDialog) f.getDialog();
            return found[0] != null && found[0].isShowing();
        });
        return found[0];
    }

    /** Presses a dialog's button after a person's pause (a reading within 300 ms of the last is not shown). */
    void press(AlertDialog dialog, int which) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(400);
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the search form, sets its range and presses the search button. */
    void search(String stAddr, String enAddr, int stBaud, int enBaud, int stParity, int enParity) {
        click(R.id.buttonParamForSearch);
        View root = a.getWindow().getDecorView();
        type(R.id.editStAddr, stAddr);
        type(R.id.editEnAddr, enAddr);
        select(root, R.id.spinnerStBaud, stBaud);
        select(root, R.id.spinnerEnBaud, enBaud);
        select(root, R.id.spinnerStParity, stParity);
        select(root, R.id.spinnerEnParity, enParity);
        click(R.id.buttonSearch);
    }

    static float shiftZero() {
        return Float.intBitsToFloat(FT_Device.holding[0x0D] | (FT_Device.holding[0x0E] << 16));
    }
}

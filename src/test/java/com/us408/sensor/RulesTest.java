/*
 * Covers the branches the jobs rest on: adapter count checks, timeouts, Modbus exception replies,
 * the zeroing dialog's options and refusals, and the search form's checks and stop. Each test sets
 * FT_Device's static state before or after connect to force one branch.
 */
package com.us408.sensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;

import com.ftdi.j2xx.D2xxManager;
import com.ftdi.j2xx.FT_Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules, branches and error paths that the jobs rest on, through the app. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest extends AppHarness {

    @Test
    public void noAdapterOrTwoAdaptersLeaveNothingToConnect() throws Exception {
        // No adapter: initialisation fails, and a click afterwards changes neither the log nor the
        // number. The sleep and idle give any stray message time to show.
        D2xxManager.adapters = 0;
        start();
        assertEquals("Устройство УС-4xx не обнаружено", log());
        click(R.id.buttonInterregoration);
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Устройство УС-4xx не обнаружено", log());
        assertEquals("XXXXX", text(R.id.textViewNumber));

        // A second start builds a new activity, which now sees two adapters.
        D2xxManager.adapters = 2;
        start();
        assertEquals("В данной версии допускается подключение только одного USB устройства", log());
    }

    @Test
    public void silentSensorResetsTheScreen() {
        connect();
        // The sensor now listens at address 9 and ignores frames to address 1, so the read times
        // out.
        FT_Device.holding[2] = 9 | (3 << 10);
        click(R.id.buttonPressMeasure);
        until(() -> log().equals("Датчик не отвечает"));
        assertEquals("XXXXX", text(R.id.textViewNumber));
        assertEquals("XXXXX", text(R.id.textPressValue));
        assertTrue(enabled(R.id.buttonInterregoration));
        assertTrue(enabled(R.id.buttonAdjustment));
    }

    @Test
    public void exceptionReplyShowsItsText() {
        // -1 marks register 0xF8 as absent, so a request that touches it gets exception code 2.
        FT_Device.holding[0xF8] = -1;
        start();
        click(R.id.buttonInterregoration);
        until(() -> log().equals("Запрет записи или неверный номер регистра"));
    }

    @Test
    public void noisyZeroIsRefused() {
        // Readings alternate between 20 + 50 and 20 − 50 Pa, a spread too large next to the mean
        // for the 3 sigma rule, so no shift is written.
        FT_Device.pressurePa = 20;
        FT_Device.noisePa = 50;
        connect();
        click(R.id.buttonSetZero);
        until(() -> log().contains("(критерий \"3 сигма\")"));
        assertTrue(log(), log().contains("СКО=0.050 %\n"));
        assertTrue(enabled(R.id.buttonInterregoration));
        assertEquals(0f, shiftZero(), 0);
    }

    private AlertDialog zeroingDialog() {
        click(R.id.buttonSetZero);
        return dialog("dialogZeroing");
    }

    @Test
    public void absoluteSensorAddsTheAtmosphere() throws Exception {
        // 101.325 кПа is shown as 101.3 with the box checked. The written shift of −0.025 makes
        // the reading equal that value.
        FT_Device.pressurePa = 101325;
        connect();
        AlertDialog d = zeroingDialog();
        assertTrue(((CheckBox) d.findViewById(R.id.checkBoxAtmPress)).isChecked());
        assertEquals("101.3", ((EditText) d.findViewById(R.id.editTextAtmPress)).getText().toString());
        press(d, AlertDialog.BUTTON_POSITIVE);
        until(() -> log().equals(READ_OK) && text(R.id.textPressValue).equals(" 101.3 кПа"));
        assertEquals(-0.025f, shiftZero(), 1e-5);
    }

    @Test
    public void badAtmosphericNumberWritesNothing() throws Exception {
        FT_Device.pressurePa = 101325;
        connect();
        AlertDialog d = zeroingDialog();
        ((EditText) d.findViewById(R.id.editTextAtmPress)).setText("abc");
        press(d, AlertDialog.BUTTON_POSITIVE);
        until(() -> log().equals("Неверный формат числа"));
        // The wait and idle show that no later message replaced the error.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Неверный формат числа", log());
        assertEquals(0f, shiftZero(), 0);
        assertTrue(enabled(R.id.buttonInterregoration));
    }

    @Test
    public void resetWritesShiftZero() throws Exception {
        // 0x3F80 is the high word of 1.0f, so the reading is 25 + 1. The neutral button writes 0
        // back.
        FT_Device.holding[0x0E] = 0x3F80;   // shift 1.0
        connect();
        assertEquals(" 26 кПа", text(R.id.textPressValue));
        press(zeroingDialog(), AlertDialog.BUTTON_NEUTRAL);
        until(() -> log().equals(READ_OK) && text(R.id.textPressValue).equals(" 25 кПа"));
        assertEquals(0f, shiftZero(), 0);
    }

    @Test
    public void searchFormRefusalsAndStop() {
        FT_Device.holding[2] = 5 | (3 << 10);
        start();
        click(R.id.buttonAdjustment);
        until(() -> log().startsWith("Соединение с датчиком\nне установлено"));

        // Address 0, a start above the end, a baud start above the end and an empty address are
        // each refused with a message before any search starts.
        search("0", "6", 3, 3, 0, 0);
        until(() -> log().equals("Адрес датчика должен быть в диапазоне 1..247"));
        search("6", "4", 3, 3, 0, 0);
        until(() -> log().equals("Начальный адрес должен быть меньше конечного"));
        search("4", "6", 5, 2, 0, 0);
        until(() -> log().equals("Начальный начальная скорость обмена больше конечной"));
        search("", "6", 3, 3, 0, 0);
        until(() -> log().equals("Адрес датчика должен быть в диапазоне 1..247"));

        // The full range is long enough to be stopped by a second click on the search button.
        search("1", "247", 0, 6, 0, 2);
        until(() -> log().equals("поиск датчика..."));
        click(R.id.buttonSearch);
        until(() -> log().equals("Поиск датчика прерван"));
        assertEquals("выполнить", text(R.id.buttonSearch));

        search("1", "2", 3, 3, 0, 0);
        until(() -> log().equals("В заданном диапазоне поиска датчик не найден"));
        assertEquals("выполнить", text(R.id.buttonSearch));
    }
}

/*
 * Each test drives MainActivity through AppHarness and checks both the screen and FT_Device's
 * static registers, which plugInTheSensor resets before every test. After a reset the sensor has
 * address 1, baud index 3, no parity, serial 408017, range 0..100 кПа and 25 кПа applied.
 * Exchanges run on US408Sensor's worker thread, so tests wait with until, which idles the main
 * looper until the screen shows the expected state.
 */
package com.us408.sensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.Spinner;

import com.ftdi.j2xx.FT_Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.Permission;

/** One test a job of the app, through MainActivity and the stand-in sensor. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest extends AppHarness {

    /**
     * Only initialisation runs here, with no exchange, so the number still shows its empty mark.
     */
    @Test
    public void startFindsTheAdapter() {
        start();
        assertEquals("Устройство US-408 подсоеденено к USB", log());
        assertTrue(enabled(R.id.buttonInterregoration));
        assertTrue(enabled(R.id.buttonAdjustment));
        assertEquals("XXXXX", text(R.id.textViewNumber));
    }

    @Test
    public void interrogationReadsTheSensor() {
        connect();
        // 408017 is split over registers 0 (low word) and 1 (high word), matching exchange's word
        // order. Unit code 0x11 puts both range and reading in кПа, so 25000 Pa reads 25, which is
        // 25 % of 100.
        assertEquals("408017", text(R.id.textViewNumber));
        assertEquals("0 кПа", text(R.id.textViewLoRange));
        assertEquals("100 кПа", text(R.id.textViewHiRange));
        assertEquals(" 4 ", text(R.id.textViewAveragePoints));
        assertEquals("есть", text(R.id.textRangeCtrl));
        assertEquals("50 Гц", text(R.id.textViewHardwareFltr));
        assertEquals(" 25 кПа", text(R.id.textPressValue));
        assertEquals("( 25 %)", text(R.id.textPressValuePercent));

        FT_Device.holding[6] = 0x0702;  // 2 with order 7: 0.2
        // A second interrogation reads again, so the changed register shows without a restart.
        click(R.id.buttonInterregoration);
        until(() -> text(R.id.textViewHiRange).equals("0.2 кПа"));
    }

    @Test
    public void measurementShowsLiveReadings() {
        connect();
        // The first click starts continuous polling and the second stops it.
        click(R.id.buttonPressMeasure);
        ProgressBar bar = (ProgressBar) a.findViewById(R.id.progressBar);
        FT_Device.pressurePa = 50000;
        until(() -> text(R.id.textPressValue).equals(" 50 кПа") && bar.getProgress() > 3);
        assertEquals("Измерение давления...", log());
        assertEquals("( 50 %)", text(R.id.textPressValuePercent));
        // The field is disabled while polling and enabled again after the stop.
        assertFalse(enabled(R.id.textPressValue));

        click(R.id.buttonPressMeasure);
        until(() -> log().equals("Измерение давления остановлено"));
        assertTrue(enabled(R.id.textPressValue));
        assertEquals(View.GONE, bar.getVisibility());
    }

    @Test
    public void unitDialogRewritesTheSensorUnit() throws Exception {
        connect();
        // Position 0 is Па. The expected 0x10 keeps range unit 1 (кПа) in the high nibble and sets
        // the low nibble to 0, which is why the high range still reads 100 кПа.
        chooseAfterLongPress(R.id.textPressValue, "dialogNewUnit", R.id.spinnerUnit, 0);
        until(() -> log().equals(READ_OK) && text(R.id.textPressValue).equals(" 25000 Па"));
        assertEquals(0x10, FT_Device.holding[7]);
        assertEquals("100 кПа", text(R.id.textViewHiRange));
    }

    @Test
    public void filterDialogWritesPasswordThenFilter() throws Exception {
        connect();
        chooseAfterLongPress(R.id.textViewHardwareFltr, "dialogHwFilter", R.id.spinnerFiltr, 2);
        until(() -> log().equals(READ_OK) && text(R.id.textViewHardwareFltr).equals("60 Гц"));
        assertEquals(0x2131, FT_Device.holding[0xFB]);
        assertEquals(0x20, FT_Device.holding[8]);
    }

    @Test
    public void averagingDialogRewritesTheOrder() throws Exception {
        connect();
        chooseAfterLongPress(R.id.textViewAveragePoints, "dialogHwFilter", R.id.spinnerFiltr, 4);
        until(() -> log().equals(READ_OK) && text(R.id.textViewAveragePoints).equals(" 16 "));
        assertEquals(16, FT_Device.holding[0x0A]);
    }

    /** Long-presses a field, chooses a position in its dialog's spinner and presses "Запись". */
    private void chooseAfterLongPress(int field, String tag, int spinner, int position) throws Exception {
        // Called directly without idling; dialog then waits for the fragment to show.
        a.findViewById(field).performLongClick();
        AlertDialog d = dialog(tag);
        select(d.getWindow().getDecorView(), spinner, position);
        press(d, AlertDialog.BUTTON_POSITIVE);
    }

    @Test
    public void zeroingWritesTheNewShift() throws Exception {
        // Pressure of 400 Pa (0.4 кПа) and the new range are set before connect, so the first
        // reading already has them.
        FT_Device.holding[3] = 0x1000;  // -0.1 with order 10: -10
        FT_Device.holding[4] = 0x0A80;
        FT_Device.holding[5] = 0x5000;  // 2.5 with order 10: 250
        FT_Device.holding[6] = 0x0A02;
        FT_Device.pressurePa = 400;
        connect();
        click(R.id.buttonSetZero);
        // Set on the click itself, before the accumulation job ends.
        assertEquals("Выполняется подготовка к обнулению", log());
        AlertDialog d = dialog("dialogZeroing");
        assertEquals("MO=4.000 %; СКО=0.000 %", log());
        assertFalse(((CheckBox) d.findViewById(R.id.checkBoxAtmPress)).isChecked());
        press(d, AlertDialog.BUTTON_POSITIVE);
        until(() -> log().equals(READ_OK) && text(R.id.textPressValue).equals(" 0 кПа"));
        // The written shift cancels the 0.4 кПа offset, so the reading becomes 0.
        assertEquals(-0.4f, shiftZero(), 1e-5);
        assertTrue(enabled(R.id.buttonInterregoration));
    }

    @Test
    public void adjustmentShowsTheExchangeParameters() {
        // connection at the default parameters succeeds, and the form shows them: address 1, baud
        // index 3, parity 0.
        start();
        click(R.id.buttonAdjustment);
        until(() -> enabled(R.id.buttonWriteUART));
        assertEquals("Соединение с датчиком установлено", log());
        assertEquals("1", text(R.id.editStAddr));
        assertEquals(3, ((Spinner) a.findViewById(R.id.spinnerStBaud)).getSelectedItemPosition());
        assertEquals(0, ((Spinner) a.findViewById(R.id.spinnerStParity)).getSelectedItemPosition());
    }

    @Test
    public void searchFindsTheSensorAndKeepsItForTheNextStart() {
        // The sensor is moved to address 5, so the connection at address 1 fails.
        FT_Device.holding[2] = 5 | (3 << 10);
        start();
        click(R.id.buttonAdjustment);
        until(() -> log().startsWith("Соединение с датчиком\nне установлено"));
        search("4", "6", 3, 3, 0, 0);
        // 9600 is baud index 3.
        until(() -> log().startsWith("Сетевоой адрес  : 5\nСкорость обмена : 9600\n"));
        assertEquals("5", text(R.id.editStAddr));
        search("1", "2", 3, 3, 0, 0);
        until(() -> log().equals("В заданном диапазоне поиска датчик не найден"));

        // connect starts a new activity, whose initialisation reads address 5 from
        // SharedPreferences; the failed search in between did not replace it.
        connect();
        assertEquals("408017", text(R.id.textViewNumber));
    }

    @Test
    public void writtenExchangeParametersTakeEffect() throws Exception {
        start();
        click(R.id.buttonAdjustment);
        until(() -> enabled(R.id.buttonWriteUART));
        // 300 is above 247, so nothing is written and the register keeps its old value.
        type(R.id.editStAddr, "300");
        click(R.id.buttonWriteUART);
        press(dialog("dialog_wrire_paramUART"), AlertDialog.BUTTON_POSITIVE);
        until(() -> log().equals("Адрес датчика должен быть в диапазоне 1..247"));
        assertEquals(1 | (3 << 10), FT_Device.holding[2]);
        assertTrue(enabled(R.id.buttonWriteUART));

        type(R.id.editStAddr, "7");
        select(a.getWindow().getDecorView(), R.id.spinnerStBaud, 5);
        select(a.getWindow().getDecorView(), R.id.spinnerStParity, 2);
        click(R.id.buttonWriteUART);
        press(dialog("dialog_wrire_paramUART"), AlertDialog.BUTTON_POSITIVE);
        // Register 2 packs the address, baud index 5 and parity 2.
        until(() -> FT_Device.holding[2] == (7 | (5 << 10) | (2 << 14)));

        // The app still uses the old parameters, so it can reach the sensor only by searching at
        // its new ones.
        click(R.id.buttonAdjustment);
        until(() -> log().startsWith("Соединение с датчиком\nне установлено"));
        search("7", "7", 5, 5, 2, 2);
        until(() -> log().startsWith("Сетевоой адрес  : 7\nСкорость обмена : 19200\nПровека четности: четность"));
    }

    @Test
    public void usbDetachEndsTheProcess() {
        start();
        int[] status = {-1};
        SecurityManager old = System.getSecurityManager();
        // checkExit records the status and throws, so the exit does not end the test JVM;
        // checkPermission allows everything else. The finally block restores the old manager.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int code) {
                status[0] = code;
                throw new SecurityException("exit trapped");
            }
        });
        try {
            a.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED));
            shadowOf(Looper.getMainLooper()).idle();
        } catch (RuntimeException trapped) {
            // the exit, trapped
        } finally {
            System.setSecurityManager(old);
        }
        // status starts at -1, so 0 here proves that exit was called with 0.
        assertEquals(0, status[0]);
    }

    @Test
    public void badCrcIsReported() {
        connect();
        // Every reply now arrives with one bit flipped, so exchange's CRC check fails and the
        // polling stops.
        FT_Device.lineNoise = true;
        click(R.id.buttonPressMeasure);
        until(() -> log().equals("Ошибка контрольной суммы при получении ответа"));
        assertTrue(enabled(R.id.buttonInterregoration));
    }
}

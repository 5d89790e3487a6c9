/*
 * Runs the single screen that drives a USB-attached sensor through one shared US408Sensor object
 * and two fragments, one for reading the sensor and one for adjusting it, which swap inside one
 * frame. The sensor, the fragments and every dialog report back by posting Message codes to one
 * Handler, and progMsg turns each code into log text, a button lock change or the next call on a
 * fragment. Multi-step operations run as chains of these messages: each write's completion code
 * starts the next step or a re-read. The two main buttons stay disabled until sensor
 * initialisation succeeds. Unplugging a USB device ends the process.
 */
package com.us408.sensor;

import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;

public class MainActivity extends AppCompatActivity {

    /**
     * Registered for both attach and detach actions, but only detach is acted on. System.exit(0)
     * ends the whole process at once, so no lifecycle callback such as onDestroy runs afterwards.
     */
    final private BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(intent.getAction())) {
                System.exit(0);
            }
        }
    };

    private Button bIrregoration, bAdjustment;
    private TextView logViewer;

    /**
     * Records which main button was pressed last. eventConnection reads it once a connection
     * result arrives to choose which fragment reacts. Before any press it keeps the int default of
     * 0, and a value matching neither case makes eventConnection do nothing.
     */
    private int whatPressButton;

    private FragmentTransaction transaction;
    /**
     * These are static, so each onCreate replaces them with new instances that all later handler
     * cases then address.
     */
    private static AdjustFragment adjustFragment;
    private static InterrogFragment interrogFragment;
    /**
     * Holds whichever fragment is in the frame. The click listeners compare it by identity so they
     * skip a replace when that fragment is already shown.
     */
    private Object currentFragment;

    private static US408Sensor deviceSensor;

    /**
     * Keeps only a weak reference to the activity, so queued messages do not keep a destroyed
     * activity reachable. If the activity has already been collected, the message is dropped
     * silently.
     */
    static class MessageHandler extends Handler {

        WeakReference<MainActivity> wrActivity;

        public MessageHandler(MainActivity activity) {
            wrActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            MainActivity activity = wrActivity.get();
            if (activity != null) {
                activity.progMsg(msg);
            }
        }
    }

    /**
     * The shared reply channel, handed to the sensor, both fragments and every dialog. It shares
     * its name with the progMsg method, which is the method it calls.
     */
    private static MessageHandler progMsg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        logViewer = (TextView) findViewById(R.id.textLog);
        bIrregoration = (Button) findViewById(R.id.buttonInterregoration);
        bAdjustment = (Button) findViewById(R.id.buttonAdjustment);

        // Must exist before the sensor and fragments are built below, because each of them is
        // given this handler.
        progMsg = new MessageHandler(this);

        //BroadcastListener USB
        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        filter.setPriority(500);
        registerReceiver(mUsbReceiver, filter);

        //блокируем все кнопки основного активити
        bIrregoration.setEnabled(false);
        bAdjustment.setEnabled(false);

        // One sensor instance is shared by both fragments, so connection state set here is seen by
        // whichever fragment is active.
        deviceSensor = new US408Sensor();
        deviceSensor.msgHandler = progMsg;
        deviceSensor.parentContext = this;


        adjustFragment = new AdjustFragment();
        adjustFragment.parentContext = this;
        adjustFragment.deviceSensor = deviceSensor;
        adjustFragment.msgHandler = progMsg;

        interrogFragment = new InterrogFragment();
        interrogFragment.parentContext = this;
        interrogFragment.deviceSensor = deviceSensor;
        interrogFragment.msgHandler = progMsg;

        // The reading fragment is shown first, and currentFragment is set to match so the first
        // press of its button does not replace it again.
        transaction = getFragmentManager().beginTransaction();
        transaction.add(R.id.frameLayout, interrogFragment);
        transaction.commit();
        currentFragment = interrogFragment;

        lockMainButtons(true);

        // The buttons are enabled only when initialisation returns true. Otherwise they stay
        // locked, and the handler's error cases are what unlock them later.
        if (deviceSensor.initialisation()) {
            lockMainButtons(false);
            deviceSensor.getConnectionOK();
        }

        //навешиваем слушателей кнопкам
        mListenerOnInterreg();
        mListenerOnAdjustment();

    }

    /**
     * Passing true disables both buttons and false enables them. Many handler cases call this with
     * false so the user can retry after an error.
     */
    private void lockMainButtons(boolean lock) {
        bIrregoration.setEnabled(!lock);
        bAdjustment.setEnabled(!lock);
    }

    //показать фрагмент опроса сенсора
    private void showInterrogFragment() {
        // A new transaction is started each time because a committed FragmentTransaction cannot be
        // committed again.
        transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.frameLayout, interrogFragment);
        transaction.show(interrogFragment);
        transaction.commit();
        currentFragment = interrogFragment;
    }

    //показать фрагмент настройки сенсора
    private void showAdjustFragment() {
        transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.frameLayout, adjustFragment);
        transaction.show(adjustFragment);
        transaction.commit();
        currentFragment = adjustFragment;
    }

    /**
     * On a click the listener shows the reading fragment if needed and records the button. If the
     * sensor is initialised, it starts a connection. The result comes back later as
     * SENSOR_CONNECTED or ERROR_CONNECT_SENSOR, and both of those handler cases call
     * eventConnection.
     */
    private void mListenerOnInterreg() {
        bIrregoration.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentFragment != interrogFragment) showInterrogFragment();
                whatPressButton = Constant.BOTTON_ITERREG;
                currentFragment = interrogFragment;

                if (!deviceSensor.getInitOk()) return;
                deviceSensor.connection();
            }
        });
    }

    /**
     * Mirrors the reading button, but for the adjustment fragment and the BOTTON_ADJUST code.
     */
    private void mListenerOnAdjustment() {
        bAdjustment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentFragment != adjustFragment) showAdjustFragment();
                whatPressButton = Constant.BOTTON_ADJUST;
                currentFragment = adjustFragment;
                if (!deviceSensor.getInitOk()) return;
                deviceSensor.connection();
            }
        });
    }

    //событие после попытки соединения с сенсором
    private void eventConnection() {
        // Both branches first reset their fragment's display and only then act if the connection
        // succeeded. progMsg sets the connection flag before calling this, so getConnectionOK
        // reflects the message just received.
        switch (whatPressButton) {
            case Constant.BOTTON_ITERREG:
                interrogFragment.resetShow();
                if (deviceSensor.getConnectionOK()) interrogFragment.readMainParamSensos();
                break;
            case Constant.BOTTON_ADJUST:
                adjustFragment.resetDefault();
                //выполняем поиск сенсора по умолчанию
                if (deviceSensor.getConnectionOK()) adjustFragment.resetSensorFound();
                break;
        }
    }

    //Принимающий обработчик сообщений
    private void progMsg(Message msg) {

        // Codes below zero and not below ERROR_LAST_ERROR are shown in red. Everything else is
        // black. Both comparisons are always evaluated because the operator is the
        // non-short-circuit &.
        boolean isErrorMessage = ((msg.what <0) & (msg.what >= Constant.ERROR_LAST_ERROR));
        if (isErrorMessage) logViewer.setTextColor(Color.RED);else logViewer.setTextColor(Color.BLACK);

        switch (msg.what){
            case Constant.SENSOR_CONNECTED:
                logViewer.setText("Соединение с датчиком установлено");
                deviceSensor.setConnectionOK(true);
                eventConnection();  //событие после успешного соединения

                break;
            case Constant.ERROR_CONNECT_SENSOR:
                logViewer.setText("Соединение с датчиком\nне установлено.\nВыполните поиск датчика");
                deviceSensor.setConnectionOK(false);
                eventConnection();  //событие после неудачного соединения
                break;
            // A timeout resets the UART link and clears the connection flag. It also blanks the
            // reading fragment and unlocks the buttons so a new connection can be attempted.
            case Constant.ERROR_WAIT_TIMEOUT:
                logViewer.setText("Датчик не отвечает");
                deviceSensor.resetUART();
                deviceSensor.setConnectionOK(false);    //сбрасываем признак удачного соединения
                interrogFragment.resetShow();
                lockMainButtons(false);
                break;
            case Constant.ERROR_COMMAND:
                logViewer.setText("Ошибка выполнения команды");
                lockMainButtons(false);
                break;
            case Constant.ERROR_CRC:
                logViewer.setText("Ошибка контрольной суммы при получении ответа");
                lockMainButtons(false);
                break;
            case Constant.ERROR_UNKNOWN_COMMAND:
                logViewer.setText("Из стека получена неизвестная команда");
                lockMainButtons(false);
                break;
            case Constant.ERROR_FTDI_LIBRARY:
                logViewer.setText("Проблема с загрузкой библиотеки FTDI.\n Приложениек работать не будет");
                break;
            case Constant.ERROR_FTDI_PID_VID:
                logViewer.setText("Ошибка доступа к EEPROM микросхеме FTDI 232R");
                break;
            case Constant.ERROR_EMPTY_LIST_FTDI_DEV:
                logViewer.setText("Устройство УС-4xx не обнаружено");
                lockMainButtons(false);
                break;
            case Constant.ERROR_COUNT_LIST_FTDI_DEV:
                logViewer.setText("В данной версии допускается подключение только одного USB устройства");
                break;
            case Constant.ERROR_OPEN_FTDI_UART:
                logViewer.setText("Ошибка открытия UART FTDI 232R");
                lockMainButtons(false);
                break;
            case Constant.ERROR_WRONG_NUM_REG:
                logViewer.setText("Запрет записи или неверный номер регистра");
                lockMainButtons(false);
                break;
            case Constant.ERROR_WRONG_ARG:
                logViewer.setText("Неверный аргуиент");
                lockMainButtons(false);
                break;
            case Constant.ERROR_UNKNOWN:
                logViewer.setText("Неизвестная ошибка датчика");
                lockMainButtons(false);
                break;
            case Constant.ERROR_LARGE_SKO:
                // Unlike the other cases, this appends to the current log text, so the text
                // already shown stays above the cancellation notice. EDGE_NOICE is printed as the
                // percentage limit.
                logViewer.setText(logViewer.getText() + "\nКратковременная нестабильность\n"+
                        "нулевого сигнала (критерий \"3 сигма\")\n" +
                        "превысила " + String.valueOf(Constant.EDGE_NOICE) + " %\n" +
                        "Операция отменена");
                lockMainButtons(false);
                break;
            case Constant.ERROR_FLOAT_NUMBER:
                logViewer.setText("Неверный формат числа");
                lockMainButtons(false);
                break;
            case Constant.ERROR_ADDRES:
                logViewer.setText("Адрес датчика должен быть в диапазоне 1..247");
                break;
            case Constant.ERROR_MIN_MAX_ADDRES:
                logViewer.setText("Начальный адрес должен быть меньше конечного");
                break;
            case Constant.ERROR_BAUD_RANGE:
                logViewer.setText("Начальный начальная скорость обмена больше конечной");
                break;
            case Constant.ERROR_STACK_OVERLOAD:
                logViewer.setText("Переполнение стека команд");
                break;
            case Constant.ATTACH_US_408:
                logViewer.setText("Устройство US-408 подсоеденено к USB");
                break;
            case Constant.DEATTACH_US_408:
                logViewer.setText("Некое устройство отсоеденено от USB");
                break;
            case Constant.SEARCH_INTERRUPT:
                logViewer.setText("Поиск датчика прерван");
                adjustFragment.resetDefault();
                break;
            case Constant.SENSOR_FOUND:
                // arg1 packs the found bus settings: bits 0–7 hold the address, bits 8–11 a parity
                // index into STR_PARITY, and bits 12–14 a baud index into STR_BAUDS. For example,
                // arg1 = 0x2305 gives address 5, baud index 2 and parity index 3. The unpacked
                // arg1 is passed whole to SearchSuccess.
                String  bus = "Сетевоой адрес  : "+ String.valueOf(msg.arg1 & 0x00FF) + "\n";
                bus += "Скорость обмена : " + Constant.STR_BAUDS[(msg.arg1 & 0x7000)>>12] + "\n";
                bus += "Провека четности: " + Constant.STR_PARITY[(msg.arg1 & 0x0F00)>>8] + "\n";

                logViewer.setText(bus);

                adjustFragment.SearchSuccess(msg.arg1);
                break;
            case Constant.SENSOR_NOTFOUND:
                logViewer.setText("В заданном диапазоне поиска датчик не найден");
                adjustFragment.resetDefault();
                break;
            // arg1 carries the search progress, which is handed to the adjustment fragment's
            // progress bar.
            case Constant.ID_SEARCH_RUNDUWN:
                adjustFragment.searchProcess(msg.arg1); //двигаем прогресс бар

                logViewer.setText("поиск датчика...");
                break;

            case Constant.CLEAR_LOG_VIEWER:
                logViewer.setText("");
                break;
            case Constant.READ_PARAM_SENSOR_SUCCESS:
                logViewer.setText("Данные датчика успешно прочитаны");
                interrogFragment.sensorReadSuccess();
                break;
            // arg1 and arg2 carry the raw bit patterns of two floats, since Message has only int
            // arguments. intBitsToFloat restores them. For example, 0.12345f formats as "0.123",
            // and the decimal separator follows the default locale.
            case Constant.TYPE_MO_SKO:
                float fValue2,fValue1;
                fValue1 = Float.intBitsToFloat(msg.arg1);
                fValue2 = Float.intBitsToFloat(msg.arg2);
                DecimalFormat fmt = new DecimalFormat("0.000");
                String mean_str =  fmt.format(fValue1);
                String std_dev_str      =  fmt.format(fValue2);

                String strSMO = "MO=" + mean_str  + " %; ";
                String strSKO = "СКО=" + std_dev_str  + " %";

                logViewer.setEnabled(true);
                logViewer.setText(strSMO + strSKO);
                break;
            // The dialog is given the handler, and its choice returns as DO_WRITE_SENS_UNIT with
            // the unit in arg1. Dialogs go through the support fragment manager, while the two
            // main fragments use the platform one.
            case Constant.SHOW_DIALOG_SENS_UNIT: //запускаем диалоговое окно выбора единиц измерения датчика
                DialogSensorUnit myDialog = new DialogSensorUnit();
                myDialog.parenrContext = this;
                myDialog.msgHandler = progMsg;
                myDialog.currSensorUnit = msg.arg1;

                myDialog.show(getSupportFragmentManager(),"dialogNewUnit");
                break;
            case Constant.DO_WRITE_SENS_UNIT: //вводим новые единицы измерения для датчика
                interrogFragment.writeNewSensorUnit(msg.arg1);
                break;
            // The ADCP filter write is a chain. The dialog's choice arrives as
            // DO_WRITE_PARAM_ADCP, which writes the password.
            // ID_WRITE_PASSWORD_FOR_WRITE_PARAM_ADCP then writes the parameters, and
            // ID_WRITE_PARAM_ADCP re-reads the sensor.
            case Constant.SHOW_DIALOG_WRITE_PARAM_ADCP: //запускаем диалоговое окно выбора аппаратного фильтра
                DialogHardwareFltr myDialogHWfilter = new DialogHardwareFltr();
                myDialogHWfilter.parenrContext = this;
                myDialogHWfilter.msgHandler = progMsg;
                myDialogHWfilter.currFilter = msg.arg1;


                myDialogHWfilter.show(getSupportFragmentManager(),"dialogHwFilter");
                break;
            case Constant.DO_WRITE_PARAM_ADCP: //пишем пароль для записи параметров ADCP
                interrogFragment.writePasswordForWriteParamADCP(msg.arg1);
                break;
            case Constant.SHOW_DIALOG_WRITE_ORDER_FLTR: //запускаем диалоговое окно выбора порядка фильтра
                DialogOrderFltr myDialogOrderFltr = new DialogOrderFltr();
                myDialogOrderFltr.parenrContext = this;
                myDialogOrderFltr.msgHandler = progMsg;
                myDialogOrderFltr.setIdxOrderFltr(msg.arg1);

                myDialogOrderFltr.show(getSupportFragmentManager(),"dialogHwFilter");
                break;
            case Constant.DO_WRITE_ORDER_FLTR: //пишем новый порядок фильтра
                interrogFragment.writeOrderFltr(msg.arg1);
                break;

            // This dialog gets only the handler, and its confirmation arrives as
            // DIALOG_DO_WRITE_UART, which has the adjustment fragment perform the write.
            case Constant.SHOW_DIALOG_WRITE_UART: //запускаем диалоговое окно записи параметров UART
                DialogWriteParamUART dg = new DialogWriteParamUART();
                dg.msgHandler = progMsg;
                dg.show(getSupportFragmentManager(),"dialog_wrire_paramUART");

                break;
            case Constant.DIALOG_DO_WRITE_UART: //пишем UART параметры
                adjustFragment.writeParamUART();
                break;
            case Constant.SHOW_DIALOG_ZEROING: //обнуление датчика
                // arg1 and arg2 are passed through unchanged. LARGE_SKO means the zero signal is
                // too unstable and the zeroing is cancelled. Any other result says which absolute
                // value to enter and where it is written.
                int res = interrogFragment.determinateAbsSensor(msg.arg1,msg.arg2);
                //определяем абсолютный ли датчик
                if (res == Constant.LARGE_SKO) {
                    //если датчик избыточный, то разблокируем кнопки
                    lockMainButtons(false);
                }else{
                    //если это абсолютный датчик, то просим ввести значение
                    DialogZeroing myDialogZero = new DialogZeroing();
                    myDialogZero.parenrContext = this;
                    myDialogZero.msgHandler = progMsg;

                    myDialogZero.whatIs = res;                                          //передаем значение, что это и куда его записать
                    // The dialog receives the measured zero offset, the sensor range limits, both
                    // unit indexes and the current shift, all read from the reading fragment. It
                    // uses these to check and convert the value entered against that range.
                    myDialogZero.moZeroPercent = interrogFragment.getMoZeroPercent();
                    myDialogZero.loRange = interrogFragment.getLoRange();               //задаем интервал, в котором должно находится введенное значение
                    myDialogZero.hiRange = interrogFragment.getHiRange();               //задаем интервал, в котором должно находится введенное значение
                    myDialogZero.idxUnitRange = interrogFragment.getIdxUnitRange();     //единицы датчика
                    myDialogZero.idxUnitSensor = interrogFragment.getIdxUnitSensor();   //единицы дисплея
                    myDialogZero.OldShiftZero = interrogFragment.getshiftZero();        //старое значение шифта

                    myDialogZero.show(getSupportFragmentManager(),"dialogZeroing");

                }

                break;
            // ID_ASK_* codes are answers to single register reads. Each one forwards arg1 to the
            // matching setter on the reading fragment. ID_ASK_PARAM_UART and ID_ASK_NUM_SHIFT_ZERO
            // are consumed with no action.
            case Constant.ID_ASK_NUMBER:
                interrogFragment.setShNumber(msg.arg1);
                break;
            case Constant.ID_ASK_PARAM_UART:
                break;
            case Constant.ID_ASK_LO_RANGE:
                interrogFragment.setLoRange(msg.arg1);
                break;
            case Constant.ID_ASK_HI_RANGE:
                interrogFragment.setHiRange(msg.arg1);
                break;
            case Constant.ID_ASK_UNITS:
                interrogFragment.setDevUnits(msg.arg1);
                break;
            case Constant.ID_ASK_PARAM_ADCP:
                interrogFragment.setHardwreFltr(msg.arg1);
                break;
            case Constant.ID_ASK_ORDER_FLTR:
                interrogFragment.setOrderFilter(msg.arg1);
                break;
            case Constant.ID_ASK_CTRL_RANGE:
                interrogFragment.setControlRange(msg.arg1);
                break;
            case Constant.ID_ASK_NUM_SHIFT_ZERO:
                break;
            case Constant.ID_ASK_SHIFT_ZERO1:
                interrogFragment.setShiftZero1(msg.arg1);
                break;
            case Constant.ID_ASK_SHIFT_ZERO2:
                interrogFragment.setShiftZero2(msg.arg1);
                break;
            // After a unit, filter or filter-order write completes, all main parameters are read
            // again so the display shows what the sensor now holds.
            case Constant.ID_WRITE_SENSOR_UNITS:
                interrogFragment.readMainParamSensos();
                break;
            case Constant.ID_WRITE_PARAM_ADCP:
                interrogFragment.readMainParamSensos();
                break;
            case Constant.ID_WRITE_ORDER_FLTR:
                interrogFragment.readMainParamSensos();
                break;
            case Constant.ID_WRITE_CTRL_RANGE:
                break;
            // The three zeroing outcomes: a zero shift resets the zero, a cancel unlocks the
            // buttons and re-reads, and a new shift in arg1 starts the two-register write chain
            // handled below.
            case Constant.WRITE_SHIFT_ZERO_EQ_0:
                interrogFragment.ResetZero();
                break;
            case Constant.WRITE_SHIFT_ZERO_CANCEL:
                lockMainButtons(false);
                interrogFragment.readMainParamSensos();
                break;
            case Constant.WRITE_SHIFT_ZERO:
                interrogFragment.WriteNewZero(msg.arg1);        //пишем новый нулевой шифт в регистр
                break;
            case Constant.ID_WRITE_PASSWORD_FOR_WRITE_PARAM_ADCP:
                interrogFragment.writeParamADCP();
                break;

            case Constant.ID_ASK_PRESS:
                interrogFragment.setPressSingleValue(msg.arg1);
                break;
            case Constant.ID_ASK_PRESS_CONTINUES:
                interrogFragment.setRunningPressValue(msg.arg1);
                break;



            // The zero shift is written to two registers in sequence. Completing the first starts
            // the second, and the buttons stay locked until the second completes, when they are
            // unlocked and the parameters re-read.
            case Constant.ID_WRITE_SHIFT_ZERO1:
                interrogFragment.writeShiftZero2();
                break;
            case Constant.ID_WRITE_SHIFT_ZERO2:
                lockMainButtons(false);
                interrogFragment.readMainParamSensos();
                break;
            // Lets fragments and the sensor lock or unlock the main buttons around their own
            // operations, using the same handler.
            case Constant.LOCK_BUTTON_INTER_ADJ:
                lockMainButtons(true);
                 break;
            case Constant.UNLOCK_BUTTON_INTER_ADJ:
                lockMainButtons(false);
                break;
            // These three codes only change the log text and leave button state and fragments
            // untouched.
            case Constant.RUNING_PRESS:
                logViewer.setText("Измерение давления...");
                break;
            case Constant.STOP_RUNING_PRESS:
                logViewer.setText("Измерение давления остановлено");
                break;
            case Constant.ZEROING_PROCESS:
                logViewer.setText("Выполняется подготовка к обнулению");
                break;

            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Drops every queued message and callback so none is delivered to this activity after it
        // is gone. The receiver is then unregistered to pair with the registerReceiver call in
        // onCreate.
        if(progMsg!= null) progMsg.removeCallbacksAndMessages(null);
        unregisterReceiver(mUsbReceiver);
        super.onDestroy();

    }
}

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

    final private BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only detachment is acted on here. The attach action is in the filter but falls
            // through without effect.
            if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(intent.getAction())) {
                // Ends the whole process on any USB detach, not just this activity, so no later
                // message reaches a sensor that is gone.
                System.exit(0);
            }
        }
    };

    private Button bIrregoration, bAdjustment;
    private TextView logViewer;

    private int whatPressButton;

    private FragmentTransaction transaction;
    private static AdjustFragment adjustFragment;
    private static InterrogFragment interrogFragment;
    private Object currentFragment;

    private static US408Sensor deviceSensor;

    /**
     * Holds the activity only weakly, so queued messages do not keep a destroyed activity alive.
     * Messages arriving after it is collected are dropped without effect.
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

    private static MessageHandler progMsg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        logViewer = (TextView) findViewById(R.id.textLog);
        bIrregoration = (Button) findViewById(R.id.buttonInterregoration);
        bAdjustment = (Button) findViewById(R.id.buttonAdjustment);

        // Must be created before the sensor and fragments below, because each of them is given
        // this handler to post results through.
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

        // The sensor, fragments and handler are static, so every onCreate replaces them. Both
        // fragments get this same sensor instance and handler.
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

        transaction = getFragmentManager().beginTransaction();
        transaction.add(R.id.frameLayout, interrogFragment);
        transaction.commit();
        currentFragment = interrogFragment;

        // Buttons stay locked unless initialisation succeeds. A failed init leaves the user with
        // only the log text.
        lockMainButtons(true);

        if (deviceSensor.initialisation()) {
            lockMainButtons(false);
            deviceSensor.getConnectionOK();
        }

        //навешиваем слушателей кнопкам
        mListenerOnInterreg();
        mListenerOnAdjustment();

    }

    private void lockMainButtons(boolean lock) {
        bIrregoration.setEnabled(!lock);
        bAdjustment.setEnabled(!lock);
    }

    //показать фрагмент опроса сенсора
    private void showInterrogFragment() {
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

    private void mListenerOnInterreg() {
        bIrregoration.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentFragment != interrogFragment) showInterrogFragment();
                // Records which screen started the connection. eventConnection reads it when the
                // result arrives as code 0 or -1.
                whatPressButton = 0;
                currentFragment = interrogFragment;

                // Without a successful initialisation the click only switches the fragment and
                // does not try to connect.
                if (!deviceSensor.getInitOk()) return;
                deviceSensor.connection();
            }
        });
    }

    private void mListenerOnAdjustment() {
        bAdjustment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentFragment != adjustFragment) showAdjustFragment();
                // 1 routes the connection result to the adjustment fragment.
                whatPressButton = 1;
                currentFragment = adjustFragment;
                if (!deviceSensor.getInitOk()) return;
                deviceSensor.connection();
            }
        });
    }

    //событие после попытки соединения с сенсором
    private void eventConnection() {
        // Only 0 (interrogation) and 1 (adjustment) are handled; any other value does nothing.
        switch (whatPressButton) {
            case 0:
                interrogFragment.resetShow();
                // The view is reset even on failure, but parameters are read only when connected.
                if (deviceSensor.getConnectionOK()) interrogFragment.readMainParamSensos();
                break;
            case 1:
                adjustFragment.resetDefault();
                //выполняем поиск сенсора по умолчанию
                if (deviceSensor.getConnectionOK()) adjustFragment.resetSensorFound();
                break;
        }
    }

    //Принимающий обработчик сообщений
    private void progMsg(Message msg) {

        // Codes -1 to -99 are errors and turn the log red; every other code, including the status
        // codes from -100 down, turns it black. The colour is set before the switch, so it applies
        // to whatever text the case writes.
        boolean isErrorMessage = ((msg.what <0) & (msg.what >=-99));
        if (isErrorMessage) logViewer.setTextColor(Color.RED);else logViewer.setTextColor(Color.BLACK);

        switch (msg.what){
            case 0:
                logViewer.setText("Соединение с датчиком установлено");
                // The connection flag is set here, from the message, before eventConnection reads
                // it.
                deviceSensor.setConnectionOK(true);
                eventConnection();  //событие после успешного соединения

                break;
            case -1:
                logViewer.setText("Соединение с датчиком\nне установлено.\nВыполните поиск датчика");
                deviceSensor.setConnectionOK(false);
                eventConnection();  //событие после неудачного соединения
                break;
            case -2:
                logViewer.setText("Датчик не отвечает");
                // A silent sensor resets the UART and clears the connection flag. The buttons are
                // unlocked so the user can reconnect.
                deviceSensor.resetUART();
                deviceSensor.setConnectionOK(false);    //сбрасываем признак удачного соединения
                interrogFragment.resetShow();
                lockMainButtons(false);
                break;
            case -3:
                logViewer.setText("Ошибка выполнения команды");
                lockMainButtons(false);
                break;
            case -4:
                logViewer.setText("Ошибка контрольной суммы при получении ответа");
                lockMainButtons(false);
                break;
            case -5:
                logViewer.setText("Из стека получена неизвестная команда");
                lockMainButtons(false);
                break;
            case -6:
                logViewer.setText("Проблема с загрузкой библиотеки FTDI.\n Приложениек работать не будет");
                break;
            case -7:
                logViewer.setText("Ошибка доступа к EEPROM микросхеме FTDI 232R");
                break;
            case -8:
                logViewer.setText("Устройство УС-4xx не обнаружено");
                lockMainButtons(false);
                break;
            case -9:
                logViewer.setText("В данной версии допускается подключение только одного USB устройства");
                break;
            case -10:
                logViewer.setText("Ошибка открытия UART FTDI 232R");
                lockMainButtons(false);
                break;
            case -11:
                logViewer.setText("Запрет записи или неверный номер регистра");
                lockMainButtons(false);
                break;
            case -12:
                logViewer.setText("Неверный аргуиент");
                lockMainButtons(false);
                break;
            case -13:
                logViewer.setText("Неизвестная ошибка датчика");
                lockMainButtons(false);
                break;
            case -14:
                // Unlike the other cases, this appends to the current log text instead of
                // replacing it.
                String dd = logViewer.getText().toString();
                logViewer.setText(dd + "\nКратковременная нестабильность\n"+
                        "нулевого сигнала (критерий \"3 сигма\")\n" +
                        "превысила " + String.valueOf(0.1) + " %\n" +
                        "Операция отменена");
                lockMainButtons(false);
                break;
            case -15:
                logViewer.setText("Неверный формат числа");
                lockMainButtons(false);
                break;
            case -16:
                logViewer.setText("Адрес датчика должен быть в диапазоне 1..247");
                break;
            case -17:
                logViewer.setText("Начальный адрес должен быть меньше конечного");
                break;
            case -18:
                logViewer.setText("Начальный начальная скорость обмена больше конечной");
                break;
            case -19:
                logViewer.setText("Переполнение стека команд");
                break;
            // Codes from -150 down are status or dialog messages and are not shown in red.
            case -150:
                logViewer.setText("Устройство US-408 подсоеденено к USB");
                break;
            case -151:
                logViewer.setText("Некое устройство отсоеденено от USB");
                break;
            case -152:
                logViewer.setText("Поиск датчика прерван");
                // An aborted search puts the adjustment screen back to its defaults.
                adjustFragment.resetDefault();
                break;
            case -200:
                // arg1 packs the found sensor's settings. The low byte is the address, bits 12-14
                // are the baud index and bits 8-11 are the parity index. For example, 0x2301 gives
                // address 1, baud index 2 and parity index 3. Bit 15 is ignored.
                String  bus = "Сетевоой адрес  : "+ String.valueOf(msg.arg1 & 0x00FF) + "\n";
                bus += "Скорость обмена : " + Constant.STR_BAUDS[(msg.arg1 & 0x7000)>>12] + "\n";
                bus += "Провека четности: " + Constant.STR_PARITY[(msg.arg1 & 0x0F00)>>8] + "\n";

                logViewer.setText(bus);

                // The fragment gets the whole packed value, not the decoded fields.
                adjustFragment.SearchSuccess(msg.arg1);
                break;
            case -201:
                logViewer.setText("В заданном диапазоне поиска датчик не найден");
                adjustFragment.resetDefault();
                break;
            case -202:
                // arg1 is the search progress position.
                adjustFragment.searchProcess(msg.arg1); //двигаем прогресс бар

                logViewer.setText("поиск датчика...");
                break;

            case -203:
                logViewer.setText("");
                break;
            case -204:
                logViewer.setText("Данные датчика успешно прочитаны");
                interrogFragment.sensorReadSuccess();
                break;
            case -156:
                float fValue2,fValue1;
                // arg1 and arg2 carry raw float bits, not integers. For example, 0x3F800000
                // becomes 1.0 and prints as "1.000".
                fValue1 = Float.intBitsToFloat(msg.arg1);
                fValue2 = Float.intBitsToFloat(msg.arg2);
                DecimalFormat fmt = new DecimalFormat("0.000");
                String more_std_dev_str =  fmt.format(fValue1);
                String std_dev_str      =  fmt.format(fValue2);

                String strSMO = "MO=" + more_std_dev_str  + " %; ";
                String strSKO = "СКО=" + std_dev_str  + " %";

                logViewer.setEnabled(true);
                logViewer.setText(strSMO + strSKO);
                break;
            case -105: //запускаем диалоговое окно выбора единиц измерения датчика
                // The dialog opens with the current unit from arg1 and reports its choice back
                // through the same handler.
                DialogSensorUnit myDialog = new DialogSensorUnit();
                myDialog.parenrContext = this;
                myDialog.msgHandler = progMsg;
                myDialog.currSensorUnit = msg.arg1;

                myDialog.show(getSupportFragmentManager(),"dialogNewUnit");
                break;
            case -106: //вводим новые единицы измерения для датчика
                interrogFragment.writeNewSensorUnit(msg.arg1);
                break;
            case -107: //запускаем диалоговое окно выбора аппаратного фильтра
                // arg1 carries the current hardware filter, which the dialog shows as the starting
                // choice.
                DialogHardwareFltr myDialogHWfilter = new DialogHardwareFltr();
                myDialogHWfilter.parenrContext = this;
                myDialogHWfilter.msgHandler = progMsg;
                myDialogHWfilter.currFilter = msg.arg1;


                myDialogHWfilter.show(getSupportFragmentManager(),"dialogHwFilter");
                break;
            case -108: //пишем пароль для записи параметров ADCP
                interrogFragment.writePasswordForWriteParamADCP(msg.arg1);
                break;
            case -109: //запускаем диалоговое окно выбора порядка фильтра
                DialogOrderFltr myDialogOrderFltr = new DialogOrderFltr();
                myDialogOrderFltr.parenrContext = this;
                myDialogOrderFltr.msgHandler = progMsg;
                // arg1 is the index of the current filter order.
                myDialogOrderFltr.setIdxOrderFltr(msg.arg1);

                myDialogOrderFltr.show(getSupportFragmentManager(),"dialogHwFilter");
                break;
            case -110: //пишем новый порядок фильтра
                interrogFragment.writeOrderFltr(msg.arg1);
                break;

            case -102: //запускаем диалоговое окно записи параметров UART
                DialogWriteParamUART dg = new DialogWriteParamUART();
                dg.msgHandler = progMsg;
                dg.show(getSupportFragmentManager(),"dialog_wrire_paramUART");

                break;
            case -103: //пишем UART параметры
                adjustFragment.writeParamUART();
                break;
            case -104: //обнуление датчика
                int res = 0;
                // arg1 and arg2 are passed through unchanged. -155 marks a gauge sensor, which
                // needs no value entered. Any other result says which absolute value to enter and
                // where it is written.
                res = interrogFragment.determinateAbsSensor(msg.arg1,msg.arg2);
                //определяем абсолютный ли датчик
                if (res == -155) {
                    //если датчик избыточный, то разблокируем кнопки
                    lockMainButtons(false);
                }else{
                    //если это абсолютный датчик, то просим ввести значение
                    DialogZeroing myDialogZero = new DialogZeroing();
                    myDialogZero.parenrContext = this;
                    myDialogZero.msgHandler = progMsg;

                    // The dialog checks the entered value against loRange..hiRange and uses the
                    // old shift as its starting point.
                    myDialogZero.whatIs = res;                                          //передаем значение, что это и куда его записать
                    myDialogZero.moZeroPercent = interrogFragment.getMoZeroPercent();
                    myDialogZero.loRange = interrogFragment.getLoRange();               //задаем интервал, в котором должно находится введенное значение
                    myDialogZero.hiRange = interrogFragment.getHiRange();               //задаем интервал, в котором должно находится введенное значение
                    myDialogZero.idxUnitRange = interrogFragment.getIdxUnitRange();     //единицы датчика
                    myDialogZero.idxUnitSensor = interrogFragment.getIdxUnitSensor();   //единицы дисплея
                    myDialogZero.OldShiftZero = interrogFragment.getshiftZero();        //старое значение шифта

                    myDialogZero.show(getSupportFragmentManager(),"dialogZeroing");

                }

                break;
            // Positive codes below 100 deliver register values read from the sensor, one code per
            // parameter, with the value in arg1.
            case 1:
                interrogFragment.setShNumber(msg.arg1);
                break;
            case 2:
                break;
            case 3:
                interrogFragment.setLoRange(msg.arg1);
                break;
            case 4:
                interrogFragment.setHiRange(msg.arg1);
                break;
            case 5:
                interrogFragment.setDevUnits(msg.arg1);
                break;
            case 6:
                interrogFragment.setHardwreFltr(msg.arg1);
                break;
            case 7:
                interrogFragment.setOrderFilter((msg.arg1));
                break;
            case 8:
                interrogFragment.setControlRange(msg.arg1);
                break;
            case 9:
                break;
            case 10:
                interrogFragment.setShiftZero1(msg.arg1);
                break;
            case 11:
                interrogFragment.setShiftZero2(msg.arg1);
                break;
            // Codes 17, 18 and 19 all trigger a fresh read of the main parameters.
            case 17:
                interrogFragment.readMainParamSensos();
                break;
            case 18:
                interrogFragment.readMainParamSensos();
                break;
            case 19:
                interrogFragment.readMainParamSensos();
                break;
            case 20:
                break;
            case 21:
                interrogFragment.ResetZero();
                break;
            case 22:
                // Buttons are unlocked before the reread, so the user regains control even while
                // it runs.
                lockMainButtons(false);
                interrogFragment.readMainParamSensos();
                break;
            case 23:
                interrogFragment.WriteNewZero(msg.arg1);        //пишем новый нулевой шифт в регистр
                break;
            case 26:
                interrogFragment.writeParamADCP();
                break;

            case 32:
                interrogFragment.setPressSingleValue(msg.arg1);
                break;
            case 33:
                interrogFragment.setRunningPressValue(msg.arg1);
                break;



            case 124:
                interrogFragment.writeShiftZero2();
                break;
            case 125:
                lockMainButtons(false);
                interrogFragment.readMainParamSensos();
                break;
            // 205 and 206 lock and unlock the main buttons around long operations.
            case 205:
                lockMainButtons(true);
                 break;
            case 206:
                lockMainButtons(false);
                break;
            case 207:
                logViewer.setText("Измерение давления...");
                break;
            case 208:
                logViewer.setText("Измерение давления остановлено");
                break;
            case 209:
                logViewer.setText("Выполняется подготовка к обнулению");
                break;

            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // A null token removes every pending message and callback, so none runs during or after
        // destruction.
        if(progMsg!= null) progMsg.removeCallbacksAndMessages(null);
        unregisterReceiver(mUsbReceiver);
        super.onDestroy();

    }
}

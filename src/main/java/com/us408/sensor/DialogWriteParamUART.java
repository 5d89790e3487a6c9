/*
 * Asks the user to confirm writing new exchange parameters to the sensor and lists the steps:
 * confirm, disconnect the sensor, wait 10–20 s, reconnect it and search for it again. Only
 * confirmation reaches the owner, as an empty DIALOG_DO_WRITE_UART message, so msgHandler must be
 * set before that button is pressed.
 */
package com.us408.sensor;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;

public class DialogWriteParamUART extends DialogFragment {
    public Handler  msgHandler;
    
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) 
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Запись новых параметров обмена в датчик");
        builder.setMessage(
                "    Порядок действий\n"+
                "    1. Нажать кнопку ПОДТВЕРЖДЕНИЕ.\n" +
                "    2. Отоединить датчик (НЕ УС-408).\n" +
                "    3. Выждать 10-20 сек.\n" +
                "    4. Вновь подключить датчик\n"+
                "    5. Выполнить операцию поиска датчика");
        
        // Add action buttons
        builder.setPositiveButton("ПОДТВЕРЖДЕНИЕ", new DialogInterface.OnClickListener() 
        {
            @Override
            public void onClick(DialogInterface dialog, int id) 
            {
                msgHandler.sendEmptyMessage(Constant.DIALOG_DO_WRITE_UART);
            }
        });
        // A null listener means Отмена just closes the dialog and the owner gets no message.
        builder.setNegativeButton("Отмена", null);
        
        return builder.create();
    }
}

/*
 * Shows a dialog for picking the pressure unit from Constant.UNITS_NAME_RANGE and reports the
 * choice through msgHandler. The owner sets msgHandler, parenrContext and currSensorUnit before
 * showing it, and currSensorUnit becomes the preselected spinner position. Запись posts
 * DO_WRITE_SENS_UNIT, and Отмена posts nothing.
 */
package com.us408.sensor;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

public class DialogSensorUnit extends DialogFragment {
    public Handler  msgHandler;
    public Context  parenrContext;
    
    /**
     * Read only while the dialog is built, as the spinner's initial position in UNITS_NAME_RANGE.
     */
    public int   currSensorUnit;
    Spinner      spSensorUnit;        
    

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) 
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        View dialogUnit = getActivity().getLayoutInflater().inflate(R.layout.dlg_new_units, null);        
        spSensorUnit = (Spinner)dialogUnit.findViewById(R.id.spinnerUnit);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(parenrContext, android.R.layout.simple_spinner_item, Constant.UNITS_NAME_RANGE );
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spSensorUnit.setAdapter(adapter);
        spSensorUnit.setSelection(currSensorUnit);
                
        builder.setView(dialogUnit);   // Inflate and set the layout for the dialog
                                             // Pass null as the parent view because its going in the dialog layout
        builder.setTitle("Измеряемые единицы\nдавления");                                                        
        builder.setPositiveButton("Запись", new DialogInterface.OnClickListener() 
        {
            @Override
            public void onClick(DialogInterface dialog, int id) 
            {
                // Unlike the averaging dialog, arg1 is the spinner position itself, so the
                // receiver treats it as an index into UNITS_NAME_RANGE; arg2 is always 0.
                msgHandler.sendMessage(
                msgHandler.obtainMessage(Constant.DO_WRITE_SENS_UNIT, 
                                         spSensorUnit.getSelectedItemPosition(), 
                                         0));
            }
        });
        // The empty listener leaves only the standard dismissal, so cancelling sends nothing.
        builder.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int id) {
                 }
         });
        
        return builder.create();
    }
}

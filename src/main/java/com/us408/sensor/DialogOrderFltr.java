/*
 * Shows a dialog for picking the number of averaging points from Constant.AVERAGE_POINTS and
 * reports the choice through msgHandler. Before showing it, the owner sets msgHandler and
 * parenrContext and calls setIdxOrderFltr with the current count, because onCreateDialog reads the
 * stored index to preselect the spinner. Запись posts DO_WRITE_ORDER_FLTR carrying the chosen
 * count, not its position, and Отмена posts nothing.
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

public class DialogOrderFltr extends DialogFragment {
    public Handler	msgHandler;
    public Context  parenrContext;
    
    Spinner  spOrderFilter;

    /**
     * Spinner position to preselect; it stays 0 until setIdxOrderFltr runs.
     */
    private int idxOrderFltr; 
    /**
     * Maps a point count back to its position by scanning the first five entries of
     * AVERAGE_POINTS_NUM, then stores and returns it. A count equal to AVERAGE_POINTS_NUM[3] gives
     * 3, and a count not found falls back to 0.
     */
    public int setIdxOrderFltr(int order){
        idxOrderFltr = 0;
        for(int cc=0; cc<5; cc++ )
            if(Constant.AVERAGE_POINTS_NUM[cc] == order ){
                idxOrderFltr = cc;
                break;
            }
        return idxOrderFltr;
    }
    
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) 
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        View dialogFilter = getActivity().getLayoutInflater().inflate(R.layout.dlg_hw_filtr, null);        
        spOrderFilter = (Spinner)dialogFilter.findViewById(R.id.spinnerFiltr);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(parenrContext, android.R.layout.simple_spinner_item, Constant.AVERAGE_POINTS );
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spOrderFilter.setAdapter(adapter);
        spOrderFilter.setSelection(idxOrderFltr);        
        
        
        builder.setView(dialogFilter);   // Inflate and set the layout for the dialog
                                                // Pass null as the parent view because its going in the dialog layout
        builder.setTitle("Число точек\nусреднения");                                                        
        builder.setPositiveButton("Запись", new DialogInterface.OnClickListener() 
        {
            @Override
            public void onClick(DialogInterface dialog, int id) 
            {
                // arg1 turns the selected position back into the count, the inverse of
                // setIdxOrderFltr; arg2 is always 0.
                msgHandler.sendMessage(
                        msgHandler.obtainMessage(Constant.DO_WRITE_ORDER_FLTR, 
                                Constant.AVERAGE_POINTS_NUM[spOrderFilter.getSelectedItemPosition()], 
                                0));
            }
        });
        // The empty listener only lets the standard dismissal happen, and no message is sent.
        builder.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int id) {
                 }
         });
        
        return builder.create();
    }
}

/*
 * Shows a dialog with one spinner of SELECT_FILTER entries, preset to currFilter. Its write button
 * posts DO_WRITE_PARAM_ADCP to msgHandler, with the chosen position as arg1 and 0 as arg2. The
 * caller fills the public fields before showing it: parenrContext feeds the adapter and msgHandler
 * receives the result.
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

public class DialogHardwareFltr extends DialogFragment {
		public Context parenrContext;
		public Handler msgHandler;
		public int currFilter;

		Spinner spFilter;

	    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
		@NonNull
	    @Override
	    public Dialog onCreateDialog(Bundle savedInstanceState) {

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	                

			View rootView = getActivity().getLayoutInflater().inflate(R.layout.dlg_hw_filtr, null);
				
	        spFilter = (Spinner) rootView.findViewById(R.id.spinnerFiltr);
	        
	        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(parenrContext,
	                android.R.layout.simple_spinner_item, Constant.SELECT_FILTER);
	        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	        spFilter.setAdapter(adapter);
	        // currFilter must be a position in SELECT_FILTER, 0 to 2.
	        spFilter.setSelection(currFilter);


			builder.setView(rootView);

			builder.setTitle("Аппаратный фильтр по\nканалу давления");
			
			builder.setPositiveButton("Запись", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					msgHandler.sendMessage(msgHandler.obtainMessage(Constant.DO_WRITE_PARAM_ADCP,
							spFilter.getSelectedItemPosition(), 0));
				}
			});
			// Cancel posts nothing; the dialog simply closes.
			builder.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					return;
				}
			});

			return builder.create();
		}
}

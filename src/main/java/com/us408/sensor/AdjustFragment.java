/*
 * Drives a form for finding a sensor over a serial link and changing its address, baud and parity.
 * Its state lives in shared static views and in the static deviceSensor object. onCreateView fills
 * the spinners, wires the three buttons and calls resetDefault. The form then moves between states
 * through resetDefault, resetBeforeSearch, resetSearching and resetSensorFound. A search press
 * checks the ranges, copies them into deviceSensor and calls searhSensor, and results come back
 * through searchProcess and SearchSuccess; writeParamUART packs the start fields into a command
 * for runningWriteToSensor.
 */
package com.us408.sensor;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

public class AdjustFragment extends Fragment {

	/**
	 * Public and static, so these are set from outside before the view is built; onCreateView
	 * reaches resetDefault, which reads deviceSensor at once.
	 */
	public static Context parentContext;
	public static Handler msgHandler;
	public static US408Sensor deviceSensor;
	
	/**
	 * The widgets are static too: every onCreateView overwrites them, so all instances share the
	 * widgets of the last inflated layout.
	 */
	private static TextView tvStVals;
	private static TextView tvEnVals;
	private static EditText edStAddr;
	private static EditText edEnAddr;
	private static Spinner spStBaud;
	private static Spinner spEnBaud;
	private static Spinner spStParity;
	private static Spinner spEnParity;
	private static Button bParamForSearch;
	private static Button bSearch;
	private static Button bWriteUART;
	
	/**
	 * Flipped on every search button press: true starts a search, false stops it. resetDefault
	 * sets it back to false, with the form.
	 */
	private boolean searhRuning = false;
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	// With no container the fragment shows no view, and none of the static widgets are
    	// assigned.
    	if (container == null) return null;
        View rootView = inflater.inflate(R.layout.adjust_fragment, null);

        tvStVals = (TextView) rootView.findViewById(R.id.textViewStVals);
        tvEnVals = (TextView) rootView.findViewById(R.id.textViewEnVals);

        edStAddr = (EditText) rootView.findViewById(R.id.editStAddr);
        edEnAddr = (EditText) rootView.findViewById(R.id.editEnAddr);
        spStBaud = (Spinner) rootView.findViewById(R.id.spinnerStBaud);
        spEnBaud = (Spinner) rootView.findViewById(R.id.spinnerEnBaud);
        spStParity = (Spinner) rootView.findViewById(R.id.spinnerStParity);
        spEnParity = (Spinner) rootView.findViewById(R.id.spinnerEnParity);
        bParamForSearch = (Button) rootView.findViewById(R.id.buttonParamForSearch);
        bSearch = (Button) rootView.findViewById(R.id.buttonSearch);
        bWriteUART  = (Button) rootView.findViewById(R.id.buttonWriteUART);

        /* заполняем спинеры baud и parity */
        ArrayAdapter<String> bAdapter = new ArrayAdapter<>(getActivity(),
                android.R.layout.simple_spinner_item, Constant.STR_BAUDS);
        bAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // Start and end spinners share one adapter, so equal positions mean equal list entries and
        // the search listener can compare positions directly.
        spStBaud.setAdapter(bAdapter);
        spEnBaud.setAdapter(bAdapter);
        ArrayAdapter<String> pAdapter = new ArrayAdapter<>(getActivity(),
                android.R.layout.simple_spinner_item, Constant.STR_PARITY);
        pAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spStParity.setAdapter(pAdapter);
        spEnParity.setAdapter(pAdapter);

        mListenerOnParamForSearch();
        mListenerOnSearch();
        mListenerOnWriteParamUART();
        
        // Runs after the adapters are set, so the selections it applies index into the filled
        // lists; it leaves search and write disabled.
        resetDefault();
    
    	return rootView;
    }

	/**
	 * Unpacks a 16-bit value: the low byte is the address, bits 12-14 the baud index and bits 8-11
	 * the parity index. For 0x3201 that shows address 1, baud position 3 (9600) and parity
	 * position 2.
	 */
	public void searchProcess(int baudParity) {
		edStAddr.setText(Integer.toString(baudParity & 0x00ff));
		spStBaud.setSelection((baudParity & 0x7000) >> 12);
		spStParity.setSelection((baudParity & 0x0f00) >> 8);
	}
	
	public void SearchSuccess(final int baudParity) {
		// resetDefault first restores deviceSensor's current values and clears the running flag;
		// the found values then overwrite the start fields before saveParamSearch runs.
		resetDefault();
		searchProcess(baudParity);
		deviceSensor.saveParamSearch();
	}

	/**
	 * The fall-back state: only the start fields show, holding deviceSensor's current values, and
	 * search stays disabled until resetBeforeSearch while write stays disabled until
	 * resetSensorFound.
	 */
	public void resetDefault() {
		searhRuning = false;
		tvStVals.setEnabled(true);
		tvStVals.setText("Выбранные значениния");

		tvEnVals.setVisibility(TextView.GONE);
		
		edStAddr.setEnabled(true);
		edStAddr.setText(Integer.toString(deviceSensor.currAddr));
		edEnAddr.setVisibility(EditText.GONE);
		
		spStBaud.setEnabled(true);
		spStBaud.setSelection(deviceSensor.currIdxBaud);
		spEnBaud.setVisibility(Spinner.GONE);
		spStParity.setEnabled(true);
		spStParity.setSelection(deviceSensor.currIdxParity);
		spEnParity.setVisibility(Spinner.GONE);
		
		bParamForSearch.setVisibility(Button.VISIBLE);
		bSearch.setText("выполнить");
		bSearch.setEnabled(false);
		bWriteUART.setEnabled(false);
	}

    public void resetSensorFound() {
    	resetDefault();
		bWriteUART.setEnabled(true);
    }

    /**
     * Opens the range form, loading both ends from deviceSensor's min and max fields; searhRuning
     * is left false, so the next search press turns it true.
     */
    public void resetBeforeSearch() {
        tvStVals.setText("Начальныые значения");

		tvEnVals.setVisibility(TextView.VISIBLE);
		
		edStAddr.setText(Integer.toString(deviceSensor.minAddr));
		edEnAddr.setVisibility(EditText.VISIBLE);
		edEnAddr.setText(Integer.toString(deviceSensor.maxAddr));
		
		spStBaud.setSelection(deviceSensor.minIdxBaud);
    	spEnBaud.setVisibility(Spinner.VISIBLE);
    	spEnBaud.setSelection(deviceSensor.maxIdxBaud);
    	spStParity.setSelection(deviceSensor.minIdxParity);
    	spEnParity.setVisibility(Spinner.VISIBLE);
    	spEnParity.setSelection(deviceSensor.maxIdxParity);
		
		bSearch.setText("Выполнить");
		bSearch.setEnabled(true);
		bWriteUART.setEnabled(false);
    }

    /**
     * Locks the start fields while a search runs; the search button stays enabled as the stop
     * control.
     */
    public void resetSearching() {
		tvStVals.setText("Текущие значения при поиске");

		tvEnVals.setVisibility(TextView.GONE);
		
		edStAddr.setEnabled(false);
		
		edEnAddr.setVisibility(EditText.GONE);
		
		spStBaud.setEnabled(false);
    	spEnBaud.setVisibility(Spinner.GONE);
    	spStParity.setEnabled(false);
    	spEnParity.setVisibility(Spinner.GONE);
		
		bSearch.setText("прервать");
		bSearch.setEnabled(true);
    }
    
	protected void mListenerOnParamForSearch() {

		bParamForSearch.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				// Each listener ignores presses until deviceSensor reports a finished init.
				if (!deviceSensor.getInitOk()) return;
				resetBeforeSearch();
			}
        });
	}
	
	/**
	 * Accepts 1..247, matching Constant.MAX_ADDR. An out-of-range value, or text that is not a
	 * whole number, resets the form, posts ERROR_ADDRES and returns 0, which callers treat as a
	 * signal to stop.
	 */
	private int edTextToAddres(EditText edAddr) {
		int addr;
		String edText = edAddr.getText().toString();
		// Commas become dots, yet Integer.valueOf still rejects any fraction, so 1,5 turns into
		// 1.5, ends as 0 and is reported as an error.
		edText = edText.replaceAll(",", ".");
		try {
			addr = Integer.valueOf(edText);
		} catch (NumberFormatException e) {
			addr = 0;
		}
		if ((addr > Constant.MAX_ADDR) | (addr < 1)) {
			resetDefault();
			msgHandler.sendEmptyMessage(Constant.ERROR_ADDRES);
			return 0;
		}
		return addr;
	}

	protected void mListenerOnSearch() {

		bSearch.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View arg0) {
				if (!deviceSensor.getInitOk()) return;
				// The press flips the flag first; every error path below goes through
				// resetDefault, which sets it back to false so the next press starts a fresh
				// search.
				searhRuning = !searhRuning;
				if (searhRuning) {
					// The fields are read after resetSearching because it only disables or hides
					// them; hidden end fields keep their text.
					resetSearching();

					int minAddr = 0, maxAddr = 0;
					minAddr = edTextToAddres(edStAddr);
					if (minAddr == 0) return;
					maxAddr = edTextToAddres(edEnAddr);
					if (maxAddr == 0) return;
					if (minAddr > maxAddr) {
						resetDefault();
						msgHandler.sendEmptyMessage(Constant.ERROR_MIN_MAX_ADDRES);
						return;
					}
					deviceSensor.minAddr = minAddr;
					deviceSensor.maxAddr = maxAddr;
					edEnAddr.setVisibility(EditText.GONE);
					

					// Baud positions must not go down from start to end: start 9600 (position 3)
					// with end 2400 (position 1) is refused.
					if (spStBaud.getSelectedItemPosition() > spEnBaud.getSelectedItemPosition()) {
						resetDefault();
						msgHandler.sendEmptyMessage(Constant.ERROR_BAUD_RANGE);
						return;
					}

					deviceSensor.minIdxBaud = spStBaud.getSelectedItemPosition();
					deviceSensor.maxIdxBaud = spEnBaud.getSelectedItemPosition();
					spEnBaud.setVisibility(Spinner.GONE);

					deviceSensor.minIdxParity = (byte)spStParity.getSelectedItemPosition();
					deviceSensor.maxIdxParity = (byte)spEnParity.getSelectedItemPosition();
					spEnParity.setVisibility(Spinner.GONE);
				} else {
					resetDefault();
				}
    	        // Reached with true only after every check passes, or with false when the press
    	        // stops a running search.
    	        deviceSensor.searhSensor(searhRuning);
			}
		});
	}

	protected void mListenerOnWriteParamUART() {

		bWriteUART.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				if (!deviceSensor.getInitOk()) return;
    	    	// The press writes nothing itself; what follows depends on how msgHandler handles
    	    	// this code.
    	    	msgHandler.sendEmptyMessage(Constant.SHOW_DIALOG_WRITE_UART);
			}
        });
	}


	public void writeParamUART() {
		// Uses the same range check, so a bad start address resets the form and posts
		// ERROR_ADDRES.
		int nAddr = edTextToAddres(edStAddr);
		if (nAddr == 0) {
			// The form is back to the current values; the sensor is still found, so writing stays open.
			bWriteUART.setEnabled(true);
			return;
		}
		int nBaud = spStBaud.getSelectedItemPosition();
		int nParity = spStParity.getSelectedItemPosition();

		// Address in bits 0-7 (at most 247), baud index from bit 10, parity index from bit 14.
		// Baud position 3, parity 2 and address 5 give 0x0C00 | 0x8000 | 5 = 0x8C05.
		int writeValUART = (nBaud << 10) | (nParity << 14) | nAddr;

		deviceSensor.caseWriteCommand = Constant.ID_WRITE_PARAM_UART;
		// Cloned because the template is a shared static array; patching it in place would change
		// every later write.
		byte[] cmd = Constant.WRITE_PARAM_UART.clone();

		// High byte then low byte: 0x8C05 puts 0x8C in cmd[4] and 0x05 in cmd[5].
		cmd[4] = (byte)((writeValUART & 0xff00) >> 8);
        cmd[5] = (byte)(writeValUART & 0xff);

    	deviceSensor.runningWriteToSensor(cmd);
	}    

}

/*
 * Computes and writes a new zero shift for a pressure sensor, optionally adding an entered
 * atmospheric pressure for absolute sensors. The owner fills the public fields and msgHandler
 * before showing it. onCreateDialog wires the unit spinner, text field and checkbox, and
 * calcNewShiftZero combines their values with the stored range when Запись is pressed. Every
 * outcome returns through msgHandler: WRITE_SHIFT_ZERO with the shift packed as float bits,
 * WRITE_SHIFT_ZERO_EQ_0 for сброс, WRITE_SHIFT_ZERO_CANCEL for Отмена, or ERROR_FLOAT_NUMBER when
 * the entered pressure does not parse.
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;

import java.text.DecimalFormat;

public class DialogZeroing extends DialogFragment {
    public Handler  msgHandler;
    public Context parenrContext;
    
    /**
     * calcNewShiftZero combines this with the range fields below, after converting the atmospheric
     * value into the idxUnitRange unit.
     */
    public float OldShiftZero;
    public float loRange, hiRange, moZeroPercent;
    public int   idxUnitRange;
    public int   idxUnitSensor;
    /**
     * Compared with Constant.SENSOR_IS_ABS to set the initial checkbox state and whether the
     * pressure inputs start enabled.
     */
    public int   whatIs;
    
    CheckBox isAbsSensor;
    EditText valAtmPressure;
    Spinner  spUnitAtm;        
    /**
     * Fixed atmospheric pressure in the base unit that MULT_PRESS scales from. showUnitAtmPress
     * multiplies it by 1000 and the selected factor, so at position 6 the field shows 760.0.
     */
    private double pressAtm_kPA = 760.0/Constant.MULT_PRESS[6]/1000.;
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) 
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        View dialogZeroing = getActivity().getLayoutInflater().inflate(R.layout.dlg_zeroing, null);        
        valAtmPressure = (EditText)dialogZeroing.findViewById(R.id.editTextAtmPress);
        spUnitAtm = (Spinner)dialogZeroing.findViewById(R.id.spinnerUnits);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(parenrContext, android.R.layout.simple_spinner_item, Constant.UNITS_NAME_RANGE );
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spUnitAtm.setAdapter(adapter);
        spUnitAtm.setSelection(1);
        // Each selection overwrites the text field with the fixed pressure in the chosen unit,
        // replacing anything typed.
        spUnitAtm.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                showUnitAtmPress(pressAtm_kPA);
            }
            @Override
            public void onNothingSelected(AdapterView<?> parentView) {}
        });
        // Must come after the lookups of spUnitAtm and valAtmPressure, since setEnabledAtm touches
        // both.
        setEnabledAtm(whatIs == Constant.SENSOR_IS_ABS);

        // click on check box
        isAbsSensor = (CheckBox)dialogZeroing.findViewById(R.id.checkBoxAtmPress);
        isAbsSensor.setChecked(whatIs == Constant.SENSOR_IS_ABS);
        isAbsSensor.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setEnabledAtm(isChecked);
            }});
        
        builder.setView(dialogZeroing);
        
        builder.setTitle("Обнуление ");
                                                         
        builder.setPositiveButton("Запись", new DialogInterface.OnClickListener() 
        {
            @Override
            public void onClick(DialogInterface dialog, int id) 
            {
                float newShiftZero = calcNewShiftZero();
                // 1.E30f is calcNewShiftZero's failure value, so nothing is written after a parse
                // error. floatToIntBits packs the float into the int arg1, which the receiver must
                // unpack with Float.intBitsToFloat.
                if( newShiftZero != 1.E30f)
                    msgHandler.sendMessage(msgHandler.obtainMessage(Constant.WRITE_SHIFT_ZERO, Float.floatToIntBits(newShiftZero), 0));
            }
        });
        
        builder.setNeutralButton("сброс", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                msgHandler.sendEmptyMessage(Constant.WRITE_SHIFT_ZERO_EQ_0);
            }});

        builder.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int id) {
                msgHandler.sendEmptyMessage(Constant.WRITE_SHIFT_ZERO_CANCEL);
                 }
         });
        
        return builder.create();
    
    }
    
    private void setEnabledAtm(boolean isEnabled){
        spUnitAtm.setEnabled(isEnabled);
        valAtmPressure.setEnabled(isEnabled);
    }
    
    
    /**
     * Reads the checkbox, not whatIs, so the user's toggle decides whether the atmospheric term is
     * added.
     */
    private float calcNewShiftZero() {
        float newShiftZero;
        if(isAbsSensor.isChecked()) {
            // Commas become dots so that text formatted with a comma separator still parses. Empty
            // or non-numeric text posts ERROR_FLOAT_NUMBER and gives 1.E30f, which is not written.
            // The value is then scaled from the spinner's unit to the range unit by the ratio of
            // their MULT_PRESS factors.
            float valAtm;
            try {
                valAtm = (float)(Float.valueOf(valAtmPressure.getText().toString().replaceAll(",", ".")) *
                               (Constant.MULT_PRESS[idxUnitRange] / Constant.MULT_PRESS[spUnitAtm.getSelectedItemPosition()]));
            } catch (NumberFormatException e) {
                msgHandler.sendEmptyMessage(Constant.ERROR_FLOAT_NUMBER);
                return 1.E30f;
            }
            // Example: OldShiftZero 0.5, loRange 0, hiRange 100, moZeroPercent 10 and an entered
            // 101.3 already in range units give 0.5 + 101.3 − 10 − 0 = 91.8.
            newShiftZero = OldShiftZero + valAtm - (moZeroPercent * (hiRange-loRange) / 100.f) - loRange;
        } else {
            // Same formula without the atmospheric term; with the numbers above it gives 0.5 − 10
            // − 0 = −9.5.
            newShiftZero = OldShiftZero - (moZeroPercent * (hiRange-loRange) / 100.f) - loRange;
        }

        return newShiftZero;
    }

    private void showUnitAtmPress(double mPressAtm_kPA) {
        // Works from the pressAtm_kPA field and the selected unit's factor, giving the pressure in
        // the spinner's unit.
        double newValues =  pressAtm_kPA * 1000. * Constant.MULT_PRESS[spUnitAtm.getSelectedItemPosition()];
        // The number of decimal places depends on the unit position; a position beyond 6 leaves
        // the field unchanged.
        switch (spUnitAtm.getSelectedItemPosition()) {
            case 0:
                valAtmPressure.setText(new DecimalFormat("#").format(newValues));
                break;
            case 1:
                valAtmPressure.setText(new DecimalFormat("#.#").format(newValues));
                break;
            case 2:
                valAtmPressure.setText(new DecimalFormat("#.###").format(newValues));
                break;
            case 3:
                valAtmPressure.setText(new DecimalFormat("#.###").format(newValues));
                break;
            case 4:
                valAtmPressure.setText(new DecimalFormat("#.#").format(newValues));
                break;
            case 5:
                valAtmPressure.setText(new DecimalFormat("#.##").format(newValues));
                break;
            case 6:
                // String.format uses the default locale and may put a comma in the text, which
                // calcNewShiftZero handles before parsing.
                valAtmPressure.setText(String.format("%3.1f", newValues));
                break;
            default:
                break;
        }
    }
}

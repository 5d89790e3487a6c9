/*
 * Shows a pressure sensor's main parameters in an Android fragment and lets the user run pressure
 * measurement, zero the sensor, and change the filter order, hardware filter and sensor units.
 * readMainParamSensos queues read requests on deviceSensor. The set methods then decode raw
 * register words (packed BCD ranges, IEEE float bit patterns, bit fields) into fields and views.
 * Listeners either post messages to msgHandler to open dialogs, lock other controls or clear the
 * log, or call deviceSensor directly. Values chosen in dialogs come back through the write
 * methods, which set deviceSensor.caseWriteCommand and let writeParameter build the command frame.
 * The percent and absolute-sensor calculations rely on units and ranges already having been
 * decoded.
 */
package com.us408.sensor;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.text.DecimalFormat;

/**
 * Holds the last decoded sensor parameters alongside the views that show them, so later
 * calculations can combine values that arrived separately.
 */
@SuppressLint({ "NewApi", "HandlerLeak" })
public class InterrogFragment extends Fragment {
	
	public Context parentContext;
	// deviceSensor and msgHandler are public and assigned from outside; every listener and write
	// method dereferences them without a null check, so both must be set before any control is
	// used.
	public US408Sensor deviceSensor;
	public Handler msgHandler;
	

   	private TextView tvNumber; // Номер
   	private TextView tvHiRange; // Диапазон верх. предела
   	private TextView tvLoRange; // Диапазон ниж. предела
   	
	private TextView tvAveragePoints; // Усреднение (порядок фильтра)
	private TextView tvRangeCtrl; // Контроль диапазона
	private TextView tvHardwareFltr; // Аппаратный фильтр источника давления
	private TextView tvPressValuePercent; // (в процентах)
	private TextView tvPressValue;
	private Button   bPressMeasure; // Измерение текущего значения давления
	private Button   bSetZero; // Установка нуля	
	private ProgressBar pBar; // Прогресс измерения
	
	private int shNumber; // Заводской номер сенсора	
	private float loRange, hiRange; // Диапазон измерений сенсора (ниж.,верх. пределы) [в единицах devUnits]
	private int orderFilter; // Порядок фильтра (оконное осреднение)
	private int controlRange;
	private int paramADCP; // Параметры АЦП [0-й бит] и Программируемого блока усиления (PGA) [1-й, 2-й, 3-й биты]
	private int hwFiltr; // Аппаратный фильтр на АЦП
	// unipol and idxGain are kept from the last setHardwreFltr only so writeParamADCP can rebuild
	// the ADC byte with a new filter value and the other bits unchanged.
	private int unipol; 
	private int idxGain;
	private float shiftZero; // Cмещение выходного сигнала сенсора при нулевом давлении
	// Low and high 16-bit halves of the zero offset's float bit pattern, as read from two separate
	// registers.
	private int shiftZero1, shiftZero2;
	private int devUnits; // Код единиц измерения + единицы измерения сенсора
	private byte idxUnitRange; // Код единиц измерения (байт)
	private byte idxUnitSensor; // Код единиц измерения сенсора (байт)
	private float moZeroPercent; // Смещение нуля (в процентах от Диапазона измерений) ТЕКУЩЕЕ постоянно меняющееся	
	private float valPressSingle;
	private float uMultPress; // коэфф. умножения давлений при переходе в единицы сенсора

	
	// CountMeasPress counts samples during continuous measurement; startMeasPress and endMeasPress
	// are timestamps taken 100 samples apart; startTimePress gates how often the display is
	// refreshed.
	long startMeasPress = 0, endMeasPress = 0, CountMeasPress = 0;
	long startTimePress = 0, currSamplePress = 0;
	
	private boolean runPress; // текущий режим (true - в данный момент производится постоянное измерение давления)
	// Values picked in dialogs, held between the write request and the writeParameter step that
	// sends them.
	private int newIdxUnitSensor;
	private int newHwFiltr;
	float newShitZero;
	

	public float getLoRange() {
		return loRange;
	}

	public float getHiRange() {
		return hiRange;
	}

	public byte getIdxUnitRange() {
		return idxUnitRange;
	}
	
	public byte getIdxUnitSensor() {
		return idxUnitSensor;
	}
	
	public float getMoZeroPercent() {
		return moZeroPercent;
	}

	// Only stores the low half; setShiftZero2 does the combining, so this must be called first.
	public void setShiftZero1(int val) {
		shiftZero1 = val;
	}
	
	public void setShiftZero2(int val) {
		this.shiftZero2 = val;
		
        // Example: shiftZero1 = 0x0000 and shiftZero2 = 0x3F80 give 0x3F800000, which
        // intBitsToFloat turns into 1.0f.
        int zeroinit = (shiftZero1 | (shiftZero2 << 16)& (0xFFFF0000));
	    shiftZero = Float.intBitsToFloat(zeroinit); 
	}

	public float getshiftZero() {
		return shiftZero;
	}

	
	@Override
    public View onCreateView(LayoutInflater inflater,
                                ViewGroup container, Bundle savedInstanceState) {	
		
		// The layout is inflated without a parent, so no parent layout parameters are applied to
		// the root view.
		View rowView = inflater.inflate(R.layout.interreg_fragment, null);
		
		tvNumber = (TextView) rowView.findViewById(R.id.textViewNumber);
		tvHiRange = (TextView) rowView.findViewById(R.id.textViewHiRange);
		tvLoRange = (TextView) rowView.findViewById(R.id.textViewLoRange);
		tvAveragePoints = (TextView) rowView.findViewById(R.id.textViewAveragePoints);
		tvRangeCtrl = (TextView) rowView.findViewById(R.id.textRangeCtrl);
		tvHardwareFltr = (TextView) rowView.findViewById(R.id.textViewHardwareFltr);
		tvPressValuePercent = (TextView) rowView.findViewById(R.id.textPressValuePercent);
		tvPressValue = (TextView) rowView.findViewById(R.id.textPressValue);

		bPressMeasure = (Button) rowView.findViewById(R.id.buttonPressMeasure);
		bSetZero = (Button) rowView.findViewById(R.id.buttonSetZero);

		pBar = (ProgressBar) rowView.findViewById(R.id.progressBar);

		// Each listener reads fields and the sensor state at click time, so registering them
		// before any data arrives is harmless; the sensor init check guards them.
		mListenerOnRunPress();
		mListenerOnLongPress();
		mListenerOnLongOrderFltr();
		mListenerOnLongHwFltr();
		mListenerOnSetZero();
		
		runPress = false;		
		// Starts with placeholders and every control disabled until sensorReadSuccess or the
		// individual setters enable them.
		resetShow();
		
		return rowView;
	}

	// The measure button toggles continuous measurement: the first press locks the other controls
	// and starts the stream, the next press unlocks them and stops it.
	protected void mListenerOnRunPress() {
		bPressMeasure.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!deviceSensor.getInitOk()) return;
				
				msgHandler.sendEmptyMessage(Constant.CLEAR_LOG_VIEWER);	
				// The log is cleared even when the button is disabled, because the enabled check
				// comes after the message.
				if (!bPressMeasure.isEnabled()) return;

				// Exactly one of the two following branches runs, chosen by the new value of
				// runPress.
				runPress = !runPress;	

				if (runPress) {
					resetRuningPress(runPress);						
					// startTimePress is reset so the first sample is shown only after
					// PERIOD_OUT_PRESS has passed.
					startTimePress = System.currentTimeMillis(); 
					currSamplePress = startTimePress;
					msgHandler.sendEmptyMessage(Constant.RUNING_PRESS);	
					deviceSensor.runningPress(runPress);					
					// Counters are cleared after the stream is started or stopped, so the next
					// run's 100-sample timing starts from zero.
					startMeasPress = endMeasPress = CountMeasPress = 0;
				}
				if (!runPress) {
					resetRuningPress(runPress); 
					deviceSensor.runningPress(runPress);					
					startMeasPress = endMeasPress = CountMeasPress = 0;
				}
			}
		});
	}

	// A long-click listener returns false when it does nothing, leaving the event unconsumed; it
	// returns true only after the dialog message is posted.
	protected void mListenerOnLongOrderFltr() {
		 tvAveragePoints.setOnLongClickListener(new View.OnLongClickListener() {
	            @Override
	            public boolean onLongClick(View view) {
	            	if(!deviceSensor.getInitOk()) 
	            		return false;
	            	
	            	msgHandler.sendEmptyMessage(Constant.CLEAR_LOG_VIEWER);	
	            	if(!tvAveragePoints.isEnabled()) 
	            		return false;
	            	
	            	// arg1 carries the current filter order so the dialog can start from it.
	            	msgHandler.sendMessage(msgHandler.obtainMessage(Constant.SHOW_DIALOG_WRITE_ORDER_FLTR, orderFilter, 0));
	            	
	            	return true;
	            }
	    });		 
	}
	
	protected void mListenerOnLongPress() {
		 tvPressValue.setOnLongClickListener(new View.OnLongClickListener() {
	            @Override
	            public boolean onLongClick(View view) {
	            	
	            	if(!deviceSensor.getInitOk()) 
	            		return false;
	            	
	            	msgHandler.sendEmptyMessage(Constant.CLEAR_LOG_VIEWER);	
	            	if(!tvPressValue.isEnabled()) 
	            		return false;
	            	
	            	msgHandler.sendMessage(msgHandler.obtainMessage(Constant.SHOW_DIALOG_SENS_UNIT, idxUnitSensor, 0));	            	
	            	
	            	return true;
	            }
	    });		 
	}
	
	protected void mListenerOnLongHwFltr() {
		 tvHardwareFltr.setOnLongClickListener(new View.OnLongClickListener() {
	            @Override
	            public boolean onLongClick(View view) {
	            	
	            	if(!deviceSensor.getInitOk()) 
	            		return false;
	            	
	            	msgHandler.sendEmptyMessage(Constant.CLEAR_LOG_VIEWER);	
	            	if(!tvHardwareFltr.isEnabled()) 
	            		return false;	            	

	            	// Bits 4 and 5 of paramADCP, the same field setHardwreFltr decodes, are sent
	            	// as the current hardware filter value.
	            	msgHandler.sendMessage(msgHandler.obtainMessage(Constant.SHOW_DIALOG_WRITE_PARAM_ADCP, (paramADCP >> 4) & 3, 0));	
	            	
	            	return true;
	            }
	    });		 
	}

	protected void mListenerOnSetZero() {	  
		bSetZero.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(!deviceSensor.getInitOk()) 
					return;                
				// Zeroing is announced before the controls are locked; the measure button is
				// locked as well, unlike during continuous measurement.
				msgHandler.sendEmptyMessage(Constant.ZEROING_PROCESS);
				resetZeroing();	

				// The sensor gathers zero samples itself; this listener only starts it.
				deviceSensor.accumulationDataForSetZero();
			}  
		});
	}	

	// Locks or unlocks the settings views as a group so no parameter can be changed while the
	// pressure stream runs; the parameter is the new mode, not the field.
	public void resetRuningPress(boolean runPress) {	
		if (runPress) {
			msgHandler.sendEmptyMessage(Constant.LOCK_BUTTON_INTER_ADJ);	
			bSetZero.setEnabled(false);
			tvAveragePoints.setEnabled(false);
			tvRangeCtrl.setEnabled(false);
			tvHardwareFltr.setEnabled(false);
			tvPressValue.setEnabled(false);
			// The progress bar is visible only while running; setRunningPressValue advances it
			// only when it is visible.
			pBar.setVisibility(View.VISIBLE);
			pBar.setProgress(0);	
			msgHandler.sendEmptyMessage(Constant.CLEAR_LOG_VIEWER);	
			bPressMeasure.setText("Остановить");
		} else {
			msgHandler.sendEmptyMessage(Constant.UNLOCK_BUTTON_INTER_ADJ);	
			bSetZero.setEnabled(true);
			tvAveragePoints.setEnabled(true);
			tvRangeCtrl.setEnabled(true);
			tvHardwareFltr.setEnabled(true);
			tvPressValue.setEnabled(true);
			pBar.setVisibility(View.GONE);
			bPressMeasure.setText("Изм. давления");
		}
	}

	// Locks every control, including the measure button, for the duration of zeroing.
	public void resetZeroing() {
		msgHandler.sendEmptyMessage(Constant.LOCK_BUTTON_INTER_ADJ);
		bSetZero.setEnabled(false);
		tvAveragePoints.setEnabled(false);
		tvRangeCtrl.setEnabled(false);
		tvHardwareFltr.setEnabled(false);
		tvPressValue.setEnabled(false);
		bPressMeasure.setEnabled(false);
	}

	// Restores the start-up state: placeholders, every control disabled, editable fields in a
	// dimmed text color, and runPress cleared so the next press starts measuring.
	public void resetShow() {
		tvNumber.setText("XXXXX");
	    tvHiRange.setText("XXXXX");
		tvLoRange.setText("XXXXX");
	    tvAveragePoints.setText("XXXXX");
		tvRangeCtrl.setText("XXXXX");
	    tvHardwareFltr.setText("XXXXX");
		tvPressValuePercent.setText("XXXXX");
	    tvPressValue.setText("XXXXX");
	    
	    tvNumber.setEnabled(false);
  		tvHiRange.setEnabled(false);
  		tvLoRange.setEnabled(false);
  		tvAveragePoints.setEnabled(false);
  		tvRangeCtrl.setEnabled(false);
  		tvHardwareFltr.setEnabled(false);
  		tvPressValuePercent.setEnabled(false);
  		tvPressValue.setEnabled(false);
  		bPressMeasure.setEnabled(false);
  		bSetZero.setEnabled(false);	  		
  		pBar.setEnabled(false);  
  		pBar.setProgress(0);
  		
  		// setOrderFilter and setHardwreFltr later restore the strong color for their views; the
  		// pressure view gets it again in setPressSingleValue.
  		tvPressValue.setTextColor(0x38011EFA);
  		tvAveragePoints.setTextColor(0x38011EFA);		
  		tvHardwareFltr.setTextColor(0x38011EFA);
  		
  		bPressMeasure.setText("Изм. давления");
  		runPress = false;
	}
	
	// Enables every view and both buttons, but leaves the progress bar disabled and at zero.
	public void sensorReadSuccess() {		
		tvNumber.setEnabled(true);
  		tvHiRange.setEnabled(true);
  		tvLoRange.setEnabled(true);
  		tvAveragePoints.setEnabled(true);
  		tvRangeCtrl.setEnabled(true);
  		tvHardwareFltr.setEnabled(true);
  		tvPressValuePercent.setEnabled(true);
  		tvPressValue.setEnabled(true);
  		bPressMeasure.setEnabled(true);
  		bSetZero.setEnabled(true);	  		
  		pBar.setEnabled(false);  
  		pBar.setProgress(0);
	
	}
		
	public void setShNumber(int data) {	
		shNumber = data;
	    tvNumber.setText(Integer.toString(shNumber));    
	    tvNumber.setEnabled(true);
	}

	// The high nibble is the unit of the range limits and the low nibble the sensor's own unit;
	// must run before setLoRange and setHiRange, which label with idxUnitRange.
	public void setDevUnits(int data) {	
		devUnits = data;
		// Example: devUnits = 0x21 gives idxUnitRange = 2 and idxUnitSensor = 1.
		idxUnitRange = (byte) ((devUnits & 0xF0) >> 4);
		idxUnitSensor = (byte) (devUnits & 0x0F);
		
		// Ratio that converts a reading in sensor units into range units; setRunningPressValue
		// multiplies by it before comparing with loRange and hiRange.
		uMultPress = (float) (Constant.MULT_PRESS[idxUnitRange] / Constant.MULT_PRESS[idxUnitSensor]);
	}

	public void setLoRange(int data) {	
		// The range limit arrives as a packed BCD word and is decoded by FPBCD_To_Double.
		loRange = (float) FPBCD_To_Double(data);
	    // "###.###" shows at most three decimals and drops trailing zeros.
	    final DecimalFormat df = new DecimalFormat("###.###");
	    final String new_str = df.format(loRange);
	    final String strLo = new_str+" "+Constant.UNITS_NAME[idxUnitRange];
	    tvLoRange.setText(strLo);
	    tvLoRange.setEnabled(true);
	}

	public void setHiRange(int data) {	
		hiRange = (float) FPBCD_To_Double(data);	
	    final DecimalFormat df = new DecimalFormat("###.###");
	    final String new_str = df.format(hiRange);
	    final String strlHi = new_str+" "+Constant.UNITS_NAME[idxUnitRange];
	    tvHiRange.setText(strlHi);
	    tvHiRange.setEnabled(true);
	}

	public void setOrderFilter(int data) {	
		orderFilter = data;
	    tvAveragePoints.setText(" "+Integer.toString(orderFilter)+" ");
	    tvAveragePoints.setEnabled(true);
	    tvAveragePoints.setTextColor(0xFF011EFF);		
	}

	// Splits the ADC parameter byte: bit 0 into unipol, bits 1-3 into idxGain, bits 4-5 into
	// hwFiltr, which selects the shown filter name.
	public void setHardwreFltr(int data) {	
		paramADCP = data;
		unipol = (paramADCP & 1);
		idxGain = (paramADCP >> 1) & 7;
		hwFiltr = (paramADCP >> 4) & 3;
		
	    tvHardwareFltr.setText(Constant.SELECT_FILTER[hwFiltr]);
	    tvHardwareFltr.setEnabled(true);	    
	    tvHardwareFltr.setTextColor(0xFF011EFF);	    	    
	}

	public void setControlRange(int data) {	
		controlRange = data;
	    // controlRange indexes SELECT_NO_YES directly, so a value outside that array's range
	    // throws.
	    tvRangeCtrl.setText(Constant.SELECT_NO_YES[controlRange]);
	    tvRangeCtrl.setEnabled(true);
	}
	
	public void setPressSingleValue(int data) {
		// Setting the count to 1 makes setRunningPressValue treat this as the first sample of a
		// 100-sample window; the display still passes the same time gate.
		CountMeasPress = 1;
		setRunningPressValue(data);
		tvPressValue.setTextColor(0xFF0000FF);
		tvPressValuePercent.setEnabled(true);	
	}

	public void setRunningPressValue(int data) {	
		// The word is the raw IEEE 754 bit pattern of the pressure in sensor units.
		valPressSingle = Float.intBitsToFloat(data);
		float valPressSinglePercent;
		
		// NaN and infinities return before the progress bar and sample count are updated, so such
		// samples are not counted.
		if(Float.isNaN(valPressSingle)) {
			tvPressValuePercent.setText("*****");
			tvPressValue.setText("NaN");
			return;
		}
	    if(Float.isInfinite(valPressSingle))	    {
	    	if(valPressSingle == Float.POSITIVE_INFINITY) {
	    		tvPressValuePercent.setText("*****");
				tvPressValue.setText(" INF");
				return;
	    	}
	    	if(valPressSingle == Float.NEGATIVE_INFINITY) {
	    		tvPressValuePercent.setText("*****");
				tvPressValue.setText("-INF");
				return;
	    	}	    	
	    }
	    
	    String plus = "";
	    DecimalFormat df;
	    
	    // Обновление показаний не чаще одного раза в 300 мс
	    currSamplePress = System.currentTimeMillis();
		// Samples between refreshes are still counted and advance the progress bar; only the text
		// update is skipped.
		if ((currSamplePress - startTimePress) > Constant.PERIOD_OUT_PRESS) {
			startTimePress = currSamplePress;
			
   	    	// Non-negative values get a leading space so their digits line up with negative
   	    	// values' minus sign.
   	    	plus =  (valPressSingle < 0)? "" : " "; 

   	    	if(idxUnitSensor < 7) {
   	    		// Example: uMultPress = 1, loRange = 0, hiRange = 100 and a reading of 25 give 100
   	    		// * (25 - 0) / 100 = 25 %; sensor unit codes 7 and above are shown unchanged.
   	    		valPressSinglePercent = 100 * ((uMultPress * valPressSingle - loRange) / (hiRange-loRange));
   	    	} else {	    		
   	    		valPressSinglePercent = valPressSingle;
   	    	}
   	    	df = new DecimalFormat("#."+"##");
   	    	final String new_str1 = df.format(valPressSinglePercent);		    
   	    	tvPressValuePercent.setText("("+plus+new_str1+" %)");
			df = new DecimalFormat("###."+"###");
			final String new_str2 = df.format(valPressSingle);			
			tvPressValue.setText(plus+new_str2+" "+Constant.UNITS_NAME[idxUnitSensor]);		
		}
		
		if(pBar.getVisibility() == View.VISIBLE)    	
		{	
			// The bar wraps to zero when it reaches its maximum, so it keeps cycling for as long
			// as measurement runs.
			if(pBar.getMax() == pBar.getProgress()) pBar.setProgress(0);
			else pBar.incrementProgressBy(1);
		
			// Runs at counts 1, 101, 201 and so on; startMeasPress takes the previous
			// endMeasPress, so the pair spans 100 samples.
			if(CountMeasPress % 100 == 1) {
				startMeasPress = endMeasPress;
				endMeasPress = System.currentTimeMillis();
			}
		}
		CountMeasPress++;	   
	}
	
	// Takes the float bit patterns of the measured zero offset mean and its spread, converts them
	// to percent of range, reports both, and classifies the sensor by whether the zero sits near
	// atmospheric pressure.
	public int determinateAbsSensor(int dataCurrShifted, int dataCurrShifted1) {
		float valZeroShifted = Float.intBitsToFloat(dataCurrShifted);
		float valZeroShifted1 = Float.intBitsToFloat(dataCurrShifted1);
		// multPi converts sensor units to range units; multPa converts from unit code 1 to range
		// units, the unit MIN_ATM_PRESSURE and MAX_ATM_PRESSURE are multiplied from.
		double multPi = Constant.MULT_PRESS[idxUnitRange] / Constant.MULT_PRESS[idxUnitSensor];		
		double multPa = Constant.MULT_PRESS[idxUnitRange] / Constant.MULT_PRESS[1];
		// The atmospheric limits are expressed as percent of the measuring range so they compare
		// directly with moZeroPercent.
		float minLimitAbsSensor = (float) ((Constant.MIN_ATM_PRESSURE * multPa - loRange) * 100 / (hiRange - loRange));
		float maxLimitAbsSensor = (float) ((Constant.MAX_ATM_PRESSURE * multPa - loRange) * 100 / (hiRange - loRange));
		
		// Example: a mean of 0.5, multPi = 1, loRange = 0 and hiRange = 200 give 0.25 %; the
		// spread is scaled by the span only, without subtracting loRange, and stays in raw units
		// for codes 7 and above.
		if(idxUnitSensor < 7) {
			moZeroPercent = (float) ((valZeroShifted * multPi - loRange) / (hiRange-loRange) * 100);	
			valZeroShifted1 = (float) (((valZeroShifted1 * multPi) /(hiRange-loRange))*100);
		} else {
			moZeroPercent = valZeroShifted;
		}
		
		// Both floats travel as int bit patterns in arg1 and arg2 of the message.
		msgHandler.sendMessage(msgHandler.obtainMessage(Constant.TYPE_MO_SKO, Float.floatToIntBits(moZeroPercent), Float.floatToIntBits(valZeroShifted1)));
		
		// Noise is checked first; three times the spread above EDGE_NOICE returns LARGE_SKO
		// without classifying the sensor.
		if(3 * valZeroShifted1 > Constant.EDGE_NOICE) {
			msgHandler.sendMessage(msgHandler.obtainMessage(Constant.ERROR_LARGE_SKO, Float.floatToIntBits(moZeroPercent), Float.floatToIntBits(valZeroShifted1)));
			return Constant.LARGE_SKO;
		}
		// Смещение нуля в пределах атмосферного давления - сенсор абсолютного давления
		if( (moZeroPercent + Constant.EDGE_PERCENT_ABS) > minLimitAbsSensor & (moZeroPercent - Constant.EDGE_PERCENT_ABS) < maxLimitAbsSensor  )
		{
		    // The zero, widened by EDGE_PERCENT_ABS on each side, has to overlap the atmospheric
		    // window for an absolute-pressure result.
		    return Constant.SENSOR_IS_ABS;
		} else {
			return Constant.SENSOR_IS_NOT_ABS;
		}		
	}
    		
    // Clears the display, then queues all parameter requests before starting the read, so the
    // fields above are refilled from fresh replies.
    public void readMainParamSensos() {
		resetShow();
		
		deviceSensor.stack.deep = -1;	
    	deviceSensor.stack.put(Constant.ASK_PRESS);	
    	deviceSensor.stack.put(Constant.ASK_NUM_SHIFT_ZERO);	
    	deviceSensor.stack.put(Constant.ASK_SHIFT_ZERO2);	
    	deviceSensor.stack.put(Constant.ASK_SHIFT_ZERO1);	
    	deviceSensor.stack.put(Constant.ASK_PARAM_ADCP);	
    	deviceSensor.stack.put(Constant.ASK_CTRL_RANGE);	
    	deviceSensor.stack.put(Constant.ASK_ORDER_FLTR);	
    	deviceSensor.stack.put(Constant.ASK_HI_RANGE);	
    	deviceSensor.stack.put(Constant.ASK_LO_RANGE);	
    	// ASK_UNITS is pushed after both range requests; the range setters label with
    	// idxUnitRange, so the units reply has to be decoded before them.
    	deviceSensor.stack.put(Constant.ASK_UNITS);	
    	deviceSensor.stack.put(Constant.ASK_PARAM_UART);	
    	deviceSensor.stack.put(Constant.ASK_NUMBER);	
    	
		deviceSensor.readMainParamSensos();
    }

    // The new order is stored before sending because writeParameter reads it from the field.
    public void writeOrderFltr(int data) {
    	orderFilter = data;
    	deviceSensor.caseWriteCommand = Constant.ID_WRITE_ORDER_FLTR;
    	writeParameter();
    }

    public void writeNewSensorUnit(int data) {
    	newIdxUnitSensor = data;
    	// Only the sensor-unit nibble is replaced in writeParameter; the range-unit nibble is
    	// kept.
    	deviceSensor.caseWriteCommand = Constant.ID_WRITE_SENSOR_UNITS;  	
    	writeParameter();
    }

    // Rebuilds the ADC byte from the decoded unipol and idxGain plus the filter chosen in
    // writePasswordForWriteParamADCP, which must therefore run first.
    public void writeParamADCP() {	
    	paramADCP = unipol & 1;
    	paramADCP |= (idxGain & 7) << 1;
    	// Example: unipol 1, idxGain 3 and newHwFiltr 2 give 1 | 6 | 32 = 39.
    	paramADCP |= (newHwFiltr & 3) << 4;

    	deviceSensor.caseWriteCommand = Constant.ID_WRITE_PARAM_ADCP;
    	writeParameter();
    }
    
    // Big-endian split: 0x3F800000 becomes {0x3F, 0x80, 0x00, 0x00}.
    public static final byte[] intToByteArray(int value) { 
    	return new byte[] {
    	          (byte)(value >>> 24),
    	          (byte)(value >>> 16),
    	          (byte)(value >>> 8),
    	          (byte)value};                    
    	} 
    
    // Writes a zero offset of 0.0f, whose float bits are all zero, through the same two-step path
    // as WriteNewZero.
    public void ResetZero() {
    	newShitZero = 0;    	
    	byteShiftZero = intToByteArray(Float.floatToIntBits(newShitZero)); 
    	deviceSensor.caseWriteCommand = Constant.ID_WRITE_SHIFT_ZERO1;
        writeParameter();
    }

    // Static, so every instance shares the last stored offset; writeShiftZero2 reads it.
    static byte [] byteShiftZero = {0,0,0,0};
    
    // Takes the float's bit pattern, not the float; only the low half is sent here, and
    // writeShiftZero2 has to follow for the high half.
    public void WriteNewZero(int intZero) {    	
    	byteShiftZero = intToByteArray(intZero);
    	deviceSensor.caseWriteCommand = Constant.ID_WRITE_SHIFT_ZERO1;
        writeParameter();
    }

    public void writeShiftZero2() {    
    	deviceSensor.caseWriteCommand = Constant.ID_WRITE_SHIFT_ZERO2;
        writeParameter();   	
    }

    // Stores the filter value and sends only the password; writeParamADCP sends the actual byte
    // afterwards.
    public void writePasswordForWriteParamADCP(int data) {	
    	newHwFiltr = data;
    	deviceSensor.caseWriteCommand = Constant.ID_WRITE_PASSWORD_FOR_WRITE_PARAM_ADCP;
        writeParameter();
    }
   
    // Builds the frame for deviceSensor.caseWriteCommand from a clone of its template, so the
    // shared constant array is never modified; bytes 4 and 5 carry the 16-bit value, high byte
    // first.
    private void writeParameter() {    	    	
    	byte[] byteWriteCommand;

    	switch (deviceSensor.caseWriteCommand) {
		case Constant.ID_WRITE_ORDER_FLTR:
			byteWriteCommand = Constant.WRITE_ORDER_FLTR .clone();
			byteWriteCommand[4] = 0;
			// Only the low byte of orderFilter is sent, with a zero high byte.
			byteWriteCommand[5] = (byte) orderFilter;

			deviceSensor.runningWriteToSensor(byteWriteCommand);
			break;

		case Constant.ID_WRITE_PASSWORD_FOR_WRITE_PARAM_ADCP:
			byteWriteCommand = Constant.WRITE_PASSWORD.clone();
			byteWriteCommand[4] = Constant.hiPSWRD;
			byteWriteCommand[5] = Constant.loPSWRD;

			deviceSensor.runningWriteToSensor(byteWriteCommand);
			break;

		case Constant.ID_WRITE_PARAM_ADCP:
			byteWriteCommand = Constant.WRITE_PARAM_ADCP.clone();
			byteWriteCommand[4] = 0;    			    			
			byteWriteCommand[5] = (byte) paramADCP;

			deviceSensor.runningWriteToSensor(byteWriteCommand);
			break;
			
		// byteShiftZero is big-endian, so this case sends the low half (bytes 2 and 3) and
		// ID_WRITE_SHIFT_ZERO2 sends the high half (bytes 0 and 1). ID_WRITE_SHIFT_ZERO2 reuses
		// whatever the last WriteNewZero or ResetZero stored. This case must therefore run first,
		// or the two halves may come from different floats.
		case Constant.ID_WRITE_SHIFT_ZERO1:			
			byteWriteCommand = Constant.WRITE_SHIFT_ZERO1 .clone();
			byteWriteCommand[4] = byteShiftZero[2];
			byteWriteCommand[5] = byteShiftZero[3];

			deviceSensor.runningWriteToSensor(byteWriteCommand);				
			break;
			
		case Constant.ID_WRITE_SHIFT_ZERO2:
			byteWriteCommand = Constant.WRITE_SHIFT_ZERO2 .clone();
			byteWriteCommand[4] = byteShiftZero[0];
			byteWriteCommand[5] = byteShiftZero[1];
			
		  	deviceSensor.runningWriteToSensor(byteWriteCommand);
			break;
			
		case Constant.ID_WRITE_SENSOR_UNITS:
			// devUnits is updated before the reply, and idxUnitSensor and uMultPress keep their
			// old values until setDevUnits runs again.
			devUnits = (devUnits & 0xF0) | (newIdxUnitSensor & 0x0F); 

			byteWriteCommand = Constant.WRITE_SENSOR_UNITS.clone();
			byteWriteCommand[4] = 0;
			byteWriteCommand[5] = (byte) devUnits;

			deviceSensor.runningWriteToSensor(byteWriteCommand);
			break;
		default:
			break;
		}	
	}
	
	// Преобразование числа с плавающей точкой в упакованном BCD (знак - 7-й бит байта 2, порядок - младшая тетрада байта 3) в double
	private double FPBCD_To_Double(int data) {	
		byte[]  floatPBCD = {0,0,0,0};		
		
		// Bytes are taken little end first, so floatPBCD[3] is the top byte of the word.
		floatPBCD[0] = (byte) (data & 0x000000FF);
    	floatPBCD[1] = (byte) ((data & 0x0000FF00) >> 8);
		floatPBCD[2] = (byte) ((data & 0x00FF0000) >> 16);
		floatPBCD[3] = (byte) ((data & 0xFF000000) >> 24);				
		
		double sign = 1;	
		// The sign bit is cleared after it is read so it does not enter the digit below.
		if((floatPBCD[2] & 0x80) == 0x80) {
			sign = -1;
			floatPBCD[2] &= 0x7F;
		}
		
		byte mantPBCDbyte = 0, mantPBCD = 0;
		double FPCBD = 0;
	
		double mantisa = 0.1;
		
		// Byte 2 gives only its low digit as the integer part; bytes 1 and 0 give four fraction
		// digits at 0.1, 0.01, 0.001 and 0.0001.
		for (int i = 2; i >= 0; i--) {
			mantPBCDbyte = (byte) ((floatPBCD[i] & 0xF0) >> 4);
			
			mantPBCD = (byte) (floatPBCD[i] & 0x0F);
	
			if(i == 2) FPCBD += mantPBCD;
			else {				
				FPCBD += mantisa * mantPBCDbyte;
				mantisa *= 0.1;			
				FPCBD += mantisa * mantPBCD;
				mantisa *= 0.1;
			}		
		}
		
		// The order digit is centred on 8: 8 leaves the value unchanged, each step above
		// multiplies by 10 and each step below divides by 10.
		int order = floatPBCD[3] & 0x0F;
	
		// Example: bytes [0x00, 0x25, 0x01, 0x0A] give 1 + 0.2 + 0.05 = 1.25, and order 10
		// multiplies twice to 125.
		if(order > 8) {
			for (int i = 9; i <= order ; i++) {
				FPCBD *= 10;
			}
		} else 
			for (int i = order; i <= 7; i++) {
				FPCBD /= 10;
			}
	
		FPCBD *= sign;
		return FPCBD;
	}

}

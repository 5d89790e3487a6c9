/*
 * Holds shared constants: wait times in milliseconds, codes posted as Handler messages, request
 * ids, eight-byte command templates and lookup tables whose indexes match spinner positions.
 * AdjustFragment, for example, posts ERROR_ADDRES and SHOW_DIALOG_WRITE_UART, takes MAX_ADDR as
 * its address limit, clones WRITE_PARAM_UART and puts STR_BAUDS and STR_PARITY into spinners. With
 * only static members and a private constructor, the class cannot be created from other classes.
 */
package com.us408.sensor;

/**
 * Class static variable for us408 sensor functions
 */

public class Constant {
	private Constant () {}

	public static final double EDGE_PERCENT_ABS = 2.0;
	public static final double EDGE_NOICE		= 0.1;

	public static final long TIME_WAIT_RESPONSE_FOR_COMMAND = 1000; // milliseconds
	public static final long TIME_WAIT_RESPONSE_FOR_SEARCH  = 25; // milliseconds

	public static final long TIME_ACCUMULATION = 1000; // milliseconds

	public static final int BOTTON_ITERREG				= 0;
	public static final int BOTTON_ADJUST				= 1;

	/**
	 * Upper bound used by AdjustFragment's address parser; the lower bound of 1 is written in that
	 * parser.
	 */
	public static final int MAX_ADDR					= 247;

	/**
	 * Message codes share one value space because they travel in the same Handler what field.
	 * Every value below is distinct, so a new code must avoid all of them, including the positive
	 * codes 205 to 209 and SENSOR_CONNECTED at 0.
	 */
	public static final int ERROR_CONNECT_SENSOR		=  -1;
	public static final int ERROR_WAIT_TIMEOUT			=  -2;
	public static final int ERROR_COMMAND				=  -3;
	public static final int ERROR_CRC					=  -4;
	public static final int ERROR_UNKNOWN_COMMAND		=  -5;
    public static final int ERROR_FTDI_LIBRARY			=  -6;
	public static final int ERROR_FTDI_PID_VID			=  -7;
    public static final int ERROR_EMPTY_LIST_FTDI_DEV	=  -8;
    public static final int ERROR_COUNT_LIST_FTDI_DEV	=  -9;
    public static final int ERROR_OPEN_FTDI_UART		=  -10;
	public static final int ERROR_WRONG_NUM_REG			=  -11;
	public static final int ERROR_WRONG_ARG				=  -12;
	public static final int ERROR_UNKNOWN				=  -13;
	public static final int ERROR_LARGE_SKO				=  -14;
	public static final int ERROR_FLOAT_NUMBER			=  -15;
	public static final int ERROR_ADDRES				=  -16;
	public static final int ERROR_MIN_MAX_ADDRES		=  -17;
	public static final int ERROR_BAUD_RANGE			=  -18;
	public static final int ERROR_STACK_OVERLOAD		=  -19;
	public static final int SENSOR_FOUND				= -200;
	public static final int SENSOR_NOTFOUND				= -201;
	public static final int ID_SEARCH_RUNDUWN			= -202;
	public static final int CLEAR_LOG_VIEWER			= -203;
	public static final int READ_PARAM_SENSOR_SUCCESS	= -204;
	public static final int LOCK_BUTTON_INTER_ADJ		= 205;
	public static final int UNLOCK_BUTTON_INTER_ADJ		= 206;
	public static final int RUNING_PRESS				= 207;
	public static final int STOP_RUNING_PRESS			= 208;
	public static final int ZEROING_PROCESS				= 209;
	public static final int ERROR_LAST_ERROR			= -99;

	public static final int SEARCH_INTERRUPT			= -152;
	
	public static final int SENSOR_CONNECTED			= 0;
	public static final int ATTACH_US_408				= -150;
	public static final int DEATTACH_US_408				= -151;
	
	public static final int SENSOR_IS_ABS			 = -153;
	public static final int SENSOR_IS_NOT_ABS		 = -154;
	public static final int LARGE_SKO				 = -155;
	public static final int TYPE_MO_SKO				 = -156;
	
	
	
	/**
	 * AdjustFragment posts SHOW_DIALOG_WRITE_UART, and DialogHardwareFltr posts
	 * DO_WRITE_PARAM_ADCP with the chosen filter position in arg1.
	 */
	public static final int SHOW_DIALOG_WRITE_UART = -102;
	public static final int DIALOG_DO_WRITE_UART   = -103;
	public static final int SHOW_DIALOG_ZEROING    = -104;
	public static final int SHOW_DIALOG_SENS_UNIT  = -105;
	public static final int DO_WRITE_SENS_UNIT     = -106;
	public static final int SHOW_DIALOG_WRITE_PARAM_ADCP = -107;
	public static final int DO_WRITE_PARAM_ADCP   = -108;
	public static final int SHOW_DIALOG_WRITE_ORDER_FLTR = -109;
	public static final int DO_WRITE_ORDER_FLTR   = -110;

	
	/**
	 * Request ids are bytes, kept apart from the message codes and distinct from each other;
	 * AdjustFragment stores ID_WRITE_PARAM_UART in the sensor's caseWriteCommand when it sends
	 * WRITE_PARAM_UART.
	 */
	public static final byte ID_ASK_NUMBER			             = 1;
	public static final byte ID_ASK_PARAM_UART	                 = 2;
	public static final byte ID_ASK_LO_RANGE	                 = 3;
	public static final byte ID_ASK_HI_RANGE		             = 4;
	public static final byte ID_ASK_UNITS		                 = 5;
	public static final byte ID_ASK_PARAM_ADCP	                 = 6;
	public static final byte ID_ASK_ORDER_FLTR	                 = 7;
	public static final byte ID_ASK_CTRL_RANGE	                 = 8;
	public static final byte ID_ASK_NUM_SHIFT_ZERO               = 9;
	public static final byte ID_ASK_SHIFT_ZERO1                  = 10;
	public static final byte ID_ASK_SHIFT_ZERO2                  = 11;

	public static final byte ID_ASK_PRESS                        = 32;
	public static final byte ID_ASK_PRESS_CONTINUES              = 33;
	public static final byte ID_ZERO_DATA_ACCUMUL                = 34;

	public static final byte ID_WRITE_PARAM_UART                 = 16;
	public static final byte ID_WRITE_SENSOR_UNITS               = 17;
	public static final byte ID_WRITE_PARAM_ADCP                 = 18;
	public static final byte ID_WRITE_ORDER_FLTR                 = 19;
	public static final byte ID_WRITE_CTRL_RANGE    			 = 20;
	public static final byte WRITE_SHIFT_ZERO_EQ_0   			 = 21;
	public static final byte WRITE_SHIFT_ZERO_CANCEL   			 = 22;
	public static final byte WRITE_SHIFT_ZERO   				 = 23;
	public static final byte ID_WRITE_SHIFT_ZERO1                = 124;
	public static final byte ID_WRITE_SHIFT_ZERO2                = 125;
	public static final byte ID_WRITE_PASSWORD_FOR_WRITE_PARAM_ADCP = 26;

	public static final byte    loPSWRD =    49;
	public static final byte    hiPSWRD =    33;


	/**
	 * The arrays are final but their elements are not, so senders clone before changing bytes, as
	 * writeParamUART does when it puts the packed UART value into indexes 4 and 5 of
	 * WRITE_PARAM_UART.
	 */
	public static final byte[] ASK_NUMBER	           = {0x00, 0x03, 0x00, 0x00, 0x00, 0x02, 0x00, 0x00};
	public static final byte[] ASK_PARAM_UART	       = {0x00, 0x03, 0x00, 0x02, 0x00, 0x01, 0x00, 0x00};
	public static final byte[] ASK_LO_RANGE		       = {0x00, 0x03, 0x00, 0x03, 0x00, 0x02, 0x00, 0x00};
	public static final byte[] ASK_HI_RANGE		       = {0x00, 0x03, 0x00, 0x05, 0x00, 0x02, 0x00, 0x00};
	public static final byte[] ASK_UNITS		       = {0x00, 0x03, 0x00, 0x07, 0x00, 0x01, 0x00, 0x00};
	public static final byte[] ASK_PARAM_ADCP	       = {0x00, 0x03, 0x00, 0x08, 0x00, 0x01, 0x00, 0x00};
	public static final byte[] ASK_ORDER_FLTR	       = {0x00, 0x03, 0x00, 0x0A, 0x00, 0x01, 0x00, 0x00};
	public static final byte[] ASK_CTRL_RANGE	       = {0x00, 0x03, 0x00, 0x0B, 0x00, 0x01, 0x00, 0x00};
	public static final byte[] ASK_NUM_SHIFT_ZERO	   = {0x00, 0x03, 0x00, (byte)0xf8, 0x00, 0x01, 0x00, 0x00};
	public static final byte[] ASK_SHIFT_ZERO1         = {0x00, 0x03, 0x00, 0x0D, 0x00, 0x02, 0x00, 0x00};
	public static final byte[] ASK_SHIFT_ZERO2         = {0x00, 0x03, 0x00, 0x0E, 0x00, 0x02, 0x00, 0x00};

	
	public static final byte[] WRITE_PARAM_UART        = {0x00, 0x06, 0x00, 0x02, 0x00, 0x00, 0x00, 0x00};
	public static final byte[] WRITE_SENSOR_UNITS      = {0x00, 0x06, 0x00, 0x07, 0x00, 0x00, 0x00, 0x00};
	public static final byte[] WRITE_PARAM_ADCP        = {0x00, 0x06, 0x00, 0x08, 0x00, 0x00, 0x00, 0x00};
	public static final byte[] WRITE_ORDER_FLTR        = {0x00, 0x06, 0x00, 0x0A, 0x00, 0x00, 0x00, 0x00};
	public static final byte[] WRITE_CTRL_RANGE        = {0x00, 0x06, 0x00, 0x0B, 0x00, 0x00, 0x00, 0x00};

	public static final byte[] WRITE_SHIFT_ZERO1	   = {0x00, 0x06, 0x00, 0x0D, 0x00, 0x00, 0x00, 0x00};
	public static final byte[] WRITE_SHIFT_ZERO2	   = {0x00, 0x06, 0x00, 0x0E, 0x00, 0x00, 0x00, 0x00};

	public static final byte[] WRITE_PASSWORD          = {0x00, 0x06, 0x00, (byte)0xfb, 0x00, 0x00, 0x00, 0x00};

	public static final byte[] ASK_PRESS	  	       = {0x00, 0x04, 0x00, 0x02, 0x00, 0x02, 0x00, 0x00};


	
	/**
	 * UNITS_NAME has an eighth entry past the seven of UNITS_NAME_RANGE; MULT_PRESS lines up with
	 * the seven-entry list.
	 */
	public static final String[] UNITS_NAME = new String[] {"Па", "кПа", "МПа", "bar", "psi", "ат", "мм.Hg",
		"% диап."};
	public static final String[] UNITS_NAME_RANGE = new String[] {"Па", "кПа", "МПа", "bar", "psi", "ат", "мм.Hg"};

	/**
	 * Multipliers from pascals, by index: a value in Pa times MULT_PRESS[i] gives unit i, so
	 * 100000 Pa × 0.00001 = 1 bar and 101325 Pa × 0.001 = 101.325 kPa.
	 */
	public static final double[] MULT_PRESS = new double[] {
		1, // Па
		0.001, // кПа
		0.000001, // МПа
		0.00001, // bar
		0.0001450376807894691, // psi
		1.0197214121102114E-5, // ат
		0.0075007500750075016}; // мм.Hg

    public static final double MIN_ATM_PRESSURE = 79.993432449;
    public static final double MAX_ATM_PRESSURE = 106.657909932;

	/**
	 * Parity codes follow STR_PARITY and the parity spinner positions 0 to 2, which AdjustFragment
	 * packs into its UART value.
	 */
	public static final int[] PARITY = new int[] {0, 1, 2};

	public static final String[] STR_PARITY = new String[] {"нет", "нечетность", "четность"};

	/**
	 * Text and number lists run in parallel, so one index picks both the label and the count.
	 */
	public static final String[] AVERAGE_POINTS = new String[] {"0", "2", "4", "8", "16"};
	public static final int[] AVERAGE_POINTS_NUM = 
								new int[] {0, 2, 4, 8, 16};

	/**
	 * Parallel to STR_BAUDS; spinner position 3 maps to 9600, and with seven entries the index
	 * fits the three bits searchProcess reads.
	 */
	public static final int[] BAUDS = new int[] {1200, 2400, 4800, 9600, 14400, 19200, 28800};
	public static final String[] STR_BAUDS = new String[] {"1200", "2400", "4800", "9600", "14400",
		"19200", "28800"};

	public static final String[] SELECT_NO_YES = new String[] {"нет", "есть"};

	/**
	 * Positions 0 to 2 are what DialogHardwareFltr preselects and sends.
	 */
	public static final String[] SELECT_FILTER = new String[] {"нет", "50 Гц", "60 Гц"};
	
	public static final int[] SELECT_GAIN = new int[] {1, 2, 4, 8, 16, 32, 64};

    public static final long PERIOD_OUT_PRESS = 300; // milliseconds
}

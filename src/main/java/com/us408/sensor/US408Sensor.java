/*
 * Runs a Modbus RTU pressure sensor over an FTDI USB-serial adapter. initialisation opens the one
 * attached adapter and restores the saved exchange parameters. Each public job then queues a
 * Runnable on a single worker thread, so exchanges never overlap and run in the order they were
 * queued. Every job goes through exchange, which stamps the address and CRC into a request
 * template, writes it, reads the reply in two steps and leaves the decoded value in the shared
 * field answer. Results go to msgHandler as Messages with the value in arg1; searhSensor fills
 * foundParam, which saveParamSearch makes current and stores.
 */
package com.us408.sensor;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import com.ftdi.j2xx.D2xxManager;
import com.ftdi.j2xx.FT_Device;

import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Modbus RTU master of the US-408 sensor, through the FT232R USB-RS485 adapter (FTDI D2XX). Every
 * exchange runs on one worker thread, one at a time, and every result goes back to msgHandler as a
 * Message with a Constant code.
 */
public class US408Sensor {

	/**
	 * Receives every result and error; it must be set before any call that posts, since post
	 * dereferences it without a check.
	 */
	public Handler msgHandler;
	public Context parentContext;

	/** Posted as Message.what when the sensor echoes a write of runningWriteToSensor. */
	public int caseWriteCommand;

	// Текущие параметры обмена и диапазон поиска
	public int currAddr = 1, currIdxBaud = 3, currIdxParity = 0;
	/**
	 * The bounds are inclusive in searhSensor's loops; the baud and parity indices select entries
	 * of Constant.BAUDS and Constant.PARITY, and the defaults span every entry.
	 */
	public int minAddr = 1, maxAddr = Constant.MAX_ADDR;
	public int minIdxBaud = 0, maxIdxBaud = Constant.BAUDS.length - 1;
	public byte minIdxParity = 0, maxIdxParity = (byte) (Constant.PARITY.length - 1);

	/**
	 * Callers put request templates here, then readMainParamSensos drains it.
	 */
	public final CommandStack stack = new CommandStack();

	private static final String PREFS = "US408Sensor";
	/**
	 * Parallel to ID_ASK: ID_ASK[i] is the Message code posted with the value read by ASK[i], so
	 * both arrays must keep the same length and order.
	 */
	private static final byte[][] ASK = {Constant.ASK_NUMBER, Constant.ASK_PARAM_UART, Constant.ASK_LO_RANGE,
			Constant.ASK_HI_RANGE, Constant.ASK_UNITS, Constant.ASK_PARAM_ADCP, Constant.ASK_ORDER_FLTR,
			Constant.ASK_CTRL_RANGE, Constant.ASK_NUM_SHIFT_ZERO, Constant.ASK_SHIFT_ZERO1,
			Constant.ASK_SHIFT_ZERO2, Constant.ASK_PRESS};
	private static final int[] ID_ASK = {Constant.ID_ASK_NUMBER, Constant.ID_ASK_PARAM_UART, Constant.ID_ASK_LO_RANGE,
			Constant.ID_ASK_HI_RANGE, Constant.ID_ASK_UNITS, Constant.ID_ASK_PARAM_ADCP, Constant.ID_ASK_ORDER_FLTR,
			Constant.ID_ASK_CTRL_RANGE, Constant.ID_ASK_NUM_SHIFT_ZERO, Constant.ID_ASK_SHIFT_ZERO1,
			Constant.ID_ASK_SHIFT_ZERO2, Constant.ID_ASK_PRESS};

	/**
	 * Only this thread runs exchange, so answer is read by the same thread that set it, and a job
	 * queued after another waits for it to end.
	 */
	private final ExecutorService worker = Executors.newSingleThreadExecutor();
	private FT_Device ftDev;
	private boolean initOk, connectionOK;
	/**
	 * Written by the caller and by the worker; the loops read them on every pass, so clearing one
	 * stops a running job at its next check.
	 */
	private volatile boolean pressRunning, searching;
	/**
	 * Example: address 5, parity index 0 and baud index 3 give 5 | 0 | 3 << 12 = 12293.
	 */
	private int foundParam;	// адрес | четность << 8 | скорость << 12 найденного датчика
	/**
	 * Combined from the reply's first two registers; for pressure it holds the float's bits.
	 */
	private int answer;		// значение из последнего ответа датчика

	/** Requests waiting for readMainParamSensos, taken last in first out; deep is -1 when empty. */
	public class CommandStack {
		/**
		 * Index of the top item.
		 */
		public int deep = -1;
		private final byte[][] items = new byte[16][];

		public void put(byte[] cmd) {
			// With 16 slots, a put at deep 15 is refused: ERROR_STACK_OVERLOAD is posted and cmd
			// is dropped, leaving the stack as it was.
			if (deep + 1 >= items.length) {
				post(Constant.ERROR_STACK_OVERLOAD, 0);
				return;
			}
			items[++deep] = cmd;
		}
	}

	public boolean getInitOk() {
		return initOk;
	}

	public boolean getConnectionOK() {
		return connectionOK;
	}

	public void setConnectionOK(boolean connectionOK) {
		this.connectionOK = connectionOK;
	}

	/**
	 * Runs on the calling thread. It posts one error code at the first check that fails and
	 * returns false; on success it posts ATTACH_US_408 and returns true.
	 */
	public boolean initialisation() {
		D2xxManager d2xx;
		try {
			d2xx = D2xxManager.getInstance(parentContext);
		} catch (D2xxManager.D2xxException e) {
			return fail(Constant.ERROR_FTDI_LIBRARY);
		}
		if (!d2xx.setVIDPID(0x0403, 0x6001)) return fail(Constant.ERROR_FTDI_PID_VID);	// FT232R
		int count = d2xx.createDeviceInfoList(parentContext);
		// Only a lone adapter is accepted, and it is opened at index 0; zero and more than one are
		// reported with different codes.
		if (count == 0) return fail(Constant.ERROR_EMPTY_LIST_FTDI_DEV);
		if (count > 1) return fail(Constant.ERROR_COUNT_LIST_FTDI_DEV);
		ftDev = d2xx.openByIndex(parentContext, 0);
		if (ftDev == null || !ftDev.isOpen()) return fail(Constant.ERROR_OPEN_FTDI_UART);

		// A key that saveParamSearch has not yet stored keeps its field's default. The parity
		// bounds are stored as ints and cast back to byte.
		SharedPreferences prefs = parentContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		currAddr = prefs.getInt("currAddr", currAddr);
		currIdxBaud = prefs.getInt("currIdxBaud", currIdxBaud);
		currIdxParity = prefs.getInt("currIdxParity", currIdxParity);
		minAddr = prefs.getInt("minAddr", minAddr);
		maxAddr = prefs.getInt("maxAddr", maxAddr);
		minIdxBaud = prefs.getInt("minIdxBaud", minIdxBaud);
		maxIdxBaud = prefs.getInt("maxIdxBaud", maxIdxBaud);
		minIdxParity = (byte) prefs.getInt("minIdxParity", minIdxParity);
		maxIdxParity = (byte) prefs.getInt("maxIdxParity", maxIdxParity);

		initOk = true;
		post(Constant.ATTACH_US_408, 0);
		return true;
	}

	private boolean fail(int code) {
		post(code, 0);
		return false;
	}

	/**
	 * Sends ASK_NUMBER with the current parameters. Any nonzero result (timeout, CRC or exception)
	 * is reported as ERROR_CONNECT_SENSOR, so the specific code is not passed on; connectionOK is
	 * left to the caller through setConnectionOK.
	 */
	public void connection() {
		worker.execute(new Runnable() {
			public void run() {
				setUART(currIdxBaud, currIdxParity);
				boolean ok = exchange(Constant.ASK_NUMBER, currAddr, Constant.TIME_WAIT_RESPONSE_FOR_COMMAND) == 0;
				post(ok ? Constant.SENSOR_CONNECTED : Constant.ERROR_CONNECT_SENSOR, 0);
			}
		});
	}

	/**
	 * Drops whatever is pending in both directions, resets the adapter, then applies the current
	 * baud and parity again.
	 */
	public void resetUART() {
		worker.execute(new Runnable() {
			public void run() {
				ftDev.purge((byte) (D2xxManager.FT_PURGE_RX | D2xxManager.FT_PURGE_TX));
				ftDev.resetDevice();
				setUART(currIdxBaud, currIdxParity);
			}
		});
	}

	/**
	 * The stack is drained here on the caller's thread, so a put after this call waits for the
	 * next call. Items come out last in, first out: put A, B, C are read as C, B, A. The first
	 * unknown command or failed exchange posts its code and ends the job without
	 * READ_PARAM_SENSOR_SUCCESS. An empty stack posts only the success code.
	 */
	public void readMainParamSensos() {
		final byte[][] cmds = new byte[stack.deep + 1][];
		for (int i = 0; stack.deep >= 0; i++) cmds[i] = stack.items[stack.deep--];
		worker.execute(new Runnable() {
			public void run() {
				for (byte[] cmd : cmds) {
					int id = 0;
					// Compared by content, so a copy of a template is matched as well as the
					// constant array itself.
					for (int i = 0; i < ASK.length; i++) if (Arrays.equals(ASK[i], cmd)) id = ID_ASK[i];
					if (id == 0) {
						post(Constant.ERROR_UNKNOWN_COMMAND, 0);
						return;
					}
					int res = exchange(cmd, currAddr, Constant.TIME_WAIT_RESPONSE_FOR_COMMAND);
					if (res != 0) {
						post(res, 0);
						return;
					}
					post(id, answer);
				}
				post(Constant.READ_PARAM_SENSOR_SUCCESS, 0);
			}
		});
	}

	public void runningWriteToSensor(final byte[] cmd) {
		// Captured when the job is queued, so a later change to caseWriteCommand does not alter
		// this write's success code.
		final int what = caseWriteCommand;
		worker.execute(new Runnable() {
			public void run() {
				int res = exchange(cmd, currAddr, Constant.TIME_WAIT_RESPONSE_FOR_COMMAND);
				post(res == 0 ? what : res, 0);
			}
		});
	}

	/**
	 * false only clears the flag; the loop notices it after the exchange in progress and then
	 * posts STOP_RUNING_PRESS. A failed exchange clears the flag, posts the error and skips
	 * STOP_RUNING_PRESS.
	 */
	public void runningPress(boolean run) {
		pressRunning = run;
		if (!run) return;
		worker.execute(new Runnable() {
			public void run() {
				// There is no pause between polls; the pace is set by the exchange time alone.
				while (pressRunning) {
					int res = exchange(Constant.ASK_PRESS, currAddr, Constant.TIME_WAIT_RESPONSE_FOR_COMMAND);
					if (res != 0) {
						pressRunning = false;
						post(res, 0);
						return;
					}
					post(Constant.ID_ASK_PRESS_CONTINUES, answer);
				}
				post(Constant.STOP_RUNING_PRESS, 0);
			}
		});
	}

	// Среднее и СКО давления за TIME_ACCUMULATION, в битах float
	public void accumulationDataForSetZero() {
		// Polls ASK_PRESS until TIME_ACCUMULATION ms have passed. Any failure posts its code and
		// ends the job with no SHOW_DIALOG_ZEROING.
		worker.execute(new Runnable() {
			public void run() {
				double sum = 0, sum2 = 0;
				int n = 0;
				long start = System.currentTimeMillis();
				while (System.currentTimeMillis() - start < Constant.TIME_ACCUMULATION) {
					int res = exchange(Constant.ASK_PRESS, currAddr, Constant.TIME_WAIT_RESPONSE_FOR_COMMAND);
					if (res != 0) {
						post(res, 0);
						return;
					}
					double val = Float.intBitsToFloat(answer);
					sum += val;
					sum2 += val * val;
					n++;
				}
				double mean = sum / n;
				// Variance computed as the mean of the squares minus the squared mean. Rounding
				// can push this slightly below 0 for near-constant readings, and sqrt would turn
				// that into NaN. Example: readings 4, 4, 4 give 16 − 16 = 0.
				double stdDev = Math.sqrt(Math.max(0, sum2 / n - mean * mean));
				// The mean goes in arg1 and the deviation in arg2, both as float bits; the
				// receiver converts them back with Float.intBitsToFloat.
				msgHandler.obtainMessage(Constant.SHOW_DIALOG_ZEROING, Float.floatToIntBits((float) mean),
						Float.floatToIntBits((float) stdDev)).sendToTarget();
			}
		});
	}

	/**
	 * The baud index is the outer loop and the address the inner one, so the UART is set once per
	 * baud and parity pair. The stop flag is checked before each address, and the first sensor
	 * that answers ends the search. Example: with addresses 4..6 and a sensor at 5, address 4
	 * times out and 5 is reported as SENSOR_FOUND.
	 */
	public void searhSensor(boolean run) {
		searching = run;
		if (!run) return;
		worker.execute(new Runnable() {
			public void run() {
				for (int baud = minIdxBaud; baud <= maxIdxBaud; baud++) {
					for (int parity = minIdxParity; parity <= maxIdxParity; parity++) {
						setUART(baud, parity);
						for (int addr = minAddr; addr <= maxAddr; addr++) {
							if (!searching) {
								post(Constant.SEARCH_INTERRUPT, 0);
								return;
							}
							// Packed as in foundParam and decoded by saveParamSearch;
							// ID_SEARCH_RUNDUWN posts it before every try so progress can be
							// shown.
							int param = addr | (parity << 8) | (baud << 12);
							post(Constant.ID_SEARCH_RUNDUWN, param);
							if (exchange(Constant.ASK_NUMBER, addr, Constant.TIME_WAIT_RESPONSE_FOR_SEARCH) == 0) {
								searching = false;
								foundParam = param;
								post(Constant.SENSOR_FOUND, param);
								return;
							}
						}
					}
				}
				searching = false;
				post(Constant.SENSOR_NOTFOUND, 0);
			}
		});
	}

	// Найденные параметры становятся текущими и сохраняются вместе с диапазоном поиска
	public void saveParamSearch() {
		// Unpacks foundParam: 12293 gives address 5, parity 0 and baud 3. Before any find,
		// foundParam is 0 and decodes to 0 in all three fields.
		currAddr = foundParam & 0xFF;
		currIdxParity = (foundParam >> 8) & 0x0F;
		currIdxBaud = (foundParam >> 12) & 7;
		// The search range is stored as well, so the next initialisation restores it; apply writes
		// in the background.
		parentContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
				.putInt("currAddr", currAddr)
				.putInt("currIdxBaud", currIdxBaud)
				.putInt("currIdxParity", currIdxParity)
				.putInt("minAddr", minAddr)
				.putInt("maxAddr", maxAddr)
				.putInt("minIdxBaud", minIdxBaud)
				.putInt("maxIdxBaud", maxIdxBaud)
				.putInt("minIdxParity", minIdxParity)
				.putInt("maxIdxParity", maxIdxParity)
				.apply();
	}

	/**
	 * arg2 is always 0 here; only accumulationDataForSetZero uses both arguments.
	 */
	private void post(int what, int arg1) {
		msgHandler.obtainMessage(what, arg1, 0).sendToTarget();
	}

	/**
	 * The frame format is always 8 data bits and 1 stop bit; only the baud rate and parity vary.
	 */
	private void setUART(int idxBaud, int idxParity) {
		ftDev.setBaudRate(Constant.BAUDS[idxBaud]);
		ftDev.setDataCharacteristics(D2xxManager.FT_DATA_BITS_8, D2xxManager.FT_STOP_BITS_1,
				(byte) Constant.PARITY[idxParity]);
	}

	/**
	 * Sends a request from a template to addr and checks the reply: 0 with its value in answer
	 * (two registers: the first is the low word), or the error code.
	 */
	private int exchange(byte[] template, int addr, long wait) {
		// Cloned so the shared template is not changed. Byte 0 takes the address, and the CRC over
		// bytes 0..5 fills bytes 6 and 7, so every template must be 8 bytes.
		byte[] frame = template.clone();
		frame[0] = (byte) addr;
		int crc = crc16(frame, 6);
		// Modbus RTU sends the CRC low byte first.
		frame[6] = (byte) crc;
		frame[7] = (byte) (crc >> 8);
		// Clears bytes left from an earlier late reply, so they are not read as this one.
		ftDev.purge(D2xxManager.FT_PURGE_RX);
		ftDev.write(frame, frame.length);

		// Large enough for the longest read reply: 3 header bytes, 255 data bytes and a 2-byte
		// CRC.
		byte[] reply = new byte[5 + 255];
		// Address, function and third byte (byte count, or exception code) are enough to know the
		// total length.
		if (ftDev.read(reply, 3, wait) < 3) return Constant.ERROR_WAIT_TIMEOUT;
		boolean isException = (reply[1] & 0x80) != 0;
		// An exception reply is 5 bytes and a write echo is 8; a read reply is 5 plus its byte
		// count, so 2 registers (count 4) make 9.
		int len = isException ? 5 : reply[1] == 6 ? 8 : 5 + (reply[2] & 0xFF);
		byte[] rest = new byte[len - 3];
		if (ftDev.read(rest, rest.length, wait) < rest.length) return Constant.ERROR_WAIT_TIMEOUT;
		System.arraycopy(rest, 0, reply, 3, rest.length);

		// Run over the whole frame including its CRC, the CRC gives 0 only if nothing changed.
		if (crc16(reply, len) != 0) return Constant.ERROR_CRC;
		if (isException) {
			// Modbus exception codes: 1 illegal function, 2 illegal data address, 3 illegal data
			// value, 4 server device failure.
			switch (reply[2]) {
				case 1:
				case 4:
					return Constant.ERROR_COMMAND;
				case 2:
					return Constant.ERROR_WRONG_NUM_REG;
				case 3:
					return Constant.ERROR_WRONG_ARG;
				default:
					return Constant.ERROR_UNKNOWN;
			}
		}
		// The first register becomes the low word. The second register is added as the high word
		// only when len > 7. Example: registers 0x0000 and 0x41C8 give 0x41C80000, the bits of
		// 25.0f.
		answer = word(reply, 3) | (len > 7 ? word(reply, 5) << 16 : 0);
		return 0;
	}

	private static int word(byte[] data, int at) {
		// Big-endian, masked so negative bytes do not spread their sign.
		return ((data[at] & 0xFF) << 8) | (data[at + 1] & 0xFF);
	}

	// CRC-16/Modbus; over a whole frame with its CRC it gives 0
	private static int crc16(byte[] data, int length) {
		// Starts at 0xFFFF and shifts out the low bit first with the reflected polynomial 0xA001.
		int crc = 0xFFFF;
		for (int i = 0; i < length; i++) {
			crc ^= data[i] & 0xFF;
			for (int bit = 0; bit < 8; bit++) crc = (crc & 1) != 0 ? (crc >> 1) ^ 0xA001 : crc >> 1;
		}
		return crc;
	}
}

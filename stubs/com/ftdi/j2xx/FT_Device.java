/*
 * Stand-in for FTDI's D2XX FT_Device (see D2xxManager): the UART of one FT232R adapter, with one
 * Modbus RTU pressure sensor on its RS-485 line that answers what it is sent. Only the members that
 * US408Sensor calls, and the sensor's state, which a test may set. Not FTDI's code.
 */
package com.ftdi.j2xx;

import java.util.Arrays;

public class FT_Device {

    private static final int[] BAUDS = {1200, 2400, 4800, 9600, 14400, 19200, 28800};
    /** Pascals to Па, кПа, МПа, bar, psi, ат, мм.Hg: the sensor's unit codes 0..6. */
    private static final double[] PA_TO_UNIT = {1, 1e-3, 1e-6, 1e-5, 1.450377e-4, 1.019716e-5, 7.500617e-3};
    private static final int PASSWORD = 0x2131;

    /**
     * The sensor's holding registers, -1 where it has none. Register 2 holds its address (bits
     * 0-7), baud index (bits 10-12) and parity (bits 14-15), the units are register 7 (range unit
     * in the high nibble), the shift zero a float in registers 13 (low word) and 14.
     */
    public static int[] holding = new int[256];
    /** The pressure on the sensor in pascals, and the noise added to it, + and - in turn. */
    public static double pressurePa;
    public static double noisePa;
    /** Noise on the line: every reply arrives with one bit flipped. */
    public static boolean lineNoise;

    private static int noiseSign = 1;
    private static boolean passwordWritten;

    static {
        reset();
    }

    /** Address 1, 9600 baud, no parity, serial number 408017, range 0..100 кПа, 25 кПа applied. */
    public static void reset() {
        Arrays.fill(holding, -1);
        Arrays.fill(holding, 0, 16, 0);
        holding[0xF8] = 0;
        holding[0xFB] = 0;
        holding[0] = 408017 & 0xFFFF;
        holding[1] = 408017 >> 16;
        holding[2] = 1 | (3 << 10);
        holding[4] = 0x0800;    // 0 in packed BCD, order 8
        holding[6] = 0x0A01;    // 1 with order 10: 100
        holding[7] = 0x11;
        holding[8] = 0x10;      // 50 Hz filter
        holding[0x0A] = 4;
        holding[0x0B] = 1;
        pressurePa = 25000;
        noisePa = 0;
        lineNoise = false;
        passwordWritten = false;
    }

    private int baudRate;
    private byte parity;
    private byte[] rx = new byte[0];

    public boolean isOpen() {
        return true;
    }

    public synchronized boolean setBaudRate(int baudRate) {
        this.baudRate = baudRate;
        return true;
    }

    public synchronized boolean setDataCharacteristics(byte dataBits, byte stopBits, byte parity) {
        this.parity = parity;
        return true;
    }

    public synchronized boolean purge(byte flags) {
        if ((flags & D2xxManager.FT_PURGE_RX) != 0) rx = new byte[0];
        return true;
    }

    public synchronized boolean resetDevice() {
        rx = new byte[0];
        return true;
    }

    /** Sends the bytes down the line, taking the time that they take at the set baud rate. */
    public synchronized int write(byte[] data, int length) {
        try {
            Thread.sleep(1 + length * 11000L / Math.max(baudRate, 1));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        byte[] reply = answer(Arrays.copyOf(data, length));
        if (reply != null) {
            if (lineNoise) reply[reply.length / 2] ^= 0x10;
            int old = rx.length;
            rx = Arrays.copyOf(rx, old + reply.length);
            System.arraycopy(reply, 0, rx, old, reply.length);
            notifyAll();
        }
        return length;
    }

    /** Waits up to wait ms for length bytes and gives what has come. */
    public synchronized int read(byte[] data, int length, long wait) {
        long end = System.currentTimeMillis() + wait;
        long left;
        while (rx.length < length && (left = end - System.currentTimeMillis()) > 0) {
            try {
                wait(left);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        int n = Math.min(length, rx.length);
        System.arraycopy(rx, 0, data, 0, n);
        rx = Arrays.copyOfRange(rx, n, rx.length);
        return n;
    }

    /**
     * The sensor: it hears only a frame at its own baud rate and parity, to its own address, with
     * a good CRC, and answers it (null: silence). Function 3 reads holding registers, 4 the
     * pressure at input registers 2-3, 6 writes a holding register and echoes the frame.
     */
    private byte[] answer(byte[] frame) {
        int uart = holding[2];
        if (frame.length < 8 || baudRate != BAUDS[(uart >> 10) & 7] || parity != ((uart >> 14) & 3)
                || (frame[0] & 0xFF) != (uart & 0xFF) || crc(frame, frame.length) != 0) return null;
        int function = frame[1], register = word(frame, 2), value = word(frame, 4);
        boolean unlocked = passwordWritten;
        passwordWritten = false;
        if (function == 6) {
            if (register >= holding.length || holding[register] < 0 || (register == 8 && !unlocked)) {
                return exception(frame, 2);
            }
            int address = value & 0xFF;
            if (register == 2 && (address < 1 || address > 247 || ((value >> 10) & 7) >= BAUDS.length
                    || (value >> 14) > 2)) return exception(frame, 3);
            holding[register] = value;
            passwordWritten = register == 0xFB && value == PASSWORD;
            return frame;
        }
        if (function != 3 && function != 4) return exception(frame, 1);
        int[] map = holding;
        if (function == 4) {
            int bits = Float.floatToIntBits(pressure());
            map = new int[] {-1, -1, bits & 0xFFFF, bits >>> 16};
        }
        byte[] reply = new byte[5 + 2 * value];
        reply[0] = frame[0];
        reply[1] = frame[1];
        reply[2] = (byte) (2 * value);
        for (int i = 0; i < value; i++) {
            int r = register + i;
            if (r >= map.length || map[r] < 0) return exception(frame, 2);
            reply[3 + 2 * i] = (byte) (map[r] >> 8);
            reply[4 + 2 * i] = (byte) map[r];
        }
        return withCrc(reply);
    }

    /** The reading in the sensor's unit: the pressure in range units plus the shift zero. */
    private static float pressure() {
        int range = (holding[7] >> 4) & 0x0F, unit = holding[7] & 0x0F;
        float shift = Float.intBitsToFloat(holding[0x0D] | (holding[0x0E] << 16));
        noiseSign = -noiseSign;
        double inRange = (pressurePa + noiseSign * noisePa) * PA_TO_UNIT[range] + shift;
        return (float) (inRange / PA_TO_UNIT[range] * PA_TO_UNIT[unit]);
    }

    private static byte[] exception(byte[] frame, int code) {
        return withCrc(new byte[] {frame[0], (byte) (frame[1] | 0x80), (byte) code, 0, 0});
    }

    private static byte[] withCrc(byte[] reply) {
        int crc = crc(reply, reply.length - 2);
        reply[reply.length - 2] = (byte) crc;
        reply[reply.length - 1] = (byte) (crc >> 8);
        return reply;
    }

    private static int word(byte[] frame, int at) {
        return ((frame[at] & 0xFF) << 8) | (frame[at + 1] & 0xFF);
    }

    /** CRC-16/Modbus; over a whole frame with its CRC it gives 0. */
    private static int crc(byte[] data, int length) {
        int crc = 0xFFFF;
        for (int i = 0; i < length; i++) {
            crc ^= data[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++) crc = (crc & 1) != 0 ? (crc >> 1) ^ 0xA001 : crc >> 1;
        }
        return crc;
    }
}

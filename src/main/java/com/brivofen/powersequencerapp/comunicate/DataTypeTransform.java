package com.brivofen.powersequencerapp.comunicate;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;

/**
 * Conversions between the device's little-endian fields and Java values, and the hex texts that
 * name a remote device.
 */
public class DataTypeTransform {

	/** "108020220C4E" gives 10 80 20 22 0C 4E. */
	public byte[] StringToHex(String str) {
		byte[] data = new byte[str.length() / 2];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) Integer.parseInt(str.substring(2 * i, 2 * i + 2), 16);
		}
		return data;
	}

	/** The first n characters read as a hex number, or -1 where they are not hex. */
	public int StringToHex16(String str, int n) {
		try {
			return Integer.parseInt(str.substring(0, Math.min(n, str.length())), 16);
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/** A remote device's name: its 2-digit hex product code, then the 12 hex digits of its device id. */
	public boolean IsVilableName(String name) {
		return name.matches("[0-9a-fA-F]{14}");
	}

	/** The text of the bytes up to len or the first 0. */
	public String ByteArraytoString(byte[] data, int len) {
		int n = 0;
		while (n < len && n < data.length && data[n] != 0) {
			n++;
		}
		return new String(data, 0, n, Charset.forName("GB18030"));
	}

	public short ByteArrayToShort(byte[] data) {
		return wrap(data, 0).getShort();
	}

	public byte[] ShortToByteArray(short value) {
		return wrap(new byte[2], 0).putShort(value).array();
	}

	public static float getFloat(byte[] data) {
		return ByteArrayToFloat(data, 0);
	}

	public static float ByteArrayToFloat(byte[] data, int index) {
		return wrap(data, index).getFloat();
	}

	public static byte[] FloatToByteArray(float value) {
		return wrap(new byte[4], 0).putFloat(value).array();
	}

	public static double ByteArrayToDouble(byte[] data) {
		return wrap(data, 0).getDouble();
	}

	public static byte[] DoubleToByteArray(double value) {
		return wrap(new byte[8], 0).putDouble(value).array();
	}

	private static ByteBuffer wrap(byte[] data, int index) {
		return ByteBuffer.wrap(data, index, data.length - index).order(ByteOrder.LITTLE_ENDIAN);
	}
}

package com.obleria.droidlfv2.utils.codec;

/**
 * Base64 with the standard alphabet and '=' padding, on one line. Plain Java, so it also runs
 * outside Android.
 */
public class Base64 {

	private static final byte[] ALPHABET =
			"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".getBytes();

	private static final int[] VALUES = new int[128];

	static {
		for (int i = 0; i < VALUES.length; i++) {
			VALUES[i] = -1;
		}
		for (int i = 0; i < ALPHABET.length; i++) {
			VALUES[ALPHABET[i]] = i;
		}
	}

	public static byte[] encode(byte[] data) {
		byte[] out = new byte[(data.length + 2) / 3 * 4];
		int o = 0;
		for (int i = 0; i < data.length; i += 3) {
			int b0 = data[i] & 0xff;
			int b1 = i + 1 < data.length ? data[i + 1] & 0xff : 0;
			int b2 = i + 2 < data.length ? data[i + 2] & 0xff : 0;
			out[o++] = ALPHABET[b0 >> 2];
			out[o++] = ALPHABET[((b0 & 0x03) << 4) | (b1 >> 4)];
			out[o++] = i + 1 < data.length ? ALPHABET[((b1 & 0x0f) << 2) | (b2 >> 6)] : (byte) '=';
			out[o++] = i + 2 < data.length ? ALPHABET[b2 & 0x3f] : (byte) '=';
		}
		return out;
	}

	/**
	 * Stops at the first '='; characters outside the alphabet, such as line breaks, are skipped.
	 * Missing padding is accepted.
	 */
	public static byte[] decode(byte[] data) {
		byte[] out = new byte[data.length * 3 / 4];
		int o = 0;
		int bits = 0;
		int count = 0;
		for (int i = 0; i < data.length; i++) {
			int c = data[i] & 0xff;
			if (c == '=') break;
			if (c >= VALUES.length || VALUES[c] < 0) continue;
			bits = (bits << 6) | VALUES[c];
			count += 6;
			if (count >= 8) {
				count -= 8;
				out[o++] = (byte) (bits >> count);
				bits &= (1 << count) - 1;
			}
		}
		byte[] result = new byte[o];
		System.arraycopy(out, 0, result, 0, o);
		return result;
	}
}

/*
 * Converts between numbers and big-endian byte arrays, and between strings and modified UTF-8, in
 * which the NUL char takes two bytes and every char takes at most three. toUtfBytes sizes its
 * buffer with utfByteLength, writes a two-byte length prefix with writeShort, then fills the body
 * with encodeUtf; decodeUtf reverses the body.
 */
package com.solmetro.gd.utils;

import java.io.UTFDataFormatException;

public class ByteArrayCodec {

	public static int readInt(byte[] b) {
		// Masking with 0xff stops negative bytes from sign-extending; e.g. {0,0,1,0xFF} reads as
		// 256+255 = 511.
		return (b[0] & 0xff) << 24 | (b[1] & 0xff) << 16 | (b[2] & 0xff) << 8 | (b[3] & 0xff);
	}

	public static long readLong(byte[] b) {
		return (b[0] & 0xffl) << 56 | (b[1] & 0xffl) << 48 | (b[2] & 0xffl) << 40 | (b[3] & 0xffl) << 32 | (b[4] & 0xffl) << 24
				| (b[5] & 0xffl) << 16 | (b[6] & 0xffl) << 8 | (b[7] & 0xffl);
	}

	public static short readShort(byte[] b) {
		return (short) ((b[0] & 0xff) << 8 | (b[1] & 0xff));
	}

	public static long utfByteLength(String s, boolean requireStandard) throws UTFDataFormatException {
		int length = s.length();
		long result = 0;
		for (int i = 0; i < length; ++i) {
			int ch = s.charAt(i);
			result += ((ch == 0 || ch > 0x7f) ? (ch <= 0x7ff ? 2 : 3) : 1);
			// The total is checked after each char, so it throws as soon as it passes 65535, the
			// most a two-byte length prefix can hold.
			if (requireStandard && result > 65535) {
				throw new UTFDataFormatException("String more than 65535 UTF bytes long");
			}
		}
		return result;
	}

	/**
	 * Reads utfSize bytes starting at offset; utfBuffer needs at least utfSize chars, since each
	 * input byte yields at most one char.
	 */
	public static String decodeUtf(byte[] bytes, char[] utfBuffer, int offset, int utfSize) throws UTFDataFormatException {
		int utfIndex = 0;
		int strIndex = 0;
		while (utfIndex < utfSize) {
			// A negative byte becomes a char at or above 0xFF80, so ch < 0x80 holds only for ASCII
			// and the masks below test just the low bits.
			utfBuffer[strIndex] = (char) bytes[offset + utfIndex++];
			int ch = utfBuffer[strIndex];
			if (ch < 0x80) {
				strIndex++;
			} else if ((ch & 0xe0) == 0xc0) {
				if (utfIndex >= utfSize) {
					throw new UTFDataFormatException("bad second byte at " + utfIndex);
				}
				int b = bytes[offset + utfIndex++];
				if ((b & 0xC0) != 0x80) {
					throw new UTFDataFormatException("bad second byte at " + (utfIndex - 1));
				}
				// E.g. bytes 0xC3 0xA9 give (0x03 << 6) | 0x29 = 0xE9.
				utfBuffer[strIndex++] = (char) ((ch & 0x1F) << 6 | (b & 0x3F));
			} else if ((ch & 0xf0) == 0xe0) {
				if (utfIndex + 1 >= utfSize) {
					throw new UTFDataFormatException("bad third byte at " + (utfIndex + 1));
				}
				int b = bytes[offset + utfIndex++];
				int c = bytes[offset + utfIndex++];
				if ((b & 0xC0) != 0x80 || (c & 0xC0) != 0x80) {
					throw new UTFDataFormatException("bad second or third byte at " + (utfIndex - 2));
				}
				utfBuffer[strIndex++] = (char) ((ch & 0x0F) << 12 | (b & 0x3F) << 6 | (c & 0x3F));
			} else {
				// A continuation byte (10xxxxxx) in lead position and any lead of the form
				// 1111xxxx land here.
				throw new UTFDataFormatException("bad byte at " + (utfIndex - 1));
			}
		}
		return new String(utfBuffer, 0, strIndex);
	}

	/**
	 * utfBytes needs room for utfByteLength(str) bytes from offset; nothing here checks bounds.
	 */
	public static void encodeUtf(byte[] utfBytes, int offset, String str) {
		int stringLength = str.length();
		for (int i = 0; i < stringLength; ++i) {
			int ch = str.charAt(i);
			// NUL goes to the two-byte branch as C0 80, so the output never holds a zero byte.
			if (ch != 0 && ch <= 127) {
				utfBytes[offset++] = (byte) ch;
			} else if (ch <= 2047) {
				utfBytes[offset++] = (byte) (0xc0 | (0x1f & (ch >> 6)));
				utfBytes[offset++] = (byte) (0x80 | (0x3f & ch));
			} else {
				utfBytes[offset++] = (byte) (0xe0 | (0x0f & (ch >> 12)));
				utfBytes[offset++] = (byte) (0x80 | (0x3f & (ch >> 6)));
				utfBytes[offset++] = (byte) (0x80 | (0x3f & ch));
			}
		}
	}

	/**
	 * This encodes as UTF and also prepends a short length.
	 */
	public static byte[] toUtfBytes(String s) throws UTFDataFormatException {
		// With requireStandard true, longer strings throw first, so the int cast and the short
		// prefix cannot overflow.
		int utfCount = (int) utfByteLength(s, true); // check std compliant
		byte[] utfBytes = new byte[utfCount + 2];
		writeShort(utfCount, utfBytes); // put the length as first 2 bytes
		encodeUtf(utfBytes, 2, s);
		return utfBytes;
	}

	public static void writeInt(int v, byte[] b) {
		b[0] = (byte) ((v >> 24) & 0xff);
		b[1] = (byte) ((v >> 16) & 0xff);
		b[2] = (byte) ((v >> 8) & 0xff);
		b[3] = (byte) (v & 0xff);
	}

	public static void writeLong(long v, byte[] b) {
		b[0] = (byte) ((v >> 56) & 0xffl);
		b[1] = (byte) ((v >> 48) & 0xffl);
		b[2] = (byte) ((v >> 40) & 0xffl);
		b[3] = (byte) ((v >> 32) & 0xffl);
		b[4] = (byte) ((v >> 24) & 0xffl);
		b[5] = (byte) ((v >> 16) & 0xffl);
		b[6] = (byte) ((v >> 8) & 0xffl);
		b[7] = (byte) (v & 0xffl);
	}

	public static void writeShort(int v, byte[] b) {
		// Only the low 16 bits of v are kept, high byte first.
		b[0] = (byte) ((v >> 8) & 0xff);
		b[1] = (byte) (v & 0xff);
	}
}

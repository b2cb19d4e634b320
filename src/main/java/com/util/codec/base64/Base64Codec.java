/*
 * Converts bytes to standard Base64 characters (A–Z, a–z, 0–9, '+', '/') with '=' padding and
 * back, using the alphabet array for encoding and the reverse decodeTable, both filled once by the
 * static block. decode accepts only input whose length is a multiple of 4 and throws
 * IllegalArgumentException on any character outside the alphabet.
 */
package com.util.codec.base64;

/**
 * このクラスはBase64のエンコード/デコード用のユーティリティクラスです。
 */
public class Base64Codec {
	// エンコード/デコード用テーブル
	private static char[] alphabet = new char[64];
	/**
	 * Maps each ASCII code (0–127) to its 6-bit value, or -1 for characters outside the alphabet,
	 * '=' included.
	 */
	private static byte decodeTable[];

	// テーブルの初期化
	static {
		int i = 0;
		for (char c = 'A'; c <= 'Z'; c++)
			alphabet[i++] = c;
		for (char c = 'a'; c <= 'z'; c++)
			alphabet[i++] = c;
		for (char c = '0'; c <= '9'; c++)
			alphabet[i++] = c;

		alphabet[i++] = '+';
		alphabet[i++] = '/';

		decodeTable = new byte[128];
		for (i = 0; i < decodeTable.length; i++)
			decodeTable[i] = (byte) -1;
		for (i = 0; i < 64; i++)
			decodeTable[alphabet[i]] = (byte) i;
	}

	/**
	 * 入力された文字列をそのまま返す。
	 * @param arg 任意の文字列
	 * @return 入力された文字列
	 */
	public static String identity(String arg) {
		return arg;
	}

    /**
     * エンコードします。
     * @param in エンコードするバイト配列。編集しないでください。
     * @return 文字配列
     */
    public static char[] encode(byte[] in) {
        return encode(in, in.length);
    }

    /**
     * エンコードします。
     * @param in エンコードするバイト配列。編集しないでください。
     * @param iLen in の中のエンコードするバイト数。
     * @return 文字配列
     */
    public static char[] encode(byte[] in, int iLen) {
        // For the two bytes 0x4D 0x61: oDataLen = (8+2)/3 = 3 and oLen = 4/3*4 = 4, giving "TWE=",
        // because the fourth slot, at index 3, is not below 3 and becomes '='.
        int oDataLen = (iLen*4+2)/3;       // output length without padding
        int oLen = ((iLen+2)/3)*4;         // output length including padding
        char[] out = new char[oLen];
        int ip = 0;
        int op = 0;
        while (ip < iLen) {
            int k;
            int i0 = in[ip++] & 0xff;
            // Bytes past iLen are read as 0, so the last group still yields four output slots.
            int i1 = ip < iLen ? in[ip++] & 0xff : 0;
            int i2 = ip < iLen ? in[ip++] & 0xff : 0;
            int o0 = i0 >>> 2;
            int o1 = ((i0 & 3) << 4) | (i1 >>> 4);
            int o2 = ((i1 & 0xf) << 2) | (i2 >>> 6);
            int o3 = i2 & 0x3f;
            out[op++] = alphabet[o0];
            out[op++] = alphabet[o1];
            k = op < oDataLen ? alphabet[o2] : '=';
            out[op++] = (char) k;
            k = op < oDataLen ? alphabet[o3]:'=';
            out[op++] = (char) k;
        }

        return out;
    }

    
    /**
     * デコードします。
     * @param in エンコードされた文字列
     * @return デコードされた文字列
     */
    public static String decodeToString(String in) {
        // Uses the platform default charset to turn the bytes into text.
        return new String(decode(in));
    }

    /**
     * デコードします。
     * @param in エンコードされた文字列
     * @return デコードされたバイト配列
     */
    public static byte[] decode(String in) {
        return decode(in.toCharArray());
    }

    /**
     * デコードします。
     * @param cs エンコードされた文字配列。編集しないでください。
     * @return デコードされたバイト配列
     */
    public static byte[] decode(char[] cs) {
    	int length = cs.length;

        if ((length % 4) != 0) {
        	 throw new IllegalArgumentException("Length of Base64 encoded input string is not a multiple of 4.");
        }
        // Removes every trailing '='; a group left with one data character then reads the padding
        // as data and fails the table check.
        while ((length > 0) && (cs[length-1] == '=')) {
        	length--;
        }
        // Each 4 characters give 3 bytes; for "TWE=" the 3 remaining characters give 9/4 = 2
        // bytes.
        int oLen = (length * 3) / 4;
        byte[] out = new byte[oLen];
        int ip = 0;
        int op = 0;
        while (ip < length) {
            char i0 = cs[ip++];
            char i1 = cs[ip++];
            // Missing third and fourth characters are read as 'A' (value 0), and the op < oLen
            // checks below keep their bytes out of the result.
            char i2 = ip < length ? cs[ip++] : 'A';
            char i3 = ip < length ? cs[ip++] : 'A';
            // Checked before indexing, since decodeTable has only 128 entries.
            if (i0 > 127 || i1 > 127 || i2 > 127 || i3 > 127) {
                throw new IllegalArgumentException(
                    "Illegal character in Base64 encoded data.");
            }
            int b0 = decodeTable[i0];
            int b1 = decodeTable[i1];
            int b2 = decodeTable[i2];
            int b3 = decodeTable[i3];
            if (b0 < 0 || b1 < 0 || b2 < 0 || b3 < 0) {
                throw new IllegalArgumentException(
                    	"Illegal character in Base64 encoded data.");
            }
            int o0 = ( b0 <<2) | (b1>>>4);
            int o1 = ((b1 & 0xf)<<4) | (b2>>>2);
            int o2 = ((b2 & 3)<<6) | b3;
            out[op++] = (byte)o0;
            if (op<oLen) {
                out[op++] = (byte)o1;
            }
            if (op<oLen) {
                out[op++] = (byte)o2;
            }
        }
        return out;
    }
}

package com.renririx.util;

/**
 * Conversions between bytes, integers and hexadecimal text.
 */
public final class ByteUtils
{
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    private ByteUtils()
    {
    }

    /**
     * The unsigned integer held in the bytes (at most four), least significant byte first when
     * littleEndian is true, most significant first otherwise.
     */
    public static int bytesToInt(byte[] bytes, boolean littleEndian)
    {
        int result = 0;
        int n = Math.min(bytes.length, 4);
        for (int i = 0; i < n; i++)
        {
            int b = bytes[littleEndian ? n - 1 - i : i] & 0xFF;
            result = (result << 8) | b;
        }
        return result;
    }

    /** The bytes as upper-case hexadecimal, two digits each, e.g. "D3A8A8". */
    public static String bytesToHex(byte[] bytes)
    {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes)
            sb.append(HEX[(b >> 4) & 0xF]).append(HEX[b & 0xF]);
        return sb.toString();
    }

    /** The byte as two upper-case hexadecimal digits, e.g. "5A". */
    public static String byteToHex(byte b)
    {
        return new String(new char[] { HEX[(b >> 4) & 0xF], HEX[b & 0xF] });
    }
}

/*
 * Masks a byte array by XOR-ing each byte with a byte from a fixed six-byte key and can decode the
 * result into a String. Any failure is swallowed and yields an empty array.
 */
package cn.jiguang.ads.core;

public class ByteXorUtil {

    public static byte[] xorBytes(byte[] sourceBytes) {
        try {
            byte[] secretKey = new byte[6];
            // placeholder key bytes
            secretKey[0] = 0;
            secretKey[1] = 0;
            secretKey[2] = 0;
            secretKey[3] = 0;
            secretKey[4] = 0;
            secretKey[5] = 0;
            byte[] targetBytes = new byte[sourceBytes.length];

            for (int i = 0; i < sourceBytes.length; i++) {
                // The key index is shifted by the input length, so the same byte position maps to
                // different key bytes for inputs of different lengths. For a 4-byte input, i=0
                // uses index 4 and i=2 uses index 0.
                targetBytes[i] = (byte) (sourceBytes[i] ^ secretKey[(i + sourceBytes.length) % secretKey.length]);
            }
            return targetBytes;
        } catch (Throwable ignore) {
        }
        // Reached only when the loop throws. For example, a null input fails on sourceBytes.length
        // and comes back as an empty array.
        return new byte[0];
    }

    public static String xorToString(byte[] sourceBytes) {
        // Decodes with the platform default charset, so non-ASCII results depend on the device
        // setting.
        return new String(xorBytes(sourceBytes));
    }
}

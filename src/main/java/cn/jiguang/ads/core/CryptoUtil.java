/*
 * Collects the hashing, encoding and AES helpers the SDK uses. There are two AES/CBC/PKCS5Padding
 * paths, and they differ in how they turn strings into key and IV bytes. The rest covers SHA-1 and
 * MD5 hex digests in upper or lower case, gzip compression, and a timestamped signature hashed
 * from time, a salt and a key. Most helpers catch every Throwable and return null, "" or the input
 * instead of throwing, so callers must check results. The Base64 calls use Android's Base64 with
 * NO_WRAP, so encoded output has no line breaks.
 */
package cn.jiguang.ads.core;

import android.content.Context;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * description: 加解密工具类
 */

public class CryptoUtil {

    /**
     * Computed once when the class loads, then mixed into every buildSignature hash.
     */
    public static final String salt = ByteXorUtil.xorToString("YOUR_SALT".getBytes(StandardCharsets.UTF_8));

    /**
     * Holds the class lock, so concurrent encrypt and decrypt calls run one at a time. The key
     * string's bytes are used as given, so they must come to 16, 24 or 32 bytes, and the IV must
     * come to 16 bytes, or Cipher.init throws. A null key returns null before any work; a null iv
     * throws at getBytes.
     */
    public static synchronized byte[] aesCipher(byte[] data, String key, String iv, boolean encrypt) throws Exception {
        if (key == null) {
            return null;
        }
        byte[] keyBig = buildKeyBytes(key, "UTF-8");
        SecretKeySpec skeySpec = new SecretKeySpec(keyBig, "AES");
        IvParameterSpec ivParameterSpec = createIv(iv.getBytes("UTF-8"));

        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, skeySpec, ivParameterSpec);

        return cipher.doFinal(data);
    }

    public static byte[] aesDecryptBytes(String base64, String key, String iv) throws Exception {
        // Malformed Base64 makes decode throw IllegalArgumentException, which propagates to the
        // caller.
        byte[] data = Base64.decode(base64, Base64.NO_WRAP);
        return aesCipher(data, key, iv, false);
    }

    public static String aesEncryptBase64(byte[] data, String key, String iv) throws Exception {
        return Base64.encodeToString(aesCipher(data, key, iv, true), Base64.NO_WRAP);
    }

    public static String aesEncryptString(String data, String key) {
        try {
            // The key doubles as the IV. Only a key of exactly 16 one-byte characters passes both
            // the AES key-length rule and the 16-byte IV rule. Any failure returns "".
            return aesEncryptBase64(data.getBytes(StandardCharsets.UTF_8), key, key);
        } catch (Throwable e) {
            return "";
        }
    }

    public static String aesDecryptString(String data, String key) {
        try {
            byte[] b = aesDecryptBytes(data, key, key);
            // Decodes with the platform default charset, which is UTF-8 on Android, matching the
            // UTF-8 encoding used in aesEncryptString.
            return new String(b);
        } catch (Throwable e) {
            return "";
        }
    }

    public static <T> T newInstanceReflect(Class<T> cls, Object[] initargs, Class<?>[] initType) throws Exception {
        // getConstructor finds only public constructors whose parameter types match initType
        // exactly.
        Constructor<T> declaredConstructor = cls.getConstructor(initType);
        return declaredConstructor.newInstance(initargs);
    }

    public static IvParameterSpec createIv(byte[] data) {
        try {
            return newInstanceReflect(IvParameterSpec.class, new Object[]{data}, new Class[]{byte[].class});
        } catch (Throwable th) {
            return null;
        }
    }

    public static byte[] buildKeyBytes(String data, String charset) throws UnsupportedEncodingException {
        // The array is sized by character count, not byte count, so each character must encode to
        // exactly one byte in the given charset. For such input the result equals
        // data.getBytes(charset). A wider character makes the second copy run past the array end
        // and throw.
        byte[] keyBytes = new byte[data.length()];
        byte[] firstHalf = data.substring(0, data.length() / 2).getBytes(charset);
        byte[] secondHalf = data.substring(data.length() / 2).getBytes(charset);
        System.arraycopy(firstHalf, 0, keyBytes, 0, firstHalf.length);
        System.arraycopy(secondHalf, 0, keyBytes, firstHalf.length, secondHalf.length);
        return keyBytes;
    }

    public static String sha1Hex(byte[] data) {
        try {
            MessageDigest instance = MessageDigest.getInstance("SHA1");
            byte[] digest = instance.digest(data);
            StringBuilder stringBuilder = new StringBuilder();
            for (byte b : digest) {
                // Masking with 255 turns the signed byte into 0..255, and the leading zero keeps
                // every byte at two lowercase hex digits (0x0a becomes "0a"). The result is 40
                // characters in all.
                int i = b & 255;
                if (i < 16) {
                    stringBuilder.append("0");
                }
                stringBuilder.append(Integer.toHexString(i));
            }
            return stringBuilder.toString();
        } catch (Throwable e) {
            return "";
        }
    }


    public static String sha1HexOfString(String data) {
        try {
            return sha1Hex(data.getBytes(StandardCharsets.UTF_8));
        } catch (Throwable th) {
            // On failure the input itself comes back, unhashed.
            return data;
        }
    }

    /**
     * Returns null for null or empty input. Otherwise it hashes the bytes from the default
     * charset.
     */
    public static String md5Text(String verityString) {
        String str = null;
        if (verityString != null) {
            if (!"".equals(verityString)) {
                str = md5Hex(verityString.getBytes());
            }
        }
        return str;
    }

    public static String md5Hex(byte[] data) {
        String str = null;
        if (data != null) {
            try {
                MessageDigest instance = MessageDigest.getInstance("MD5");
                instance.update(data);
                // toHex yields uppercase digits, unlike the lowercase output of sha1Hex and
                // md5OfChars, so the MD5 helpers do not produce equal strings for the same bytes.
                str = toHex(instance.digest());
            } catch (Throwable e) {

            }
        }
        return str;
    }

    public static String toHex(byte[] data) {
        if (data == null) {
            return "";
        }
        StringBuffer stringBuffer = new StringBuffer(data.length * 2);
        for (byte b : data) {
            appendHexByte(stringBuffer, b);
        }
        return stringBuffer.toString();
    }

    public static void appendHexByte(StringBuffer stringBuffer, byte b) {
        // The mask after the shift keeps negative bytes inside 0..15. For -1 (0xFF) both nibbles
        // are 15, giving "FF".
        stringBuffer.append("0123456789ABCDEF".charAt((b >> 4) & 15)).append("0123456789ABCDEF".charAt(b & 15));
    }

    public static String buildCode(long value) {
        long code;
        // The last decimal digit picks a multiplier and a modulus. For value 12 the digit is 2, so
        // code = 12*23 + 12%15 = 276 + 12 = 288, and the result is the MD5 of "JCKP288". A last
        // digit of 0 uses the default branch. Negative values give a non-positive remainder in
        // Java, so they fall to the default branch too.
        switch ((int) (value % 10)) {
            case 1:
                code = value * 5 + value % 88;
                break;
            case 2:
                code = value * 23 + value % 15;
                break;
            case 3:
                code = value * 3 + value % 73;
                break;
            case 4:
                code = value * 13 + value % 96;
                break;
            case 5:
                code = value * 17 + value % 49;
                break;
            case 6:
                code = value * 7 + value % 68;
                break;
            case 7:
                code = value * 31 + value % 39;
                break;
            case 8:
                code = value * 29 + value % 41;
                break;
            case 9:
                code = value * 37 + value % 91;
                break;
            default:
                code = value * 8 + value % 74;
                break;
        }
        return md5OfChars("JCKP" + code);
    }

    public static String md5OfChars(String str) {
        try {
            MessageDigest instance = MessageDigest.getInstance("MD5");
            // Each char is cast to a byte, which keeps only its low 8 bits. For the ASCII text
            // that buildCode passes, this matches a plain byte encoding.
            byte[] bytes = new byte[str.toCharArray().length];
            for (int i = 0; i < str.toCharArray().length; i++) {
                bytes[i] = (byte) str.toCharArray()[i];
            }
            byte[] digest = instance.digest(bytes);
            StringBuffer stringBuffer = new StringBuffer();
            for (byte b : digest) {
                int value = b & 255;
                if (value < 16) {
                    stringBuffer.append("0");
                }
                stringBuffer.append(Integer.toHexString(value));
            }
            return stringBuffer.toString();
        } catch (Exception e) {
            return "";
        }
    }

    public static int randomInt() {
        // The 16777215 mask keeps the low 24 bits, bounding the result to 0..16777215 even when
        // Math.abs returns a negative value for Integer.MIN_VALUE.
        return Math.abs(new SecureRandom().nextInt()) & 16777215;
    }

    public static String buildSignature(Context context, String key, String data, long nowMils) {
        // Only time, salt and key are hashed; data is appended after the hash as it is. For
        // example, time 1000 and data "x" give the Base64 of "1000:<40 hex chars>:x". URL_SAFE
        // swaps + and / for - and _, so the token can sit in a URL.
        String sha1 = sha1HexOfString(nowMils + salt + key);
        StringBuilder builder = new StringBuilder();
        builder.append(nowMils);
        builder.append(":");
        builder.append(sha1);
        builder.append(":");
        builder.append(data);
        return Base64.encodeToString(builder.toString().getBytes(), Base64.URL_SAFE | Base64.NO_WRAP);
    }

    public static String shortMd5(String data) {
        return shortMd5Bytes(data.getBytes(StandardCharsets.UTF_8));
    }

    public static String shortMd5Bytes(byte[] data) {
        try {
            MessageDigest instance = MessageDigest.getInstance("MD5");
            instance.update(data);
            byte[] digest = instance.digest();
            StringBuilder stringBuilder = new StringBuilder();
            for (byte b : digest) {
                int i = b & 255;
                if (i < 16) {
                    stringBuilder.append(0);
                }
                stringBuilder.append(Integer.toString(i, 16));
            }
            // The 32 hex digits are cut to the middle 16 (positions 8 to 23), which are bytes 4 to
            // 11 of the digest.
            return stringBuilder.substring(8, 24);
        } catch (Throwable th) {
            return null;
        }
    }

    public static byte[] gzip(byte[] data) {
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            GZIPOutputStream gzipStream = new GZIPOutputStream(byteArrayOutputStream);
            gzipStream.write(data);
            // close must come before toByteArray, because it finishes the deflater and writes the
            // gzip trailer; the output is incomplete without it.
            gzipStream.close();
            return byteArrayOutputStream.toByteArray();
        } catch (Throwable th) {
            return null;
        }
    }

    /**
     * Unlike buildKeyBytes, this pads the key. Keys over 32 bytes give null, and 16 or 32 bytes
     * are used as they are. Any other length is zero-padded to 32, so a 24-byte key becomes a
     * 256-bit key rather than a 192-bit one.
     */
    public static SecretKeySpec aesKeySpec(String key) {
        byte[] keyB = key.getBytes(StandardCharsets.UTF_8);
        if (keyB.length > 32) {
            return null;
        }
        SecretKeySpec keySpec;
        if (keyB.length == 32 || keyB.length == 16) {
            keySpec = new SecretKeySpec(keyB, "AES");
        } else {
            byte[] b32 = new byte[32];
            System.arraycopy(keyB, 0, b32, 0, keyB.length);
            keySpec = new SecretKeySpec(b32, "AES");
        }
        return keySpec;
    }

    public static IvParameterSpec aesIvSpec(String iv) {
        byte[] ivB = iv.getBytes(StandardCharsets.UTF_8);
        // Same rule as the key: over 16 bytes gives null, and shorter IVs are zero-padded to 16.
        if (ivB.length > 16) return null;
        IvParameterSpec ivSpec;
        if (ivB.length == 16) {
            ivSpec = new IvParameterSpec(ivB);
        } else {
            byte[] ivBytes = new byte[16];
            System.arraycopy(ivB, 0, ivBytes, 0, ivB.length);
            ivSpec = new IvParameterSpec(ivBytes);
        }
        return ivSpec;
    }

    public static byte[] aesEncrypt(byte[] clear, String key, String iv) {
        try {
            // An oversized key makes aesKeySpec return null, init then rejects it, and the catch
            // turns that into a null result.
            javax.crypto.spec.SecretKeySpec secKey = aesKeySpec(key);
            IvParameterSpec ivSpec = aesIvSpec(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, secKey, ivSpec);
            return cipher.doFinal(clear);
        } catch (Throwable th) {
            return null;
        }
    }
}

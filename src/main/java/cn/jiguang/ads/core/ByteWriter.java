/*
 * Serializes bytes, shorts, longs, raw byte ranges and length-prefixed UTF-8 strings into a
 * growable array in big-endian order, moving the shared position cursor forward after every write.
 * Each write calls ensureCapacity before storing anything, and toByteArray returns a copy of only
 * the bytes written so far.
 */
package cn.jiguang.ads.core;

import cn.jiguang.ads.base.log.Logger;

import java.nio.charset.StandardCharsets;

public class ByteWriter {

    /**
     * Backing store; capacity past position is unused and may be swapped for a larger array when a
     * write does not fit.
     */
    public byte[] buffer;
    public int position = 0;

    public ByteWriter(int length) {
        buffer = new byte[length];
    }

    // big-endian
    public void writeByte(int i) {
        // The range check only logs a warning; the low 8 bits are still written, so 300 stores 44.
        checkRange(i, 8);
        ensureCapacity(1);
        buffer[position++] = (byte) (i & 0xff);
    }

    // big-endian
    public void writeShort(int i) {
        checkRange(i, 16);
        ensureCapacity(2);
        buffer[position++] = (byte) (i >>> 8 & 0xff);
        buffer[position++] = (byte) (i & 0xff);
    }

    // big-endian
    public void writeLong(long l) {
        ensureCapacity(8);
        buffer[position++] = (byte) (l >>> 56 & 0xff);
        buffer[position++] = (byte) (l >>> 48 & 0xff);
        buffer[position++] = (byte) (l >>> 40 & 0xff);
        buffer[position++] = (byte) (l >>> 32 & 0xff);
        buffer[position++] = (byte) (l >>> 24 & 0xff);
        buffer[position++] = (byte) (l >>> 16 & 0xff);
        buffer[position++] = (byte) (l >>> 8 & 0xff);
        buffer[position++] = (byte) (l & 0xff);
    }

    public void writeBytes(byte[] bytes, int offset, int length) {
        ensureCapacity(length);
        System.arraycopy(bytes, offset, buffer, position, length);
        position += length;
    }

    public byte[] toByteArray() {
        byte[] result = new byte[position];
        System.arraycopy(buffer, 0, result, 0, position);
        return result;
    }

    public void writeString(String str) {
        byte[] strBytes = str.getBytes(StandardCharsets.UTF_8);
        // The prefix is the UTF-8 byte count, not the char count, so "é" writes 0x0002 followed by
        // two bytes.
        writeShort(strBytes.length);
        writeBytes(strBytes, 0, strBytes.length);
    }

    public final void checkRange(long value, int bits) {
        long lim = 1L << bits;
        if (value < 0 || value > lim) {
            Logger.w("Outputer", value + " out of range for " + bits + " bit value max:" + lim);
        }
    }

    public final void ensureCapacity(int length) {
        if (buffer.length - position >= length) {
            return;
        }

        // Growth doubles the capacity unless that is still too small: with length 4 and position
        // 3, writing 8 bytes gives max(8, 11) = 11.
        int bytesNeeded = position + length;
        int newCapacity = buffer.length * 2;
        if (newCapacity < bytesNeeded) {
            newCapacity = bytesNeeded;
        }
        byte[] newBytes = new byte[newCapacity];
        System.arraycopy(buffer, 0, newBytes, 0, position);
        buffer = newBytes;
    }

}

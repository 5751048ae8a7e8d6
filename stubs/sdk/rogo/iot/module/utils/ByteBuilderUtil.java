// Stand-in for the IoT SDK that loads this platform: only what the platform's code uses.
package rogo.iot.module.utils;

import java.util.Arrays;

/**
 * Builds a byte array of at most the given capacity.
 */
public class ByteBuilderUtil {
    private final byte[] buffer;
    private int idxWrite;

    public ByteBuilderUtil(int capacity) {
        buffer = new byte[capacity];
    }

    public void reset() {
        idxWrite = 0;
    }

    public void addByte(byte b) {
        buffer[idxWrite++] = b;
    }

    public void addBytes(byte[] bytes) {
        System.arraycopy(bytes, 0, buffer, idxWrite, bytes.length);
        idxWrite += bytes.length;
    }

    public int getIdxWrite() {
        return idxWrite;
    }

    /**
     * Writes a 16-bit value at idx, high byte first.
     */
    public void fillShortAtIdx(int idx, int value) {
        buffer[idx] = ByteUtil.getUShortB0(value);
        buffer[idx + 1] = ByteUtil.getUShortB1(value);
    }

    public byte[] build() {
        return Arrays.copyOf(buffer, idxWrite);
    }
}

// Stand-in for the IoT SDK that loads this platform: only what the platform's code uses.
package rogo.iot.module.utils;

import java.util.Arrays;

/**
 * Reads a byte array front to back.
 */
public class ByteReaderUtil {
    private byte[] data;
    private int idxRead;

    public void init(byte[] data) {
        this.data = data;
        this.idxRead = 0;
    }

    /**
     * The next n bytes as a MAC in hex.
     */
    public String readMac(int n) {
        return ByteUtil.bytesToHex(readBytes(n));
    }

    public byte[] readBytes(int n) {
        byte[] result = Arrays.copyOfRange(data, idxRead, idxRead + n);
        idxRead += n;
        return result;
    }

    public byte[] readBytesRemain() {
        return readBytes(data.length - idxRead);
    }
}

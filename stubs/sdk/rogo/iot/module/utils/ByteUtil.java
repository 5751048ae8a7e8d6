// Stand-in for the IoT SDK that loads this platform: only what the platform's code uses.
package rogo.iot.module.utils;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.UUID;

public class ByteUtil {

    /**
     * Lowercase hex without separators.
     */
    public static String bytesToHex(byte[] bytes) {
        return HexFormat.of().formatHex(bytes);
    }

    public static byte[] hexToBytes(String hex) {
        return HexFormat.of().parseHex(hex);
    }

    /**
     * 16 bytes, most significant first.
     */
    public static UUID asUuid(byte[] bytes) {
        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        return new UUID(buffer.getLong(), buffer.getLong());
    }

    public static byte[] concatBytes(byte[] first, byte[] second) {
        byte[] result = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }

    public static byte[] addByteToArray(byte[] bytes, byte b) {
        return concatBytes(bytes, new byte[]{b});
    }

    /**
     * The high byte of a 16-bit value.
     */
    public static byte getUShortB0(int value) {
        return (byte) (value >> 8);
    }

    /**
     * The low byte of a 16-bit value.
     */
    public static byte getUShortB1(int value) {
        return (byte) value;
    }
}

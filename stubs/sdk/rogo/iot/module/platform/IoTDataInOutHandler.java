// Stand-in for the IoT SDK that loads this platform: only what the platform's code uses.
package rogo.iot.module.platform;

/**
 * A serial line: open it, write and read bytes, close it.
 */
public interface IoTDataInOutHandler {
    boolean open();

    int write(byte[] data);

    /**
     * Waits a short time for data and gives the count read, 0 when none came.
     */
    int read(byte[] buffer);

    void close();
}

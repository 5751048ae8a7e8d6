/*
 * Wraps a jSerialComm port for one device path at a given speed. open configures the port, then
 * opens it. write and read pass straight through, and they need a successful open first, because
 * until open runs serialPort is null. close releases the port.
 */
package app.platform.impl;

import com.fazecast.jSerialComm.SerialPort;

import rogo.iot.module.platform.ILogR;
import rogo.iot.module.platform.IoTDataInOutHandler;

/**
 * A serial device by path, 8N1 without flow control; a read waits up to 100 ms for data.
 */
public class TtyDataInOutHandler implements IoTDataInOutHandler {
    private final String tag = "TtyDataInOutHandler";
    private final String portDev;
    private final int speed;
    private SerialPort serialPort;

    public TtyDataInOutHandler(String portDev, int speed) {
        this.portDev = portDev;
        this.speed = speed;
    }

    /**
     * False when the device is not there or cannot be opened.
     */
    @Override
    public boolean open() {
        try {
            serialPort = SerialPort.getCommPort(portDev);
            serialPort.setComPortParameters(speed, 8, SerialPort.ONE_STOP_BIT, SerialPort.NO_PARITY);
            serialPort.setFlowControl(SerialPort.FLOW_CONTROL_DISABLED);
            // With semi-blocking reads, readBytes returns as soon as any bytes are available, or
            // returns 0 after 100 ms with none; the write timeout is left at 0.
            serialPort.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING, 100, 0);
            return serialPort.openPort();
        } catch (Exception e) {
            // Errors from the library are logged with the device path and turned into false
            // instead of being thrown.
            ILogR.D(tag, "open", portDev, e.getMessage());
            return false;
        }
    }

    @Override
    public int write(byte[] data) {
        // Returns the count the library reports as written; jSerialComm reports -1 on failure.
        return serialPort.writeBytes(data, data.length);
    }

    @Override
    public int read(byte[] buffer) {
        // May return fewer bytes than buffer.length, and 0 when the 100 ms timeout passes with no
        // data.
        return serialPort.readBytes(buffer, buffer.length);
    }

    @Override
    public void close() {
        // The guard allows close before open, or after an open that threw before a port was
        // assigned.
        if (serialPort != null) serialPort.closePort();
    }
}

package app.platform.impl;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;

import rogo.iot.module.platform.ILogR;
import rogo.iot.module.platform.callback.SuccessStatus;

public class BleAgentSocketHandler {
    private final String logTag = "BleAgentHandler";

    public interface DataListener {
        /**
         * Called on the listener thread with the frame's id field, its type byte and its payload.
         * The payload is a new array for each frame and may be empty.
         */
        void onData(int port, byte dataGramType, byte[] data);
    }

    private boolean running = false;

    /**
     * The field is static, so every instance shares it. While any instance's listener socket is
     * open, startServer on any other instance reports failure.
     */
    private static ServerSocket serverSocket;

    private Runnable listenerTask;

    private final Object lock = new Object();

    private int localPort;

    private int remotePort;

    private boolean ready = false;


    private DataListener dataListener;

    public void setDataListener(DataListener dataListener) {
        this.dataListener = dataListener;
    }

    final byte HEADER_BYTE1 = 0x72;
    final byte HEADER_BYTE2 = 0x67;
    final byte END_BYTE = (byte) (0xFF);

    /* Frame: HEADER_BYTE1, HEADER_BYTE2, length (2 bytes, high first), id (2 bytes),
       type (1 byte), data (length - 4 bytes), END_BYTE */

    byte[] dataBuffer = new byte[1024];

    /**
     * Refuses with onStatus(false) while a listener socket is open or a listener task still
     * exists. Otherwise the task runs on a new thread. It binds port 0 so the OS picks a free
     * port, reports true once localPort is known, then accepts exactly one client. It parses that
     * client's stream until the stream ends or running is cleared. Both a normal exit and an
     * exception clear serverSocket, listenerTask and localPort, so a later call can start again.
     */
    private void startServer(SuccessStatus statusHandler) {
        if (serverSocket != null && !serverSocket.isClosed() || listenerTask != null) {
            ILogR.D(logTag, "already initSocket:1");
            statusHandler.onStatus(false);
        } else {

            ILogR.D(logTag, "startBleTcpSocket");
            listenerTask = () -> {
                try {
                    serverSocket = new ServerSocket(0);
                    running = true;
                    localPort = serverSocket.getLocalPort();
                    ILogR.D(logTag, "localPort:", localPort);
                    // Called on the listener thread before accept, so connect's follow-up runs
                    // while this thread waits for the agent.
                    statusHandler.onStatus(true);
                    Socket client = serverSocket.accept();
                    InputStream inputStream = client.getInputStream();
                    ILogR.D(logTag, "step1");
                    //阶段1：读header 2字节
                    int readPhase = 0;
                    int dataLen = 0;
                    int portNumber = 0;
                    byte cmdType = -1;
                    byte highByte = 0;
                    byte[] cmdDataBuffer = null;
                    int readPos = 0;
                    // running is checked only between reads, so clearing it takes effect only
                    // after the next read returns.
                    while (running) {
                        int len = inputStream.read(dataBuffer);
                        if (len == -1) {
                            running = false;
                            break;
                        }

                        // The parse state lives outside the read loop, so a frame split across two
                        // reads continues where it stopped. readPhase goes up by one after each
                        // byte unless a case uses continue, which either resets the phase or
                        // leaves it unchanged. Phases 0–6 read the header, length, id and type;
                        // later phases copy the payload and check the end byte.
                        for (int i = 0; i < len; i++) {

                            switch (readPhase) {
                                case 0:
                                    // A byte that cannot start a frame is skipped.
                                    if (dataBuffer[i] != HEADER_BYTE1) {
                                        // continue skips the increment at the bottom of the loop,
                                        // so readPhase stays 0.
                                        continue;
                                    }
                                    break;
                                case 1:
                                    if (dataBuffer[i] != HEADER_BYTE2) {
                                        readPos = 0;
                                        readPhase = 0;
                                        continue;
                                    }
                                    break;
                                case 2: //读数据长度高Byte
                                case 4: //读端口号高Byte
                                    // highByte holds the pending high byte for both the length pair
                                    // and the port pair.
                                    highByte = dataBuffer[i];
                                    break;
                                case 3: //读数据长度低Byte
                                    dataLen = toUnsignedShort(highByte, dataBuffer[i]);
                                    // The length counts the id, type and end byte, so a value
                                    // below 4 cannot describe a frame and the search for a header
                                    // starts again. A length of 00 04 is a frame with no payload.
                                    if (dataLen < 4) {
                                        readPhase = 0;
                                        continue;
                                    }
                                    break;
                                case 5: //读端口号低Byte
                                    portNumber = toUnsignedShort(highByte, dataBuffer[i]);
                                    break;
                                case 6: //数据包类型
                                    cmdType = dataBuffer[i];
                                    // The payload size is the length minus 4, so a length of 9
                                    // allocates 5 bytes.
                                    cmdDataBuffer = new byte[dataLen - 4];
                                    readPos = 0;
                                    break;
                                default:  //读取报文数据及尾部
                                    // Once the payload is full, this byte must be END_BYTE or the
                                    // frame is dropped, and in both cases parsing restarts at
                                    // phase 0. For example, HEADER_BYTE1 HEADER_BYTE2 00 04 00 02
                                    // 03 FF gives length 4, id 2, type 3 and an empty payload,
                                    // which is delivered when the FF arrives.
                                    if (readPos == cmdDataBuffer.length) {
                                        readPhase = 0; //重置读状态，下一帖从头开始
                                        if (dataBuffer[i] == END_BYTE) {
                                            if (cmdType == 0) { //收到ble_agent_tcp返回端口报文
                                                // A port reply must be exactly 5 bytes: three flag
                                                // bytes, each true only when it equals 1, then the
                                                // agent's port with the high byte first. For
                                                // example, 01 00 01 1F 90 means port 8080 with scan
                                                // and server support. A reply of any other size
                                                // fails the pending connect, and a reply with no
                                                // pending connect is ignored.
                                                if (pendingCallback != null && cmdDataBuffer.length == 5) {
                                                    boolean isSupportScan = cmdDataBuffer[0] == 1;
                                                    boolean isSupportClient = cmdDataBuffer[1] == 1;
                                                    boolean isSupportServer = cmdDataBuffer[2] == 1;
                                                    remotePort = toUnsignedShort(cmdDataBuffer[3], cmdDataBuffer[4]);
                                                    clientSocket = new Socket("127.0.0.1", remotePort);
                                                    System.out.println("remotePort:" + remotePort + ":isSupportScan:"
                                                            + isSupportScan + ":isSupportClient:" + isSupportClient + ":isSupportServer:" + isSupportServer);
                                                    // The callback is taken and cleared before it is
                                                    // called, so connect's timeout cannot report the
                                                    // same connect a second time.
                                                    var callback = pendingCallback;
                                                    pendingCallback = null;
                                                        clientConnected = true;
                                                        callback.onStatus(true);
                                                } else if (pendingCallback != null) {
                                                    var callback = pendingCallback;
                                                    pendingCallback = null;
                                                    clientConnected = false;
                                                            callback.onStatus(false);
                                                }
                                            } else {
                                                if (dataListener != null) {
                                                    dataListener.onData(portNumber, cmdType, cmdDataBuffer);
                                                }
                                            }
                                        }
                                        continue;
                                    } else {
                                        cmdDataBuffer[readPos] = dataBuffer[i];
                                        readPos++;
                                        break;
                                    }
                            }
                            readPhase++;

                        }
                    }
                    // This is the normal end, reached after the agent closes its stream or running
                    // is cleared.
                    serverSocket.close();
                    serverSocket = null;
                    listenerTask = null;
                    localPort = 0;
                } catch (Exception e) {
                    // Also reached when connect's timeout closes the server socket, because that
                    // makes accept throw.
                    ILogR.D(logTag, "startBleTcpSocket", e.getMessage());
                    serverSocket = null;
                    listenerTask = null;
                    localPort = 0;
                }
            };
            new Thread(listenerTask).start();
        }
    }

    /**
     * The outgoing socket to the agent's port. It stays null until the first valid port reply.
     */
    Socket clientSocket;
    /**
     * Holds the callback of the connect that is waiting. Whichever of the port reply or the
     * timeout takes it first reports the result and clears it.
     */
    SuccessStatus pendingCallback;
    boolean clientConnected = false;

    /**
     * If a listener is still running, startServer reports failure to the callback straight away.
     * On success, a worker thread waits 0.5 s, writes localPort to the port file through /bin/sh,
     * then waits 5 s for the agent's reply. So the callback may run on the listener thread (after
     * a reply) or on the worker thread (after a timeout).
     */
    public void connect(SuccessStatus callback) {
        running = false;
        startServer(status -> {
            if (!status) {
                callback.onStatus(false);
            } else {
                new Thread(() -> {
                    try {

                        // Set before the port file is written, so a fast reply from the agent
                        // finds them. A success from an earlier connect must not skip the timeout.
                        clientConnected = false;
                        pendingCallback = callback;
                        Thread.sleep(500);
                        String shellCmd = "echo \"" + localPort + "\" > /tmp/bleTcp";
                        String[] cmdArray = new String[]{"/bin/sh", "-c", shellCmd};
                        System.out.println("Start connect to BLE Agent:" + shellCmd);
                        Runtime.getRuntime().exec(cmdArray);
                        Thread.sleep(5000);
                        // No port reply within about 5 s counts as failure. Closing the listener
                        // ends its task, and its cleanup is awaited, so a later connect can start
                        // a new one.
                        if (!clientConnected && pendingCallback != null) {
                            var timedOutCallback = pendingCallback;
                            pendingCallback = null;
                            serverSocket.close();
                            // Waits at most 100 × 10 ms, about 1 s, for the listener to clear
                            // listenerTask.
                            for (int i = 0; listenerTask != null && i < 100; i++) Thread.sleep(10);
                            timedOutCallback.onStatus(false);
                        }
                    } catch (Exception ignored) {
                    }

                }).start();
            }
        });


    }

    /**
     * Writes the current localPort to a second file through the shell, the same way connect does.
     * When no listener is running, localPort is 0 and 0 is written.
     */
    public void resetBleServer() {
        try {
            String shellCmd = "echo \"" + localPort + "\" > /thingedges/bletcp/bleTcp";
            String[] cmdArray = new String[]{"/bin/sh", "-c", shellCmd};
            System.out.println("resetBleServer:" + shellCmd);
            Runtime.getRuntime().exec(cmdArray);

        } catch (Exception ignored) {
        }
    }
    public boolean stopRequested = false;

    public void requestStop() {
        stopRequested = true;
    }

    /**
     * Writes the whole array and flushes it on the outgoing socket. Any failure is only logged and
     * callers get no error, including a call made before the first port reply while clientSocket
     * is still null.
     */
    public void sendBytes(byte[] bytes) {

        try {
            ILogR.D(logTag, "write");
            clientSocket.getOutputStream().write(bytes, 0, bytes.length);
            clientSocket.getOutputStream().flush();
        } catch (Exception e) {
            ILogR.D(logTag, "write Exception", e.getMessage());
        }

    }

    private byte toByte(int v) {
        return (byte) (v & 0xFF);
    }

    //从字节数组读取2个字节，转变为一个ushort整数，高位在前，如00 01 为0x0001
    private int readBigEndianShort(byte[] bytes) {
        int v = (bytes[0] & 0xff) << 8;
        v += (bytes[1] & 0xff);
        return v;
    }

    //从2个字节数组里读取一个ushort，高位在前，如00 01 为0x0001
    private int toUnsignedShort(byte hi, byte lo) {
        // Masking with 0xff stops sign extension, so FF FF gives 65535 rather than a negative
        // value.
        int v = (hi & 0xff) << 8;
        v += (lo & 0xff);
        return v;
    }

}

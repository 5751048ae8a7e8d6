/*
 * Connects a BLE peripheral-server interface to a byte-frame link that a BleAgentSocketHandler
 * owns. The constructor registers a listener that turns incoming frame types into calls on the one
 * registered callback: connect and disconnect events, characteristic writes and notification
 * acknowledgements. Outgoing operations (hello reply, beacon advertising, stop advertising and
 * characteristic notifications) each build a frame and pass it to the agent's sendBytes. A frame
 * holds the header, a length, a sequence number, a type, a payload and an end byte. Service,
 * characteristic and descriptor setup calls only log and return this, so they can be chained
 * without touching the link.
 */
package app.platform.impl;

import java.util.UUID;

import rogo.iot.module.platform.ILogR;
import rogo.iot.module.platform.ble.callback.IoTBleServerCallback;
import rogo.iot.module.platform.ble.handler.IoTBleServerHandler;
import rogo.iot.module.utils.ByteBuilderUtil;
import rogo.iot.module.utils.ByteReaderUtil;
import rogo.iot.module.utils.ByteUtil;

public class AgentBleServerHandler implements IoTBleServerHandler {
    private final String tag = "AgentBleServerHandler";
    /**
     * These frame markers match the ones the agent's parser checks. Each outgoing frame ends with
     * a single END_BYTE1.
     */
    final byte HEADER_BYTE1 = 0x72;
    final byte HEADER_BYTE2 = 0x67;
    final byte END_BYTE1 = (byte) (0xFF);
    final byte END_BYTE2 = (byte) (0xFF);

    private final byte CMD_HELLO = 0x01;
    private final byte CMD_HELLO_REPLY = 0x03;
    private final byte CMD_STOP_ADV = 0x04;
    private final byte CMD_CONNECTED = 0x06;  //连接成功数据包
    private final byte CMD_DISCONNECTED = 0x07;

    private final byte CMD_CHARACTERISTIC_DATA = 0x0B;


    private IoTBleServerCallback callback;

    private final BleAgentSocketHandler agent;

    private final ByteReaderUtil reader = new ByteReaderUtil();
    private final ByteBuilderUtil builder = new ByteBuilderUtil(1024);

    public AgentBleServerHandler(BleAgentSocketHandler agent) {
        this.agent = agent;
        // Runs on the agent's listener thread for every complete frame whose type is not 0. The
        // port argument is the frame's two-byte id field.
        this.agent.setDataListener((port, dataGramType, data) -> {
            ILogR.D(tag, "onDataComming", port, String.format("%02x", dataGramType), ByteUtil.bytesToHex(data));
            switch (dataGramType) {
                case CMD_HELLO:
                    // The reply is 8 bytes long. Its length 0x0004 counts the two sequence bytes,
                    // the type and the end byte, and there is no payload.
                    agent.sendBytes(new byte[]{
                            HEADER_BYTE1,
                            HEADER_BYTE2, 0x00, 0x04, nextSequenceHigh(), sequenceLow(), CMD_HELLO_REPLY, END_BYTE1
                    });
                    break;
                case CMD_CONNECTED:
                    // The payload starts with a 6-byte address, rendered as 12 lowercase hex
                    // digits with no separators. For example, 0A 1B 2C 3D 4E 5F gives
                    // "0a1b2c3d4e5f". Shorter payloads are dropped.
                    if (data.length < 6) break;
                    String strMac = "";
                    for (int i = 0; i < 6; i++) {
                        strMac += String.format("%02x", data[i]);
                    }
                    if (callback != null) callback.onConnected(strMac);
                    break;
                case CMD_DISCONNECTED:
                    if (callback != null) callback.onDisconnected(ByteUtil.bytesToHex(data));
                    break;
                case CMD_CHARACTERISTIC_DATA:
                    // The minimum is 22 bytes: a 6-byte address, then a 16-byte characteristic
                    // UUID. Whatever follows, possibly nothing, is the written value, and it is
                    // reported with status 0.
                    if (callback != null && data.length >= 22) {
                        reader.init(data);
                        reader.readMac(6);
                        UUID uuid = ByteUtil.asUuid(reader.readBytes(16));
                        byte[] rData = reader.readBytesRemain();
                        ILogR.D(tag, "CMD_DATA_FROM_CHARACTERISTIC", ByteUtil.bytesToHex(rData));
                        callback.onWriteRequestStatus(uuid, 0, rData);
                    }

                    break;
                case 0x0a:  //通知回复
                    // The notification is reported as sent only when the first payload byte is 1.
                    // Anything else, including an empty payload, is ignored.
                    if (callback != null && data.length > 0 && data[0] == 1) callback.onNotificationSent();
                    break;
            }
        });
    }

    @Override
    public IoTBleServerHandler addCallback(IoTBleServerCallback callback) {
        // Only one callback is held, so a second call replaces the first.
        this.callback = callback;
        return this;
    }


    @Override
    public IoTBleServerHandler createServiceBuilder(UUID uuid, boolean primary) {
        ILogR.D(tag, "createServiceBuilder");

        return this;
    }

    @Override
    public IoTBleServerHandler addCharacteristic(UUID uuid, int properties, int permissions) {
        ILogR.D(tag, "addCharacteristic", uuid);
        return this;
    }

    @Override
    public IoTBleServerHandler addCharacteristic(UUID uuid, int properties, int permissions, UUID uuid1, int permissions2) {
        ILogR.D(tag, "addCharacteristic", uuid);
        return this;
    }

    @Override
    public IoTBleServerHandler addDescriptor(UUID uuid, int permissions) {
        ILogR.D(tag, "addDescriptor", uuid);

        return this;
    }

    @Override
    public void startBeaconAdvertise(UUID uuid, int majorId, byte[] advertiseData) {
        ILogR.D(tag, "startBeaconAdvertise", uuid, ByteUtil.bytesToHex(advertiseData));

        // The two length bytes start at zero and are filled in once the frame is complete. The
        // type byte here is 0x01.
        byte[] head = new byte[]{
                HEADER_BYTE1,
                HEADER_BYTE2,
                0x00,
                0x00,
                nextSequenceHigh(),
                sequenceLow(),
                0x01
        };

        byte[] uuid16 = ByteUtil.hexToBytes(uuid.toString().replace("-", ""));
        // Takes the third and fourth bytes of the UUID's 16-byte form after a 0x01 prefix, so
        // 0000abcd-... yields 01 AB CD.
        byte[] uId = new byte[]{0x01, uuid16[2], uuid16[3]};  //beacon干脆用2字节ushort
        byte[] sPort = new byte[]{-1, -1};

        byte[] cmd = ByteUtil.concatBytes(head, uId);
        cmd = ByteUtil.concatBytes(cmd, sPort);
        cmd = ByteUtil.concatBytes(cmd, advertiseData);
        cmd = ByteUtil.addByteToArray(cmd, END_BYTE1);
        // The length counts every byte after the two length bytes. The head is 7 bytes, then 3 id
        // bytes, 2 port bytes, n advertise bytes and 1 end byte, so the frame is 13 + n bytes and
        // len is 9 + n. With 10 advertise bytes the frame is 23 bytes and len is 19.
        int len = cmd.length - 4;
        cmd[2] = ByteUtil.getUShortB0(len);
        cmd[3] = ByteUtil.getUShortB1(len);
        agent.sendBytes(cmd);

    }


    @Override
    public String getMacAdvertise() {
        return "";
    }

    @Override
    public void startAdvertise(UUID[] uuids) {
        ILogR.D(tag, "startAdvertise");
    }

    @Override
    public void stopAdvertise() {
        ILogR.D(tag, "stopAdvertise");
        // Same 8-byte shape as the hello reply: length 4 and no payload.
        byte[] cmd = new byte[]{HEADER_BYTE1, HEADER_BYTE2, 0, 4, nextSequenceHigh(), sequenceLow(), CMD_STOP_ADV, END_BYTE1};
        agent.sendBytes(cmd);
    }

    boolean advertising = true;

    @Override
    public void notifyToCharacteristic(String sId, UUID characteristicUuid, byte[] data) {
        ILogR.D(tag, "notifyToCharacteristic", ByteUtil.bytesToHex(data));

        // builder is a single reusable 1024-byte buffer, so reset must drop the previous frame
        // before a new one is built.
        builder.reset();
        builder.addByte(HEADER_BYTE1);
        builder.addByte(HEADER_BYTE2);
        builder.addByte((byte) 0x00);
        builder.addByte((byte) 0x00);
        builder.addByte(nextSequenceHigh());
        builder.addByte(sequenceLow());
        builder.addByte(CMD_CONNECTED);
        // The UUID goes in as its 16 raw bytes, taken from its hex digits with the dashes removed.
        builder.addBytes(ByteUtil.hexToBytes(characteristicUuid.toString().replace("-", "")));
        builder.addBytes(data);
        builder.addByte(END_BYTE1);
        // The frame is 7 + 16 + n + 1 bytes, so len is 20 + n. For a 4-byte value the frame is 28
        // bytes and bytes 2–3 hold 24.
        int len = builder.getIdxWrite() - 4;
        builder.fillShortAtIdx(2, len);

        agent.sendBytes(builder.build());
    }


    /**
     * A counter shared by all outgoing frames. It is incremented before use, so the first frame
     * sent carries 2.
     */
    int sequence = 1;

    /**
     * Call this before sequenceLow within one frame. It advances the counter and returns bits
     * 8–15, and sequenceLow returns bits 0–7 of that same value. Java evaluates array initialisers
     * left to right, which keeps the pair matched; for example, sequence 300 gives 01 2C. Only the
     * low 16 bits reach the frame, so the pair wraps after 65535.
     */
    private byte nextSequenceHigh() {
        sequence++;
        return (byte) (sequence >> 8 & 0xff);
    }

    private byte sequenceLow() {
        return (byte) (sequence & 0xff);
    }

}

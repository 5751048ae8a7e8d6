/*
 * Tests the platform's BLE link to an agent over two loopback TCP sockets, with the test acting as
 * the agent. The platform writes its listening port to /tmp/bleTcp. The agent connects to that
 * port and sends a frame ending in its own port, and the platform connects back. Events then flow
 * agent to platform on the first socket, and commands flow platform to agent on the second. The
 * four tests run in order and share the static sockets, server and event queue, so the later tests
 * depend on the first one passing. Each frame is two header bytes, a 16-bit length equal to data
 * plus 4, a 16-bit field, a type byte, the data, and an 0xff end byte.
 */
package rogo.iot.module.platformmultios;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HexFormat;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import app.platform.impl.AgentBleServerHandler;
import app.platform.impl.BleAgentSocketHandler;
import rogo.iot.module.platform.ble.callback.IoTBleServerCallback;
import rogo.iot.module.platform.ble.handler.IoTBleServerHandler;

/**
 * The test plays the BLE agent's side of the two loopback sockets.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class BleServerTest {
    private static final Path PORT_FILE = Path.of("/tmp/bleTcp");
    private static final HexFormat HEX = HexFormat.of();
    private static final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    private static Socket toPlatform;
    private static DataInputStream commands;
    private static IoTBleServerHandler server;

    /**
     * Waits up to 8 seconds for the status; poll returns null if none arrives, which then fails
     * the equality asserts in the callers.
     */
    private static Boolean enable() throws Exception {
        BlockingQueue<Boolean> status = new LinkedBlockingQueue<>();
        MultiOsIoTPlatform.enableDebianBleTcp(status::add);
        return status.poll(8, TimeUnit.SECONDS);
    }

    /**
     * Waits for the platform's port in the port file, connects, sends its own port and accepts the
     * platform's command connection.
     */
    private static Socket[] agentHandshake() throws Exception {
        while (!Files.exists(PORT_FILE) || Files.readString(PORT_FILE).isBlank()) Thread.sleep(100);
        // The port file holds the port as decimal text, and trim strips a trailing newline before
        // parsing.
        Socket platform = new Socket(InetAddress.getLoopbackAddress(), Integer.parseInt(Files.readString(PORT_FILE).trim()));
        // Port 0 picks a free port, with a backlog of one; try-with-resources closes only the
        // listening socket once accept returns, while the accepted socket stays open.
        try (ServerSocket agent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            int port = agent.getLocalPort();
            // A type 0 frame whose data ends with the agent's port as four hex digits, for example
            // port 40000 is written as 9c40.
            platform.getOutputStream().write(frame(0, "010101" + String.format("%04x", port)));
            return new Socket[]{platform, agent.accept()};
        }
    }

    private static CompletableFuture<Socket[]> agentInBackground() {
        // The handshake runs on the common pool because enable blocks until the platform has
        // finished connecting.
        return CompletableFuture.supplyAsync(() -> {
            try {
                return agentHandshake();
            } catch (Exception e) {
                // Wraps the checked exception because a Supplier cannot throw it; agent.get then
                // reports it as an ExecutionException.
                throw new RuntimeException(e);
            }
        });
    }

    private static byte[] frame(int type, String dataHex) {
        byte[] data = HEX.parseHex(dataHex);
        int length = data.length + 4;
        // For example, type 0x03 with empty data gives length 4, so the bytes are 72 67 00 04 00
        // 01 03 ff.
        return HEX.parseHex(String.format("7267%04x0001%02x%sff", length, type, dataHex));
    }

    private static void send(int type, String dataHex) throws Exception {
        OutputStream out = toPlatform.getOutputStream();
        out.write(frame(type, dataHex));
        out.flush();
    }

    /**
     * One frame from the platform as "type data", after checking header, length field and end byte.
     */
    private static String receive() throws Exception {
        // Any desynchronised byte fails here rather than being skipped.
        assertEquals(0x72, commands.readUnsignedByte());
        assertEquals(0x67, commands.readUnsignedByte());
        int length = commands.readUnsignedShort();
        // The second 16-bit field is read and not checked.
        commands.readUnsignedShort();
        int type = commands.readUnsignedByte();
        byte[] data = commands.readNBytes(length - 4);
        assertEquals(0xff, commands.readUnsignedByte());
        return String.format("%02x %s", type, HEX.formatHex(data));
    }

    @Test
    @Order(1)
    void withoutAgentReportsFalseThenALaterCallConnects() throws Exception {
        // With no port file and no agent, the platform has to report false within the wait.
        Files.deleteIfExists(PORT_FILE);
        assertEquals(false, enable());

        // The failed attempt may have written the port file already, as the last test asserts, so
        // it is removed before the agent starts polling for a new one.
        Files.deleteIfExists(PORT_FILE);
        CompletableFuture<Socket[]> agent = agentInBackground();
        assertEquals(true, enable());
        Socket[] sockets = agent.get(5, TimeUnit.SECONDS);
        toPlatform = sockets[0];
        // A 3-second read timeout makes receive fail instead of hanging when no command arrives.
        sockets[1].setSoTimeout(3000);
        commands = new DataInputStream(sockets[1].getInputStream());

        // true builds the simulated platform, which disables ShellUtil as PlatformStartTest shows.
        MultiOsIoTPlatform platform = new MultiOsIoTPlatform(true, impl -> { });
        server = platform.factoryBleServerHandler(platform.factoryContext());
        // Once the agent link is up, the factory hands out the agent-backed handler.
        assertTrue(server instanceof AgentBleServerHandler);
        server.addCallback(new IoTBleServerCallback() {
            @Override
            public void onConnected(String mac) {
                events.add("connected " + mac);
            }

            @Override
            public void onDisconnected(String mac) {
                events.add("disconnected");
            }

            @Override
            public void onWriteRequestStatus(UUID characteristicUuid, int status, byte[] data) {
                events.add("write " + characteristicUuid + " " + status + " " + HEX.formatHex(data));
            }

            @Override
            public void onNotificationSent() {
                events.add("notification sent");
            }
        });
    }

    @Test
    @Order(2)
    void agentFramesReachTheCallback() throws Exception {
        assertNotNull(server);
        // A stray byte and a repeated port reply are passed over.
        toPlatform.getOutputStream().write(0x00);
        // A frame of type 0x00 is sent again after the handshake and must produce neither an event
        // nor a reply.
        send(0x00, "0101010000");
        send(0x01, "");
        // The platform answers the type 0x01 frame with a type 0x03 frame that has empty data.
        assertEquals("03 ", receive());

        // Three bytes are too short for a MAC and raise no event; the six-byte frame that follows
        // reports connected with the MAC in hex.
        send(0x06, "0a1b2c");
        send(0x06, "0a1b2c3d4e5f");
        assertEquals("connected 0a1b2c3d4e5f", events.poll(3, TimeUnit.SECONDS));
        // Data is a 6-byte MAC, a 16-byte UUID and then the written value; the callback receives
        // status 0 and the value 010203.
        send(0x0b, "0a1b2c3d4e5f" + "0000abcd00001000800000805f9b34fb" + "010203");
        assertEquals("write 0000abcd-0000-1000-8000-00805f9b34fb 0 010203", events.poll(3, TimeUnit.SECONDS));
        // Data 00 raises nothing; data 01 raises notification sent.
        send(0x0a, "00");
        send(0x0a, "01");
        assertEquals("notification sent", events.poll(3, TimeUnit.SECONDS));
        send(0x07, "");
        assertEquals("disconnected", events.poll(3, TimeUnit.SECONDS));
        // No further event arrives within 300 ms, so none of the ignored frames produced a late
        // callback.
        assertNull(events.poll(300, TimeUnit.MILLISECONDS));
    }

    @Test
    @Order(3)
    void commandsReachTheAgentAsFrames() throws Exception {
        assertNotNull(server);
        UUID uuid = UUID.fromString("0000abcd-0000-1000-8000-00805f9b34fb");
        server.startBeaconAdvertise(uuid, 1, HEX.parseHex("0102030405"));
        // The frame ends with the advertised payload 0102030405; the bytes before it are those the
        // platform derives from the uuid and the second argument.
        assertEquals("01 01abcdffff0102030405", receive());
        server.notifyToCharacteristic("s1", uuid, HEX.parseHex("aabbcc"));
        // The data is the full 16-byte UUID followed by the value; the first argument "s1" does
        // not appear in the frame.
        assertEquals("06 0000abcd00001000800000805f9b34fbaabbcc", receive());
        server.stopAdvertise();
        assertEquals("04 ", receive());
    }

    @Test
    @Order(4)
    void everyConnectGetsAResult() throws Exception {
        BlockingQueue<Boolean> status = new LinkedBlockingQueue<>();
        // A fresh handler, separate from the link the platform already holds.
        BleAgentSocketHandler handler = new BleAgentSocketHandler();
        // The platform's link still holds the one listening socket.
        handler.connect(status::add);
        // The answer must be false and must come within 3 seconds rather than never.
        assertEquals(false, status.poll(3, TimeUnit.SECONDS));

        // Closing the agent end frees the platform's link, and the pause gives it time to notice
        // before the next handshake.
        toPlatform.close();
        Thread.sleep(500);
        Files.deleteIfExists(PORT_FILE);
        CompletableFuture<Socket[]> agent = agentInBackground();
        handler.connect(status::add);
        assertEquals(true, status.poll(8, TimeUnit.SECONDS));

        // The agent leaves, and does not answer the next connect.
        agent.get(5, TimeUnit.SECONDS)[0].close();
        Thread.sleep(500);
        Files.deleteIfExists(PORT_FILE);
        handler.connect(status::add);
        // With no agent answering, the result is false, yet the port file exists again, which
        // shows that the handler did write its port.
        assertEquals(false, status.poll(8, TimeUnit.SECONDS));
        assertTrue(Files.exists(PORT_FILE));
    }
}

// Stand-in for the BLE agent: the separate program that owns the Bluetooth radio on a board and
// talks to the platform over loopback TCP. It plays the agent's side of that protocol, with no radio.
//
// Run: java stubs/ble-agent/BleAgent.java [portFile]   (portFile defaults to /tmp/bleTcp)
// It waits for the platform's port number in portFile, connects to it, sends the port frame
// (type 0: three capability flags, then its own port), accepts the platform's command connection
// and prints each frame that comes in. Each line typed on stdin, a type byte and data in hex
// (for example "06 0a1b2c3d4e5f"), goes to the platform as one frame.
// Frame: 72 67, length (2 bytes, high first, counting id + type + data + end), id (2 bytes),
// type, data, FF.

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HexFormat;

public class BleAgent {

    public static void main(String[] args) throws Exception {
        Path portFile = Path.of(args.length > 0 ? args[0] : "/tmp/bleTcp");
        Files.deleteIfExists(portFile);
        System.out.println("waiting for the platform's port in " + portFile);
        int platformPort = waitForPort(portFile);
        InetAddress loopback = InetAddress.getLoopbackAddress();
        try (Socket toPlatform = new Socket(loopback, platformPort);
             ServerSocket server = new ServerSocket(0, 1, loopback)) {
            OutputStream out = toPlatform.getOutputStream();
            int port = server.getLocalPort();
            out.write(frame(1, (byte) 0, new byte[]{1, 1, 1, (byte) (port >> 8), (byte) port}));
            System.out.println("sent port " + port + " to the platform on " + platformPort);
            Socket commands = server.accept();
            System.out.println("platform command connection accepted");
            Thread printer = new Thread(() -> printFrames(commands));
            printer.start();

            BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in));
            int id = 1;
            String line;
            while ((line = stdin.readLine()) != null) {
                try {
                    byte[] bytes = HexFormat.of().parseHex(line.replace(" ", ""));
                    if (bytes.length == 0) continue;
                    out.write(frame(++id, bytes[0], Arrays.copyOfRange(bytes, 1, bytes.length)));
                } catch (IllegalArgumentException e) {
                    System.out.println("not hex: " + line);
                }
            }
            // Without more input, stay until the platform closes its connection.
            printer.join();
        }
    }

    private static int waitForPort(Path portFile) throws InterruptedException {
        while (true) {
            try {
                return Integer.parseInt(Files.readString(portFile).trim());
            } catch (IOException | NumberFormatException e) {
                Thread.sleep(200);
            }
        }
    }

    private static byte[] frame(int id, byte type, byte[] data) {
        int length = data.length + 4;
        byte[] frame = new byte[data.length + 8];
        frame[0] = 0x72;
        frame[1] = 0x67;
        frame[2] = (byte) (length >> 8);
        frame[3] = (byte) length;
        frame[4] = (byte) (id >> 8);
        frame[5] = (byte) id;
        frame[6] = type;
        System.arraycopy(data, 0, frame, 7, data.length);
        frame[frame.length - 1] = (byte) 0xFF;
        return frame;
    }

    private static void printFrames(Socket commands) {
        try (DataInputStream in = new DataInputStream(commands.getInputStream())) {
            while (true) {
                if (in.readUnsignedByte() != 0x72 || in.readUnsignedByte() != 0x67) continue;
                int length = in.readUnsignedShort();
                int id = in.readUnsignedShort();
                int type = in.readUnsignedByte();
                byte[] data = in.readNBytes(Math.max(length - 4, 0));
                int end = in.readUnsignedByte();
                System.out.printf("frame type %02x id %d data %s end %02x%n", type, id, HexFormat.of().formatHex(data), end);
            }
        } catch (EOFException e) {
            System.out.println("platform closed the connection");
        } catch (IOException e) {
            System.out.println("command connection: " + e.getMessage());
        }
    }
}

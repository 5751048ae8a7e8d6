/*
 * Checks the serial handlers of the platform's peripheral manager against real pseudo-terminals.
 * Before each test a socat process links two ends, ttyA and ttyB, into the test's temporary
 * folder; the handler under test opens end a, and the test reads and writes end b with plain file
 * streams. The process is ended after each test, so every test starts with a fresh pair, and socat
 * must be on the path.
 */
package rogo.iot.module.platformmultios;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.platform.impl.LinuxPeripheralManager;
import rogo.iot.module.platform.IoTDataInOutHandler;
import rogo.iot.module.platform.IoTPeripheralManager;
import rogo.iot.module.platform.entity.IoTUsbInfo;

/**
 * A pseudo-terminal pair made by socat stands in for the serial device and its far end.
 */
class SerialTtyTest {
    @TempDir
    Path dir;
    private Process socat;
    private String a;
    private String b;
    /**
     * Built anew for each test instance; the first test asserts that on this OS the platform hands
     * out a LinuxPeripheralManager.
     */
    private final IoTPeripheralManager peripherals = new MultiOsIoTPlatform(true, impl -> { }).factoryPeripheralManager();

    @BeforeEach
    void startPair() throws Exception {
        a = dir.resolve("ttyA").toString();
        b = dir.resolve("ttyB").toString();
        // raw,echo=0 passes bytes unchanged and stops the pseudo-terminal from echoing writes
        // back, which would otherwise show "ping" to the handler's own read; link= puts symlinks
        // at paths a and b.
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + a, "pty,raw,echo=0,link=" + b).start();
        // socat makes the links after start returns, so this polls up to 50 times at 100 ms, about
        // 5 seconds; if they never appear the loop just ends and open fails later.
        for (int i = 0; i < 50 && !(Files.exists(Path.of(a)) && Files.exists(Path.of(b))); i++) Thread.sleep(100);
    }

    @AfterEach
    void stopPair() throws InterruptedException {
        // waitFor ensures socat has exited before the temporary folder holding its links is
        // removed.
        socat.destroy();
        socat.waitFor();
    }


    @Test
    void ttyHandlerWritesAndReads() throws Exception {
        assertTrue(peripherals instanceof LinuxPeripheralManager);
        IoTDataInOutHandler handler = peripherals.getTtyDataInOutHandler(a, 115200);
        assertTrue(handler.open());
        try (FileOutputStream toB = new FileOutputStream(b); DataInputStream fromB = new DataInputStream(new FileInputStream(b))) {
            // write gives the count of bytes sent, 4 for "ping"; readFully on end b blocks until
            // all 4 have crossed the pair.
            assertEquals(4, handler.write("ping".getBytes()));
            byte[] received = new byte[4];
            fromB.readFully(received);
            assertEquals("ping", new String(received));

            toB.write("pong".getBytes());
            ByteArrayOutputStream read = new ByteArrayOutputStream();
            byte[] buffer = new byte[16];
            // read waits only briefly and may give part of the data or 0, so up to 20 reads gather
            // bytes until all 4 of "pong" are in.
            for (int i = 0; i < 20 && read.size() < 4; i++) {
                read.write(buffer, 0, handler.read(buffer));
            }
            assertEquals("pong", read.toString());
        } finally {
            handler.close();
        }
    }

    @Test
    void usbHandlerByTtyIndexAndMissingDevice() {
        // The interface index picks from this list, so index 0 is end a and index 1 has no entry.
        IoTUsbInfo info = new IoTUsbInfo(List.of(a));
        IoTDataInOutHandler handler = peripherals.getUsbDataInOutHandler(info, IoTPeripheralManager.ConnectType.OS_TTY, 0, 9600);
        assertTrue(handler.open());
        handler.close();
        assertNull(peripherals.getUsbDataInOutHandler(info, IoTPeripheralManager.ConnectType.OS_TTY, 1, 9600));

        // For a path that does not exist a handler is still returned, and the failure shows only
        // as open giving false.
        assertFalse(peripherals.getTtyDataInOutHandler(dir.resolve("missing").toString(), 9600).open());
    }
}

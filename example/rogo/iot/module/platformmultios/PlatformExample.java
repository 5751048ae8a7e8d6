/*
 * Runs the multi-OS platform once from the command line and uses each of its factories in turn.
 * The first argument sets the static app folder before the platform is built and its service
 * started. A preference counts launches, a DAO stores one Note per run and lists the rows, and the
 * network manager prints each interface. mDNS discovery and an announcement run for the same type.
 * The BLE server is built only if enableDebianBleTcp reports true within seven seconds. The mDNS
 * handlers are stopped before System.exit, which ends the process even while other platform
 * threads are still running.
 */
package rogo.iot.module.platformmultios;

import java.io.File;
import java.net.InetAddress;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import rogo.iot.module.platform.IoTContext;
import rogo.iot.module.platform.IoTPreferenceUtil;
import rogo.iot.module.platform.ble.callback.IoTBleServerCallback;
import rogo.iot.module.platform.ble.handler.IoTBleServerHandler;
import rogo.iot.module.platform.dao.IDao;
import rogo.iot.module.platform.entity.IoTMDnsServiceInfo;
import rogo.iot.module.platform.entity.IoTNetworkConnectivity;
import rogo.iot.module.platform.localnwk.IoTMDnsDiscoveryHandler;
import rogo.iot.module.platform.localnwk.IoTMDnsServiceHandler;
import rogo.iot.module.platform.localnwk.callback.IoTMDnsDiscoveryCallback;

/**
 * Plays the SDK's part: builds the platform, starts its service and uses each factory once.
 * The first argument is the app folder (pathApp), with a trailing slash.
 */
public class PlatformExample {

    /**
     * A small entity: the first field is the primary key.
     */
    public static class Note {
        /**
         * Primary key, set from the current time in milliseconds, so each run inserts a row with a
         * new key unless two runs land in the same millisecond.
         */
        long id;
        String text;
    }

    public static void main(String[] args) throws Exception {
        // pathApp is static and must be set before the constructor, since factoryFile resolves
        // names against it (PlatformStartTest checks this); with no argument it stays null and no
        // folder is created.
        MultiOsIoTPlatform.pathApp = args.length > 0 ? args[0] : null;
        if (MultiOsIoTPlatform.pathApp != null) new File(MultiOsIoTPlatform.pathApp).mkdirs();
        // The callback receives the implementation that was built; only its simple class name is
        // printed.
        MultiOsIoTPlatform platform = new MultiOsIoTPlatform(impl ->
                System.out.println("platform built: " + impl.getClass().getSimpleName()));
        platform.startPlatformServiceImpl(() -> System.out.println("platform service started"));
        IoTContext context = platform.factoryContext();

        IoTPreferenceUtil pref = platform.factoryPreferenceUtil("example");
        // The default of 0 makes the first launch count 1; the next launch reads 1 back and stores
        // 2, provided the value was saved to pref/example in between.
        int runs = pref.getInt("runs", 0) + 1;
        pref.setInt("runs", runs);
        System.out.println("runs counted in the preference: " + runs);

        // Entity classes are passed as an array, and Note is the only one here; the database name
        // is "example" and the version is 1.
        IDao dao = platform.factoryDao(context, "example", 1, new Class[]{Note.class}, null, null);
        System.out.println("database opened: " + dao.open());
        Note note = new Note();
        note.id = System.currentTimeMillis();
        note.text = "run " + runs;
        dao.insert(note);
        // Lists every stored Note, so this run's insert appears together with any rows that are
        // still stored.
        for (Note row : dao.getAll(Note.class)) {
            System.out.println("note row: " + row.id + " " + row.text);
        }

        // getIpV4 gives raw address bytes or null, and InetAddress.getByAddress turns four bytes
        // into dotted text, for example {10,0,0,5} becomes 10.0.0.5.
        for (IoTNetworkConnectivity c : platform.factoryNetworkManager().getNetworkConnectivities()) {
            System.out.println("connectivity: type " + c.getInfType() + " index " + c.getInfNo() + " status " + c.getStatus()
                    + " ipv4 " + (c.getIpV4() == null ? "-" : InetAddress.getByAddress(c.getIpV4()).getHostAddress()));
        }

        IoTMDnsDiscoveryHandler discovery = platform.factoryMDnsDiscoveryHandler();
        discovery.addCallback(new IoTMDnsDiscoveryCallback() {
            @Override
            public void onServiceFound(IoTMDnsServiceInfo info) {
                System.out.println("mDNS found: " + info.getName() + " " + info.getType() + " " + info.getHost() + ":" + info.getPort());
            }

            @Override
            public void onServiceLost(IoTMDnsServiceInfo info) {
                System.out.println("mDNS lost: " + info.getName() + " " + info.getType());
            }
        });
        // The type "example" is announced below on the same platform, and MDnsTest shows that such
        // a discovery reports its own process's announcement as _example._tcp.
        discovery.discoverService("example");
        IoTMDnsServiceHandler announcer = platform.factoryMDnsServiceHandler();
        announcer.registerService("example", "platform-example", 8123);

        // The latch waits for the one status answer; if no answer comes within the timeout,
        // bleConnected keeps its initial false.
        CountDownLatch bleAnswered = new CountDownLatch(1);
        AtomicBoolean bleConnected = new AtomicBoolean();
        MultiOsIoTPlatform.enableDebianBleTcp(status -> {
            bleConnected.set(status);
            bleAnswered.countDown();
        });
        bleAnswered.await(7, TimeUnit.SECONDS);
        System.out.println("BLE agent connected: " + bleConnected.get());
        // The BLE server handler is requested only after the agent link is reported up.
        if (bleConnected.get()) {
            IoTBleServerHandler server = platform.factoryBleServerHandler(context);
            server.addCallback(new IoTBleServerCallback() {
                @Override
                public void onConnected(String mac) {
                    System.out.println("BLE connected: " + mac);
                }

                @Override
                public void onDisconnected(String mac) {
                    System.out.println("BLE disconnected: " + mac);
                }

                @Override
                public void onWriteRequestStatus(UUID characteristicUuid, int status, byte[] data) {
                    System.out.println("BLE write: " + characteristicUuid + " " + data.length + " bytes");
                }

                @Override
                public void onNotificationSent() {
                    System.out.println("BLE notification sent");
                }
            });
            // BleServerTest shows this call reaching the agent as a frame of type 01 whose data
            // ends with the given payload bytes.
            server.startBeaconAdvertise(UUID.fromString("0000abcd-0000-1000-8000-00805f9b34fb"), 1, new byte[]{1, 2, 3});
            // Keeps the process alive for ten seconds so that BLE callbacks arriving on other
            // threads can still print.
            Thread.sleep(10000);
        }

        // The announcement is withdrawn and discovery stopped before the forced exit below.
        announcer.unregisterService();
        discovery.stopDiscovery();
        System.out.println("saved preference: " + platform.factoryFile("pref/example").getPath());
        System.exit(0);
    }
}

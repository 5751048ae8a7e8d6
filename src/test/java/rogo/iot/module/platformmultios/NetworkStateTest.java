/*
 * Tests the Linux network manager on Linux. The Wi-Fi scan must parse an nmcli-style fixed-width
 * table, which the test writes into a file named after the interface under the NMCLI_WIFI_DIR
 * folder. Each result is reduced to ssid/rssi/auth text. The connectivity list is checked against
 * java.net.NetworkInterface for the known interface names. The expected lists are built as
 * "type/index/ipv4" strings and sorted, so the order of interfaces does not matter.
 */
package rogo.iot.module.platformmultios;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import app.platform.impl.LinuxNetworkManager;
import rogo.iot.module.platform.IoTNetworkManager;
import rogo.iot.module.platform.callback.RequestCallback;
import rogo.iot.module.platform.define.IoTWifiAuthType;
import rogo.iot.module.platform.entity.IoTNetworkConnectivity;
import rogo.iot.module.platform.entity.IoTWifiInfo;

/**
 * Runs on Linux, with the nmcli stand-in first on PATH (surefire's environment).
 */
class NetworkStateTest {
    /**
     * Fixed column widths line up headers and values the way nmcli's table does, and %n ends each
     * row.
     */
    private static final String ROW = "%-8s%-19s%-14s%-7s%-6s%-12s%-8s%-6s%-11s%n";

    /**
     * The simulated platform's factory; the first test asserts that it returns LinuxNetworkManager
     * on this OS.
     */
    private final IoTNetworkManager network = new MultiOsIoTPlatform(true, impl -> { }).factoryNetworkManager();

    private List<String> scan(int niNo) throws Exception {
        BlockingQueue<List<String>> result = new LinkedBlockingQueue<>();
        // enableScanWifi returns true at once and the list arrives on another thread, so the queue
        // waits up to 10 seconds and returns null if no callback arrives.
        assertTrue(network.enableScanWifi(1, niNo, new RequestCallback<Collection<IoTWifiInfo>>() {
            @Override
            public void onSuccess(Collection<IoTWifiInfo> wifis) {
                List<String> rows = new ArrayList<>();
                // getAuthType is used as an ordinal into IoTWifiAuthType.
                wifis.forEach(w -> rows.add(w.getSsid() + "/" + w.getRssi() + "/" + IoTWifiAuthType.values()[w.getAuthType()]));
                result.add(rows);
            }

            @Override
            public void onFailure(int code, String message) {
                result.add(List.of("failure " + message));
            }
        }));
        return result.poll(10, TimeUnit.SECONDS);
    }

    @Test
    void wifiScanParsesTheNmcliTable() throws Exception {
        assertTrue(network instanceof LinuxNetworkManager);
        Path tables = Path.of(System.getenv("NMCLI_WIFI_DIR"));
        Files.createDirectories(tables);
        Files.writeString(tables.resolve("wlan0"),
                String.format(ROW, "IN-USE", "BSSID", "SSID", "MODE", "CHAN", "RATE", "SIGNAL", "BARS", "SECURITY")
                        + String.format(ROW, "", "AA:BB:CC:DD:EE:01", "Garden Net", "Infra", "6", "130 Mbit/s", "82", "***", "WPA2")
                        + String.format(ROW, "*", "AA:BB:CC:DD:EE:02", "Shed", "Infra", "11", "54 Mbit/s", "60", "**", "WPA1 WPA2")
                        + String.format(ROW, "", "AA:BB:CC:DD:EE:03", "Open", "Infra", "1", "54 Mbit/s", "35", "*", "--"));

        // Traced from the table: SIGNAL 82 becomes rssi 82, WPA2 and WPA1 WPA2 both map to
        // WPA2_PSK, -- maps to WEP, and the rows keep their file order.
        assertEquals(List.of("Garden Net/82/WPA2_PSK", "Shed/60/WPA2_PSK", "Open/35/WEP"), scan(0));
        // Index 0 reads the wlan0 table; index 7 has no table file and yields an empty list, not a
        // failure.
        assertEquals(List.of(), scan(7));
    }

    @Test
    void connectivitiesMatchTheKnownInterfaces() throws Exception {
        // Interface name mapped to "type/index"; the eth and end names share the same type and
        // index.
        Map<String, String> known = Map.of("wlan0", "2/0", "wlan1", "2/1", "eth0", "1/0", "eth1", "1/1", "end0", "1/0", "end1", "1/1");
        List<String> expected = new ArrayList<>();
        for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            if (!known.containsKey(ni.getName())) continue;
            // The first IPv4 address of the interface, or "none" when it has no IPv4 address.
            String ipv4 = Collections.list(ni.getInetAddresses()).stream().filter(a -> a instanceof Inet4Address)
                    .map(InetAddress::getHostAddress).findFirst().orElse("none");
            expected.add(known.get(ni.getName()) + "/" + ipv4);
            if (ni.getName().equals("eth0") && ni.getHardwareAddress() != null) {
                // HexFormat.of() gives lowercase hex without separators, for example bytes 0a 1b
                // become 0a1b, and the MAC must match that form.
                assertEquals(HexFormat.of().formatHex(ni.getHardwareAddress()), network.getMacEthernet());
            }
        }
        List<String> actual = new ArrayList<>();
        for (IoTNetworkConnectivity c : network.getNetworkConnectivities()) {
            actual.add(c.getInfType() + "/" + c.getInfNo() + "/"
                    + (c.getStatus() == 2 ? InetAddress.getByAddress(c.getIpV4()).getHostAddress() : "none"));
        }
        Collections.sort(expected);
        Collections.sort(actual);
        assertEquals(expected, actual);
    }
}

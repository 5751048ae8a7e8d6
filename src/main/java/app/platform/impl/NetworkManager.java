/*
 * Reports the device's network interfaces to the platform, picked out by interface name. The
 * constructor reads MAC addresses once, from wlan0 for Wi-Fi and eth0 or end0 for Ethernet, as hex
 * strings, and fills a missing one from the other; the two MAC getters return those cached values.
 * getNetworkConnectivities instead re-reads the interfaces on each call and builds one entry per
 * recognised interface with its number, type, IPv4 address and status.
 */
package app.platform.impl;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import rogo.iot.module.platform.IoTNetworkManager;
import rogo.iot.module.platform.callback.RequestCallback;
import rogo.iot.module.platform.entity.IoTNetworkConnectivity;
import rogo.iot.module.platform.entity.IoTWifiInfo;
import rogo.iot.module.utils.ByteUtil;

public class NetworkManager implements IoTNetworkManager {
    private final String tag = "PiNetworkManager";
    /**
     * Both stay null if no matching interface reports a hardware address, or if reading the
     * interfaces throws.
     */
    String wifiMac, ethernetMac;
    public NetworkManager() {
        try {
            Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
            while (networkInterfaces.hasMoreElements()) {
                NetworkInterface networkInterface = networkInterfaces.nextElement();
                byte[] mac = networkInterface.getHardwareAddress();
                // Interfaces that report no hardware address are skipped.
                if (mac == null) {
                    continue;
                }
                if ("wlan0".equals(networkInterface.getName())) {
                    wifiMac = ByteUtil.bytesToHex(mac);
                } else if ("eth0".equals(networkInterface.getName())) {
                    ethernetMac = ByteUtil.bytesToHex(mac);
                } else if ("end0".equals(networkInterface.getName())) {
                    ethernetMac = ByteUtil.bytesToHex(mac);
                }
            }

            // When only one of the two addresses is found, both getters return it; when neither is
            // found, both return null.
            if (ethernetMac == null) {
                ethernetMac = wifiMac;
            } else  if (wifiMac == null) {
                wifiMac = ethernetMac;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getMacWifi() {
        return wifiMac;
    }

    @Override
    public String getMacEthernet() {
        return ethernetMac;
    }

    @Override
    public Collection<IoTNetworkConnectivity> getNetworkConnectivities() {
        Collection<IoTNetworkConnectivity> connectivities = new ArrayList<>();

        try {
            // Re-read on each call, so the result reflects the current addresses rather than those
            // at construction.
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface networkInterface : interfaces) {
                System.out.println("Hello world! = " + networkInterface.getName());
                // interface type: 2 = wifi, 1 = ethernet
                int no, type;
                // Only wlan0, wlan1, eth0 and end0 are reported; wlan1 is Wi-Fi number 1, and eth0
                // and end0 both report as Ethernet number 0.
                if (networkInterface.getName().equalsIgnoreCase("wlan0")) {
                    no = 0; type = 2;
                } else if (networkInterface.getName().equalsIgnoreCase("wlan1")) {
                    no = 1; type = 2;
                } else if (networkInterface.getName().equalsIgnoreCase("eth0")) {
                    no = 0; type = 1;
                } else if (networkInterface.getName().equalsIgnoreCase("end0")) {
                    no = 0; type = 1;
                } else {
                    continue;
                }

                Enumeration<InetAddress> inetAddresses = networkInterface.getInetAddresses();
                IoTNetworkConnectivity connectivity = new IoTNetworkConnectivity();
                connectivity.setInfNo(no);
                connectivity.setInfType(type);

                // If several addresses are present, the last one that is not IPv6 is the one
                // stored.
                boolean hasIpV4 = false;
                while (inetAddresses.hasMoreElements()) {
                    InetAddress inetAddress = inetAddresses.nextElement();
                    if (inetAddress instanceof Inet6Address) {
                        continue;
                    }
                    // Any address that is not IPv6 reaches this branch and is treated as IPv4.
                    if (inetAddress instanceof InetAddress) {
                        hasIpV4 = true;
                        connectivity.setIpV4(inetAddress.getAddress());
                    }
                }
                // status: 2 = connected, 0 = disconnected
                connectivity.setStatus(hasIpV4 ? 2 : 0);

                // An interface with no IPv4 address is still added, with status 0.
                connectivities.add(connectivity);
            }
        } catch (Exception e) {
        }

        // If reading fails partway, the entries gathered so far are returned; the result is never
        // null.
        return connectivities;
    }

    @Override
    public boolean enableScanWifi(int id, int niNo, RequestCallback<Collection<IoTWifiInfo>> callback) {
        return false;
    }

    @Override
    public boolean disableScanWifi(int id) {
        return false;
    }

    @Override
    public void connectWifi(int trackId, String ssid, String pwd, RequestCallback<IoTNetworkConnectivity> callback) {

    }

    @Override
    public void startSoftApWifi(int trackId, String ssid, String pwd, int channel, int niNo, RequestCallback<IoTNetworkConnectivity> callback) {

    }

    @Override
    public void stopSoftApWifi(int niNo) {

    }
}

/*
 * Lists network interfaces by running a shell command through the ProcessRunner base, keeps only
 * known Wi-Fi and Ethernet names, and after the list ends runs a second shell pipeline per kept
 * interface to fill in its IPv4 address and status. The listener's map is the shared state: onLine
 * fills it during the first command, and onFinished reads it, so address lookups start only once
 * every name has arrived.
 */
package app.platform.impl;

import java.net.InetAddress;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

import rogo.iot.module.platform.callback.RequestCallback;
import rogo.iot.module.platform.entity.IoTNetworkConnectivity;

public class InterfaceListCommand extends ProcessRunner {
    private static final String interfaceListTag = "PiProcessCommandGetNetworkInterfaces";
    private static final String ipAddressCommand = "ip a l %s | awk '/inet/ {print $2}' | awk -F/ '{print $1}'";
    private static final String ipBriefAddressCommand = "ip -brief address show %s | awk '{print $3}' | awk -F/ '{print $1}'";

    public InterfaceListCommand(boolean fakeData, RequestCallback<Collection<IoTNetworkConnectivity>> callback) {
        super("basename -a /sys/class/net/*", new OutputListener() {
            // Keyed by interface name, so a name seen twice replaces its earlier entry.
            HashMap<String, IoTNetworkConnectivity> connectivities = new HashMap<>();

            @Override
            public void onLine(String line) {
                // Index is 0 for wlan0, eth0 and end0, and 1 for wlan1, eth1 and end1.
                int index = 0;
                int type = 0;

                String name = line.trim();

                // interface type: 2 = Wi-Fi, 1 = Ethernet
                switch (name) {
                    case "wlan0":
                        type = 2;
                        break;
                    case "wlan1":
                        type = 2;
                        index = 1;
                        break;
                    case "end0":
                    case "eth0":
                        type = 1;
                        break;
                    case "end1":
                    case "eth1":
                        type = 1;
                        index = 1;
                        break;
                    default:
                        // Other interface names are ignored
                        return;
                }

                IoTNetworkConnectivity infBean = new IoTNetworkConnectivity();
                infBean.setInfNo(index);
                infBean.setInfType(type);

                connectivities.put(name, infBean);
            }

            @Override
            public void onError(String message) {
            }

            @Override
            public void onFinished() {
                try {
                    for (Map.Entry<String, IoTNetworkConnectivity> entry : connectivities.entrySet()) {
                        IoTNetworkConnectivity infBean = entry.getValue();

                        try {
                            // The interface name is substituted into the pipeline and run through
                            // /bin/sh.
                            Process process = Runtime.getRuntime().exec(new String[]{"/bin/sh", "-c", String.format(ipBriefAddressCommand, entry.getKey())});

                            Scanner s = new Scanner(process.getInputStream(), "UTF-8");

                            // Every output line overwrites the status, so the last line decides
                            // it. If there is no output, the status is left unset.
                            while (s.hasNextLine()) {
                                String address = s.nextLine().trim();
                                if (!address.isEmpty() && !address.equals("127.0.0.1")) {
                                    // A loopback or empty line gives status 4 instead, but it
                                    // leaves any address stored by an earlier line.
                                    infBean.setIpV4(InetAddress.getByName(address).getAddress());
                                    infBean.setStatus(2);
                                } else {
                                    infBean.setStatus(4);
                                }
                            }

                            s.close();
                        } catch (Exception ee) {
                        }
                    }

                    // Called once, with the map's values, after every interface has been looked
                    // up.
                    callback.onSuccess(connectivities.values());
                } catch (Exception e) {
                }
            }
        });
    }
}

package app.platform.impl;

import java.util.ArrayList;
import java.util.Collection;

import rogo.iot.module.platform.callback.RequestCallback;
import rogo.iot.module.platform.entity.IoTNetworkConnectivity;
import rogo.iot.module.platform.entity.IoTWifiInfo;

/**
 * Network state from the Linux commands: interfaces from /sys/class/net and ip, Wi-Fi scans from
 * nmcli.
 */
public class LinuxNetworkManager extends NetworkManager {

    @Override
    public Collection<IoTNetworkConnectivity> getNetworkConnectivities() {
        Collection<IoTNetworkConnectivity> connectivities = new ArrayList<>();
        // run() blocks until the command has finished and the callback has had the list.
        new InterfaceListCommand(false, new RequestCallback<Collection<IoTNetworkConnectivity>>() {
            @Override
            public void onSuccess(Collection<IoTNetworkConnectivity> result) {
                connectivities.addAll(result);
            }

            @Override
            public void onFailure(int code, String message) {
            }
        }).run();
        return connectivities;
    }

    @Override
    public boolean enableScanWifi(int id, int niNo, RequestCallback<Collection<IoTWifiInfo>> callback) {
        new WifiListCommand(niNo, callback).start();
        return true;
    }
}

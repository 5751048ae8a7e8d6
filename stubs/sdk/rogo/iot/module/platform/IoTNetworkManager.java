// Stand-in for the IoT SDK that loads this platform: only what the platform's code uses.
package rogo.iot.module.platform;

import java.util.Collection;

import rogo.iot.module.platform.callback.RequestCallback;
import rogo.iot.module.platform.entity.IoTNetworkConnectivity;
import rogo.iot.module.platform.entity.IoTWifiInfo;

public interface IoTNetworkManager {
    String getMacWifi();

    String getMacEthernet();

    Collection<IoTNetworkConnectivity> getNetworkConnectivities();

    boolean enableScanWifi(int id, int niNo, RequestCallback<Collection<IoTWifiInfo>> callback);

    boolean disableScanWifi(int id);

    void connectWifi(int trackId, String ssid, String pwd, RequestCallback<IoTNetworkConnectivity> callback);

    void startSoftApWifi(int trackId, String ssid, String pwd, int channel, int niNo, RequestCallback<IoTNetworkConnectivity> callback);

    void stopSoftApWifi(int niNo);
}

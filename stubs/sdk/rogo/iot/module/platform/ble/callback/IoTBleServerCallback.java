// Stand-in for the IoT SDK that loads this platform: only what the platform's code uses.
package rogo.iot.module.platform.ble.callback;

import java.util.UUID;

public interface IoTBleServerCallback {
    void onConnected(String mac);

    void onDisconnected(String mac);

    void onWriteRequestStatus(UUID characteristicUuid, int status, byte[] data);

    void onNotificationSent();
}

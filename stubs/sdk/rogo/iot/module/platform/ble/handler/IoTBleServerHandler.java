// Stand-in for the IoT SDK that loads this platform: only what the platform's code uses.
package rogo.iot.module.platform.ble.handler;

import java.util.UUID;

import rogo.iot.module.platform.ble.callback.IoTBleServerCallback;

public interface IoTBleServerHandler {
    IoTBleServerHandler addCallback(IoTBleServerCallback callback);

    IoTBleServerHandler createServiceBuilder(UUID uuid, boolean primary);

    IoTBleServerHandler addCharacteristic(UUID uuid, int properties, int permissions);

    IoTBleServerHandler addCharacteristic(UUID uuid, int properties, int permissions, UUID descriptorUuid, int descriptorPermissions);

    IoTBleServerHandler addDescriptor(UUID uuid, int permissions);

    void startBeaconAdvertise(UUID uuid, int majorId, byte[] advertiseData);

    String getMacAdvertise();

    void startAdvertise(UUID[] uuids);

    void stopAdvertise();

    void notifyToCharacteristic(String sId, UUID characteristicUuid, byte[] data);
}

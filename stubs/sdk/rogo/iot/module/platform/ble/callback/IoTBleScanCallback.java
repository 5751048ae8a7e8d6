// Stand-in for the IoT SDK that loads this platform: only what the platform's code uses.
package rogo.iot.module.platform.ble.callback;

public interface IoTBleScanCallback {
}

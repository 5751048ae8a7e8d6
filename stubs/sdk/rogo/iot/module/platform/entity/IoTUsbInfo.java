// Stand-in for the IoT SDK that loads this platform: only what the platform's code uses.
package rogo.iot.module.platform.entity;

import java.util.List;

public class IoTUsbInfo {
    private final List<String> ttys;

    public IoTUsbInfo(List<String> ttys) {
        this.ttys = ttys;
    }

    /**
     * The device paths of the device's serial interfaces, by interface index.
     */
    public List<String> getTtys() {
        return ttys;
    }
}

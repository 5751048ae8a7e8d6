// Stand-in for the IoT SDK that loads this platform: only what the platform's code uses.
package rogo.iot.module.platform;

import java.util.ArrayList;

import rogo.iot.module.platform.entity.IoTUsbInfo;

public abstract class IoTPeripheralManager {

    public enum ConnectType {
        OS_TTY
    }

    public interface IoTUsbAttachedListener {
    }

    public abstract void setUsbAttachedListener(IoTUsbAttachedListener listener);

    public abstract boolean isPermissionGranted(IoTUsbInfo info, boolean requestPermissionIfRequired);

    public abstract void checkCurrentUsbAttached();

    public abstract ArrayList<IoTUsbInfo> getCurrentUsbAttached();

    public abstract IoTDataInOutHandler getUsbDataInOutHandler(IoTUsbInfo info, ConnectType connectType, int interfaceIndex, int speed);

    public abstract IoTDataInOutHandler getTtyDataInOutHandler(String portDev, int speed);
}

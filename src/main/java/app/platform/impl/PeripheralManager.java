/*
 * Provides USB and serial access for the platform. Permission checks always pass and no attached
 * USB devices are listed. Data handlers are built from a tty device path and a line speed.
 */
package app.platform.impl;

import java.util.ArrayList;

import rogo.iot.module.platform.IoTDataInOutHandler;
import rogo.iot.module.platform.IoTPeripheralManager;
import rogo.iot.module.platform.entity.IoTUsbInfo;

public class PeripheralManager extends IoTPeripheralManager {
    private IoTUsbAttachedListener usbAttachedListener;

    @Override
    public void setUsbAttachedListener(IoTUsbAttachedListener listener) {
        usbAttachedListener = listener;
    }

    @Override
    public boolean isPermissionGranted(IoTUsbInfo info, boolean requestPermissionIfRequired) {
        // Always true, so callers never request permission.
        return true;
    }

    @Override
    public void checkCurrentUsbAttached() {

    }

    @Override
    public ArrayList<IoTUsbInfo> getCurrentUsbAttached() {
        return new ArrayList<>();
    }

    @Override
    public IoTDataInOutHandler getUsbDataInOutHandler(IoTUsbInfo info, ConnectType connectType, int interfaceIndex, int speed) {
        System.out.println("getUsbDataInOutHandler::"+connectType);
        // A handler is returned only for OS_TTY connections whose index falls inside the device's
        // tty list. For example, two ttys with index 2 give null.
        if (info.getTtys() != null && interfaceIndex < info.getTtys().size() && connectType == ConnectType.OS_TTY) {
            return new TtyDataInOutHandler(info.getTtys().get(interfaceIndex), speed);
        }
        return null;
    }

    @Override
    public IoTDataInOutHandler getTtyDataInOutHandler(String portDev, int speed) {
        // The path is used as given, with no check that the device exists.
        return new TtyDataInOutHandler(portDev, speed);
    }

}

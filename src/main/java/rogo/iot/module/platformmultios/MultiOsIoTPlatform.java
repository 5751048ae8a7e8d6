/*
 * Platform whose BLE server handler comes from an agent socket connection opened by
 * enableDebianBleTcp, while BLE scanning and BLE connections are left empty. enableDebianBleTcp
 * must succeed before factoryBleServerHandler returns anything but null, since both use the same
 * static fields.
 */
package rogo.iot.module.platformmultios;

import app.platform.impl.AgentBleServerHandler;
import app.platform.impl.BleAgentSocketHandler;
import app.platform.impl.OsType;
import app.platform.impl.ShellUtil;

import rogo.iot.module.platform.IoTContext;
import rogo.iot.module.platform.ble.callback.IoTBleScanCallback;
import rogo.iot.module.platform.ble.handler.IoTBleConnectionHandler;
import rogo.iot.module.platform.ble.handler.IoTBleScanHandler;
import rogo.iot.module.platform.ble.handler.IoTBleServerHandler;
import rogo.iot.module.platform.callback.SuccessStatus;

public class MultiOsIoTPlatform extends MultiOsIoTPlatformBase {

    /**
     * Application directory used by the base class to resolve files and the app root; null means
     * file names are used as given and the root is the system temp directory.
     */
    public static String pathApp = null;

    private static BleAgentSocketHandler mBleTcpHandler;
    private static AgentBleServerHandler bleTcpServerHandler;

    public MultiOsIoTPlatform(ConstructorPlatformCallback callback) {
        super(false, callback);
    }

    public MultiOsIoTPlatform(boolean simulated, ConstructorPlatformCallback callback) {
        super(simulated, callback);
    }

    @Override
    protected IoTBleScanHandler factoryBleScanHandler(IoTContext context) {
        return null;
    }

    @Override
    protected void startScanBle(IoTContext context, IoTBleScanCallback callback) {

    }

    @Override
    protected void stopScanBle() {

    }

    @Override
    protected IoTBleServerHandler factoryBleServerHandler(IoTContext context) {
        return bleTcpServerHandler;
    }

    @Override
    protected IoTBleConnectionHandler factoryBleConnectionHandler(IoTContext context) {
        return null;
    }

    @Override
    protected void simulatorPlatformKeyPress(int keyPadNo) {

    }

    public static void enableDebianBleTcp(SuccessStatus status) {
        // Only a connected handler is stored, so a failed attempt leaves both fields null and a
        // later call tries again; once connected, further calls report true without reconnecting.
        if (mBleTcpHandler == null) {
            BleAgentSocketHandler bleAgentSocketHandler = new BleAgentSocketHandler();
            bleAgentSocketHandler.connect(s -> {
                if (s) {
                    mBleTcpHandler = bleAgentSocketHandler;
                    bleTcpServerHandler = new AgentBleServerHandler(mBleTcpHandler);
                }
                status.onStatus(s);
            });
        } else {
            status.onStatus(true);
        }
    }


    @Override
    protected void rebootOs() {
        // On any other OS the call does nothing.
        if(OsType.current == OsType.Linux) {
            ShellUtil.reboot();
        }
    }
}

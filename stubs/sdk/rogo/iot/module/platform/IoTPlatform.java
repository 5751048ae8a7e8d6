// Stand-in for the IoT SDK that loads this platform: only what the platform's code uses.
package rogo.iot.module.platform;

import java.io.File;
import java.util.HashMap;

import rogo.iot.module.platform.ble.callback.IoTBleScanCallback;
import rogo.iot.module.platform.ble.handler.IoTBleConnectionHandler;
import rogo.iot.module.platform.ble.handler.IoTBleScanHandler;
import rogo.iot.module.platform.ble.handler.IoTBleServerHandler;
import rogo.iot.module.platform.dao.DaoEntityHandler;
import rogo.iot.module.platform.dao.IDao;
import rogo.iot.module.platform.localnwk.IoTMDnsDiscoveryHandler;
import rogo.iot.module.platform.localnwk.IoTMDnsServiceHandler;

/**
 * The platform type that the SDK builds and calls through its factories.
 */
public abstract class IoTPlatform {

    public interface IoTPlatformServiceCallback {
        void onPlatformServiceStarted();
    }

    protected ILogR facLogR() {
        return factoryLogR();
    }

    protected File getRootDir() {
        return getRootDirApp();
    }

    protected abstract IoTBleScanHandler factoryBleScanHandler(IoTContext context);

    protected abstract void startScanBle(IoTContext context, IoTBleScanCallback callback);

    protected abstract void stopScanBle();

    protected abstract IoTBleServerHandler factoryBleServerHandler(IoTContext context);

    protected abstract IoTBleConnectionHandler factoryBleConnectionHandler(IoTContext context);

    protected abstract void simulatorPlatformKeyPress(int keyPadNo);

    protected abstract void rebootOs();

    protected abstract void startPlatformServiceImpl(IoTPlatformServiceCallback callback);

    protected abstract void resetIoTAppData();

    protected abstract IoTContext factoryContext();

    protected abstract IDao factoryDao(IoTContext context, String databaseName, int databaseVersion, Class[] classes,
                                       DaoEntityHandler.DaoEntityHandlerCallback daoEntityHandlerCallback,
                                       HashMap<String, Integer> migrateRenameStru);

    protected abstract IoTRunnableHandler factoryRunnableHandler();

    protected abstract IoTPreferenceUtil factoryPreferenceUtil(String name);

    protected abstract ILogR factoryLogR();

    protected abstract IoTPeripheralManager factoryPeripheralManager();

    protected abstract IoTNetworkManager factoryNetworkManager();

    protected abstract IoTMDnsServiceHandler factoryMDnsServiceHandler();

    protected abstract IoTMDnsDiscoveryHandler factoryMDnsDiscoveryHandler();

    protected abstract File factoryFile(String fileName);

    protected abstract File getRootDirApp();
}

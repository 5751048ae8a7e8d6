/*
 * Supplies the factories an IoTPlatform needs: SQLite DAOs, file-backed preferences, a
 * StdoutLogger, mDNS handlers, and peripheral and network managers picked by OsType.current. The
 * constructor creates the shared preference store and sets the shell switch, then calls back
 * synchronously with the instance. Peripheral and network managers are created once per instance
 * and cached, while contexts, runnable handlers, DAOs and mDNS handlers are new on every call.
 * File paths resolve against MultiOsIoTPlatform.pathApp when it is set.
 */
package rogo.iot.module.platformmultios;

import java.io.File;
import java.util.HashMap;

import app.platform.impl.AgentContext;
import app.platform.impl.FilePreference;
import app.platform.impl.LinuxNetworkManager;
import app.platform.impl.LinuxPeripheralManager;
import app.platform.impl.MDnsDiscoveryHandler;
import app.platform.impl.MDnsServiceHandler;
import app.platform.impl.NetworkManager;
import app.platform.impl.OsType;
import app.platform.impl.PeripheralManager;
import app.platform.impl.RunnableHandlerImpl;
import app.platform.impl.ShellUtil;
import app.platform.impl.SqliteAppConnection;
import app.platform.impl.SqliteAppHandler;
import app.platform.impl.StdoutLogger;

import rogo.iot.module.platform.ILogR;
import rogo.iot.module.platform.IoTContext;
import rogo.iot.module.platform.IoTNetworkManager;
import rogo.iot.module.platform.IoTPeripheralManager;
import rogo.iot.module.platform.IoTPlatform;
import rogo.iot.module.platform.IoTPreferenceUtil;
import rogo.iot.module.platform.IoTRunnableHandler;
import rogo.iot.module.platform.dao.DaoColumnConverter;
import rogo.iot.module.platform.dao.DaoEntityHandler;
import rogo.iot.module.platform.dao.IDao;
import rogo.iot.module.platform.daofile.IDaoFile;
import rogo.iot.module.platform.localnwk.IoTMDnsDiscoveryHandler;
import rogo.iot.module.platform.localnwk.IoTMDnsServiceHandler;

public abstract class MultiOsIoTPlatformBase extends IoTPlatform {
    private final String TAG = "CommonIoTPlatform";
    /**
     * Static, so each new platform replaces it, and every FilePreference made afterwards reads and
     * writes this one store.
     */
    public static IDaoFile prefDaoFile;

    public MultiOsIoTPlatformBase(boolean simulated, ConstructorPlatformCallback callback) {
        prefDaoFile = new IDaoFile(new File(getRootDir().getAbsolutePath() + "/pref"));
        ShellUtil.enabled = !simulated;
        ILogR.D(TAG, "connectDb");
        ILogR.setInstance(facLogR());
        // The callback runs inside the constructor, before any subclass constructor body;
        // MultiOsIoTPlatform's constructors have nothing after super, so the object it receives is
        // already set up.
        callback.onSuccess(this);
    }

    @Override
    protected void startPlatformServiceImpl(IoTPlatformServiceCallback callback) {
        callback.onPlatformServiceStarted();
    }

    @Override
    protected void resetIoTAppData() {
        if(prefDaoFile!=null)
            prefDaoFile.clearData();
    }

    /*
        Context can be constructed directly
    */
    @Override
    protected IoTContext factoryContext() {
        return new AgentContext();
    }

    @Override
    protected IDao factoryDao(
            IoTContext context,
            String databaseName,
            int databaseVersion,
            Class[] classes,
            DaoEntityHandler.DaoEntityHandlerCallback daoEntityHandlerCallback,
            HashMap<String, Integer> migrateRenameStru) {
        return new SqliteAppHandler(new SqliteAppConnection(databaseName, databaseVersion)) {
            @Override
            protected Class[] classEntities() {
                return classes;
            }

            @Override
            public DaoColumnConverter getConverter(Class type) {
                // Without a callback every column type gets a null converter.
                if(daoEntityHandlerCallback ==null)return null;
                return daoEntityHandlerCallback.getConverter(type);
            }
        };
    }

    @Override
    protected IoTRunnableHandler factoryRunnableHandler() {
        return new RunnableHandlerImpl();
    }

    @Override
    protected IoTPreferenceUtil factoryPreferenceUtil(String name) {
        return new FilePreference(name, prefDaoFile);
    }

    @Override
    protected ILogR factoryLogR() {
        return new StdoutLogger();
    }

    PeripheralManager peripheralManager;

    @Override
    protected IoTPeripheralManager factoryPeripheralManager() {
        // Created on the first call and reused afterwards, so the OS check runs only once per
        // instance.
        if (peripheralManager == null) {
            if (OsType.current == OsType.Linux) {
                peripheralManager = new LinuxPeripheralManager();
            } else {
                peripheralManager = new PeripheralManager();
            }
        }

        return peripheralManager;
    }

    IoTNetworkManager networkManager;

    @Override
    protected IoTNetworkManager factoryNetworkManager() {
        // Same lazy, per-instance caching as the peripheral manager.
        if (networkManager == null) {
            if (OsType.current == OsType.Linux) {
                networkManager = new LinuxNetworkManager();
            } else {
                networkManager = new NetworkManager();
            }
        }

        return networkManager;
    }

    @Override
    protected IoTMDnsServiceHandler factoryMDnsServiceHandler() {
        return new MDnsServiceHandler();
    }

    @Override
    protected IoTMDnsDiscoveryHandler factoryMDnsDiscoveryHandler() {
        return new MDnsDiscoveryHandler();
    }

    @Override
    protected File factoryFile(String fileName) {
        // pathApp is joined to fileName with no separator added, so pathApp must end with one:
        // "/opt/app/" and "data.db" give "/opt/app/data.db", while "/opt/app" would give
        // "/opt/appdata.db".
        if (MultiOsIoTPlatform.pathApp != null) {
            return new File(MultiOsIoTPlatform.pathApp + fileName);
        }
        return new File(fileName);
    }

    @Override
    protected File getRootDirApp() {
        if (MultiOsIoTPlatform.pathApp != null) {
            return new File(MultiOsIoTPlatform.pathApp);
        }
        // Without pathApp the app root falls back to the JVM's temp directory.
        return new File(System.getProperty("java.io.tmpdir"));
    }

    /**
     * Receives the platform from inside its constructor, once the preference store is created and
     * ILogR's instance is set.
     */
    public interface ConstructorPlatformCallback {
        public abstract void onSuccess(MultiOsIoTPlatformBase impl);
    }
}

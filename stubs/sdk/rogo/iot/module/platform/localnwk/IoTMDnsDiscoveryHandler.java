// Stand-in for the IoT SDK that loads this platform: only what the platform's code uses.
package rogo.iot.module.platform.localnwk;

import rogo.iot.module.platform.localnwk.callback.IoTMDnsDiscoveryCallback;

public interface IoTMDnsDiscoveryHandler {
    void addCallback(IoTMDnsDiscoveryCallback callback);

    void discoverService(String serviceType);

    void stopDiscovery();
}

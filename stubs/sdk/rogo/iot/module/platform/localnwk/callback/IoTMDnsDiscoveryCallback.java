// Stand-in for the IoT SDK that loads this platform: only what the platform's code uses.
package rogo.iot.module.platform.localnwk.callback;

import rogo.iot.module.platform.entity.IoTMDnsServiceInfo;

public interface IoTMDnsDiscoveryCallback {
    void onServiceFound(IoTMDnsServiceInfo info);

    void onServiceLost(IoTMDnsServiceInfo info);
}

// Stand-in for the IoT SDK that loads this platform: only what the platform's code uses.
package rogo.iot.module.platform.localnwk;

public interface IoTMDnsServiceHandler {
    void registerService(String serviceType, String name, int port);

    void unregisterService();
}

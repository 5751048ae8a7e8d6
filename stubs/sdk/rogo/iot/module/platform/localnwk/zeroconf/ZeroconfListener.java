// Stand-in for the IoT SDK that loads this platform: only what the platform's code uses.
package rogo.iot.module.platform.localnwk.zeroconf;

public interface ZeroconfListener {
    void serviceAnnounced(Service service);

    void serviceModified(Service service);

    void serviceExpired(Service service);
}

/*
 * Filters mDNS events from one Zeroconf instance down to a single TCP service type and passes them
 * to one callback as IoTMDnsServiceInfo values. discoverService builds the type string, removes
 * any earlier listener through stopDiscovery, then registers a new listener; stopDiscovery removes
 * it again. An announced or modified service gives one onServiceFound per IPv4 address, and an
 * expired one gives a single onServiceLost with an empty host. The listener reads the callback
 * field when each event arrives, so addCallback may be called before or after discovery starts,
 * and a null callback drops the events.
 */
package app.platform.impl;

import java.net.Inet4Address;
import java.net.InetAddress;

import rogo.iot.module.platform.ILogR;
import rogo.iot.module.platform.entity.IoTMDnsServiceInfo;
import rogo.iot.module.platform.localnwk.IoTMDnsDiscoveryHandler;
import rogo.iot.module.platform.localnwk.callback.IoTMDnsDiscoveryCallback;
import rogo.iot.module.platform.localnwk.zeroconf.Service;
import rogo.iot.module.platform.localnwk.zeroconf.Zeroconf;
import rogo.iot.module.platform.localnwk.zeroconf.ZeroconfListener;

public class MDnsDiscoveryHandler implements IoTMDnsDiscoveryHandler {
    private final String tag = "CommonMDnsDiscoveryHandler";
    /**
     * Holds one callback at a time; a later addCallback replaces the earlier one.
     */
    private IoTMDnsDiscoveryCallback callback;
    private ZeroconfListener listener;
    private String serviceType;

    /**
     * Created once per handler with IPv4 on and IPv6 off; every listener is added to and removed
     * from this same instance.
     */
    private Zeroconf zeroconf = new Zeroconf().setIPv4(true).setIPv6(false);

    @Override
    public void addCallback(IoTMDnsDiscoveryCallback callback) {
        this.callback = callback;
    }

    @Override
    public void discoverService(String serviceType) {
        try {
            System.out.println("discoverService::"+serviceType);
            // Example: "hue" becomes "_hue._tcp", and events are matched against this exact string
            // by equals.
            this.serviceType = "_"+serviceType+"._tcp";
            // Removes the listener from an earlier call so repeated calls leave only one
            // registered; otherwise each call would add another listener and every event would be
            // reported once per listener.
            stopDiscovery();
            listener =  new ZeroconfListener() {
                @Override
                public void serviceAnnounced(Service service) {
                    // Any other service type seen on the network is ignored here and in the two
                    // handlers below.
                    if (!MDnsDiscoveryHandler.this.serviceType.equals(service.getType())) {
                        return;
                    }
                    // A service with two IPv4 addresses gives two callbacks; IPv6 addresses are
                    // skipped, and a service with no IPv4 address gives none.
                    for (InetAddress inetAddress : service.getAddresses()) {
                        if (inetAddress instanceof Inet4Address) {
                            ILogR.D(tag, "serviceAnnounced:inetAddress", inetAddress.getHostAddress());
                            if (callback != null)
                                callback.onServiceFound(new IoTMDnsServiceInfo(service.getPort(),
                                        service.getName(), service.getType(), inetAddress.getHostAddress()));
                        }
                    }

                }
                @Override
                public void serviceModified(Service service) {
                    if (!MDnsDiscoveryHandler.this.serviceType.equals(service.getType())) {
                        return;
                    }

                    // A modified service is reported through onServiceFound too, so the callback
                    // sees a change as a fresh find.
                    for (InetAddress inetAddress : service.getAddresses()) {
                        if (inetAddress instanceof Inet4Address) {
                            if (callback != null)
                                callback.onServiceFound(new IoTMDnsServiceInfo(service.getPort(),
                                        service.getName(), service.getType(), inetAddress.getHostAddress()));
                        }
                    }

                }
                @Override
                public void serviceExpired(Service service) {
                    if (!MDnsDiscoveryHandler.this.serviceType.equals(service.getType())) {
                        return;
                    }

                    ILogR.D(tag, "serviceExpired", service.getType(),service.getPort(),service.getDomain(),service.getName());
                    // The host is an empty string because the expired service's addresses are not
                    // read.
                    if (callback != null)
                        callback.onServiceLost(new IoTMDnsServiceInfo(service.getPort(),
                                service.getName(), service.getType(), ""));
                }

            };
            zeroconf.addListener(listener);
        } catch (Exception e) {
            System.out.println("discoverService::"+e.getMessage());
        }
    }

    @Override
    public void stopDiscovery() {
        System.out.println("stopDiscovery::");
        try {
            // Does nothing when no listener is registered; clearing the field makes a second call
            // a no-op.
            if (listener != null) {
                zeroconf.removeListener(listener);
                listener = null;
            }
        } catch (Exception e) {
            System.out.println("stopDiscovery::"+e.getMessage());
        }
    }
}

/*
 * Announces one TCP service over mDNS through the handler's own Zeroconf instance and withdraws it
 * on request. registerService cancels any service held from an earlier call before building and
 * announcing the new one, so the handler holds at most one announcement.
 */
package app.platform.impl;

import rogo.iot.module.platform.localnwk.IoTMDnsServiceHandler;
import rogo.iot.module.platform.localnwk.zeroconf.Service;
import rogo.iot.module.platform.localnwk.zeroconf.Zeroconf;

public class MDnsServiceHandler implements IoTMDnsServiceHandler {
    private final String tag = "CommonMDnsServiceHandler";
    private Zeroconf zeroconf = new Zeroconf().setIPv4(true).setIPv6(false);

    Service service;
    @Override
    public void registerService(String serviceType, String name, int port) {
        System.out.println("registerService for MDNS:"+serviceType+":"+name+":port ="+port);

        try {
            // A service announced earlier is withdrawn first, so it cannot be left announcing.
            unregisterService();
            // The type gets the same wrapping as in discovery: "hub" becomes "_hub._tcp".
            service = new Service.Builder().setName(name).setType("_"+serviceType+"._tcp")
                    .setPort(port).build(zeroconf);
            service.announce();
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }
    }

    @Override
    public void unregisterService() {
        if (service != null) {
            service.cancel();
            // Cleared so a second unregister, or the one at the start of registerService, does
            // nothing.
            service = null;
        }
    }
}

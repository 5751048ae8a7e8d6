/*
 * Checks mDNS on a simulated platform. Discovery for type "garden" must report an announcement
 * from the same process with port, name, "_garden._tcp" and host 127.0.0.1. After unregistering,
 * it must report the loss with an empty host. After stopDiscovery it must report nothing more. The
 * host is wrapped in brackets in the lost event so that an empty value shows up in the expected
 * text.
 */
package rogo.iot.module.platformmultios;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import rogo.iot.module.platform.entity.IoTMDnsServiceInfo;
import rogo.iot.module.platform.localnwk.IoTMDnsDiscoveryHandler;
import rogo.iot.module.platform.localnwk.IoTMDnsServiceHandler;
import rogo.iot.module.platform.localnwk.callback.IoTMDnsDiscoveryCallback;

class MDnsTest {

    @Test
    void announcedServiceIsFoundThenLost() throws Exception {
        MultiOsIoTPlatform platform = new MultiOsIoTPlatform(true, impl -> { });
        BlockingQueue<String> events = new LinkedBlockingQueue<>();
        IoTMDnsDiscoveryHandler discovery = platform.factoryMDnsDiscoveryHandler();
        discovery.addCallback(new IoTMDnsDiscoveryCallback() {
            @Override
            public void onServiceFound(IoTMDnsServiceInfo info) {
                events.add("found " + info.getPort() + " " + info.getName() + " " + info.getType() + " " + info.getHost());
            }

            @Override
            public void onServiceLost(IoTMDnsServiceInfo info) {
                events.add("lost " + info.getName() + " " + info.getType() + " [" + info.getHost() + "]");
            }
        });
        discovery.discoverService("garden");
        IoTMDnsServiceHandler other = platform.factoryMDnsServiceHandler();
        // This service has another type and is registered first, so a discovery that does not
        // filter by type would make the first event fail the assert below.
        other.registerService("other", "fan", 8124);
        IoTMDnsServiceHandler announcer = platform.factoryMDnsServiceHandler();
        announcer.registerService("garden", "pump", 8123);

        assertEquals("found 8123 pump _garden._tcp 127.0.0.1", events.poll(20, TimeUnit.SECONDS));
        announcer.unregisterService();
        assertEquals("lost pump _garden._tcp []", events.poll(20, TimeUnit.SECONDS));

        discovery.stopDiscovery();
        announcer.registerService("garden", "valve", 8125);
        // Discovery is stopped, so a new garden announcement must raise no event within 5 seconds.
        assertNull(events.poll(5, TimeUnit.SECONDS));
        // Both announcements are withdrawn so that they do not outlast the test.
        other.unregisterService();
        announcer.unregisterService();
    }
}

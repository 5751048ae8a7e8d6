// Stand-in for the IoT SDK that loads this platform: only what the platform's code uses.
package rogo.iot.module.platform.localnwk.zeroconf;

import java.io.IOException;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceListener;
import javax.jmdns.ServiceTypeListener;

/**
 * mDNS through JmDNS, bound to the address of the system property "zeroconf.address" (loopback by
 * default). JmDNS is created at the first announce or listener.
 */
public class Zeroconf {
    private JmDNS jmdns;
    private final Map<ZeroconfListener, TypeWatcher> watchers = new HashMap<>();

    /**
     * The family follows the bound address; the flags are kept for the callers' chaining.
     */
    public Zeroconf setIPv4(boolean enabled) {
        return this;
    }

    public Zeroconf setIPv6(boolean enabled) {
        return this;
    }

    synchronized JmDNS jmdns() throws IOException {
        if (jmdns == null) {
            jmdns = JmDNS.create(InetAddress.getByName(System.getProperty("zeroconf.address", "127.0.0.1")));
        }
        return jmdns;
    }

    /**
     * Delivers the services of every type to the listener.
     */
    public void addListener(ZeroconfListener listener) throws IOException {
        TypeWatcher watcher = new TypeWatcher(listener);
        watchers.put(listener, watcher);
        jmdns().addServiceTypeListener(watcher);
    }

    public void removeListener(ZeroconfListener listener) {
        TypeWatcher watcher = watchers.remove(listener);
        if (watcher != null) watcher.stop();
    }

    /**
     * Listens to each type as it appears; the first resolve of a service announces it, later ones
     * modify it.
     */
    private class TypeWatcher implements ServiceTypeListener, ServiceListener {
        private final ZeroconfListener listener;
        private final Set<String> types = ConcurrentHashMap.newKeySet();
        private final Set<String> resolved = ConcurrentHashMap.newKeySet();
        private volatile boolean stopped;

        TypeWatcher(ZeroconfListener listener) {
            this.listener = listener;
        }

        @Override
        public void serviceTypeAdded(ServiceEvent event) {
            if (!stopped && types.add(event.getType())) jmdns.addServiceListener(event.getType(), this);
        }

        @Override
        public void subTypeForServiceTypeAdded(ServiceEvent event) {
        }

        @Override
        public void serviceAdded(ServiceEvent event) {
            // Asks for the service's details; JmDNS then calls serviceResolved.
            if (!stopped) jmdns.requestServiceInfo(event.getType(), event.getName());
        }

        @Override
        public void serviceResolved(ServiceEvent event) {
            if (stopped) return;
            if (resolved.add(event.getType() + event.getName())) {
                listener.serviceAnnounced(new Service(event.getInfo(), Zeroconf.this));
            } else {
                listener.serviceModified(new Service(event.getInfo(), Zeroconf.this));
            }
        }

        @Override
        public void serviceRemoved(ServiceEvent event) {
            resolved.remove(event.getType() + event.getName());
            if (!stopped) listener.serviceExpired(new Service(event.getInfo(), Zeroconf.this));
        }

        void stop() {
            stopped = true;
            jmdns.removeServiceTypeListener(this);
            for (String type : types) {
                jmdns.removeServiceListener(type, this);
            }
        }
    }
}

// Stand-in for the IoT SDK that loads this platform: only what the platform's code uses.
package rogo.iot.module.platform.localnwk.zeroconf;

import java.io.IOException;
import java.net.InetAddress;

import javax.jmdns.ServiceInfo;

/**
 * A service to announce, or one that was found; its type is "_app._proto" without the domain.
 */
public class Service {
    private final ServiceInfo info;
    private final Zeroconf zeroconf;

    Service(ServiceInfo info, Zeroconf zeroconf) {
        this.info = info;
        this.zeroconf = zeroconf;
    }

    public void announce() throws IOException {
        zeroconf.jmdns().registerService(info);
    }

    public void cancel() {
        try {
            zeroconf.jmdns().unregisterService(info);
        } catch (IOException ignored) {
        }
    }

    public String getName() {
        return info.getName();
    }

    public String getType() {
        return "_" + info.getApplication() + "._" + info.getProtocol();
    }

    public String getDomain() {
        return info.getDomain();
    }

    public int getPort() {
        return info.getPort();
    }

    public InetAddress[] getAddresses() {
        return info.getInetAddresses();
    }

    public static class Builder {
        private String name;
        private String type;
        private int port;

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        public Builder setType(String type) {
            this.type = type;
            return this;
        }

        public Builder setPort(int port) {
            this.port = port;
            return this;
        }

        public Service build(Zeroconf zeroconf) {
            return new Service(ServiceInfo.create(type + ".local.", name, port, ""), zeroconf);
        }
    }
}

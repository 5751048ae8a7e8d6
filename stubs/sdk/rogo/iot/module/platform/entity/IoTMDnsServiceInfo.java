// Stand-in for the IoT SDK that loads this platform: only what the platform's code uses.
package rogo.iot.module.platform.entity;

public class IoTMDnsServiceInfo {
    private final int port;
    private final String name;
    private final String type;
    private final String host;

    public IoTMDnsServiceInfo(int port, String name, String type, String host) {
        this.port = port;
        this.name = name;
        this.type = type;
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getHost() {
        return host;
    }
}

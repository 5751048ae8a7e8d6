// Stand-in for the IoT SDK that loads this platform: only what the platform's code uses.
package rogo.iot.module.platform.entity;

public class IoTNetworkConnectivity {
    private int infNo;
    private int infType;
    private int status;
    private byte[] ipV4;

    public int getInfNo() {
        return infNo;
    }

    public void setInfNo(int infNo) {
        this.infNo = infNo;
    }

    public int getInfType() {
        return infType;
    }

    public void setInfType(int infType) {
        this.infType = infType;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public byte[] getIpV4() {
        return ipV4;
    }

    public void setIpV4(byte[] ipV4) {
        this.ipV4 = ipV4;
    }
}

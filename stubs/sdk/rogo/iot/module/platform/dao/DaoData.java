// Stand-in for the IoT SDK that loads this platform: only what the platform's code uses.
package rogo.iot.module.platform.dao;

public enum DaoData {
    INT, LONG, BOOLEAN, STRING, INTARRAY, STRINGARRAY, BYTEARRAY
}

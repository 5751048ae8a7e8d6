// Stand-in for the IoT SDK that loads this platform: only what the platform's code uses.
package rogo.iot.module.platform.define;

/**
 * Ordinals are what is stored, so the order is fixed.
 */
public enum IoTWifiAuthType {
    WEP, WPA_PSK, WPA2_PSK, WPA3_PSK
}

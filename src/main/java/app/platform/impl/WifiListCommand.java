/*
 * Scans Wi-Fi networks on interface wlan<index> with nmcli and turns each row of its table into an
 * IoTWifiInfo. The first line's headers are kept and used to slice every later line into columns.
 * Rows accumulate in a list that onFinished hands to the callback, while onError reports failure
 * with code -1.
 */
package app.platform.impl;

import java.util.ArrayList;
import java.util.Collection;

import rogo.iot.module.platform.callback.RequestCallback;
import rogo.iot.module.platform.define.IoTWifiAuthType;
import rogo.iot.module.platform.entity.IoTWifiInfo;

public class WifiListCommand extends ProcessRunner {

    public WifiListCommand(int index, RequestCallback<Collection<IoTWifiInfo>> callback) {
        super(String.format("nmcli dev wifi list ifname wlan%d", index), new OutputListener() {

            boolean firstLine = true;
            ArrayList<String> headers;
            ArrayList<IoTWifiInfo> wifiList = new ArrayList<>();

            @Override
            public void onLine(String line) {
                if (firstLine) {
                    firstLine = false;
                    headers = splitArgs(line);
                } else {
                    String[] columnArray = sliceByTokens(headers, line);

                    IoTWifiInfo info = new IoTWifiInfo();

                    // Column 8 is tested for WPA3 first, so a row listing "WPA2 WPA3" is reported
                    // as WPA3; text with no WPA tag, including an empty column, maps to WEP.
                    if (columnArray[8].contains("WPA3")) {
                        info.setAuthType(IoTWifiAuthType.WPA3_PSK.ordinal());
                    } else if (columnArray[8].contains("WPA2")) {
                        info.setAuthType(IoTWifiAuthType.WPA2_PSK.ordinal());
                    } else if (columnArray[8].contains("WPA1")) {
                        info.setAuthType(IoTWifiAuthType.WPA_PSK.ordinal());
                    } else {
                        info.setAuthType(IoTWifiAuthType.WEP.ordinal());
                    }

                    // Column 6 must hold an integer; other text makes parseInt throw
                    // NumberFormatException.
                    info.setRssi(Integer.parseInt(columnArray[6]));

                    info.setSsid(columnArray[2]);

                    wifiList.add(info);
                }
            }

            @Override
            public void onError(String message) {
                callback.onFailure(-1, message);
            }

            @Override
            public void onFinished() {
                callback.onSuccess(wifiList);
            }
        });
    }
}

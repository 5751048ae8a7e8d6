/*
 * Detects the host OS once, when the enum is first used, by matching the lower-cased os.name
 * property; if that property is absent it defaults to "generic", which gives Other.
 */
package app.platform.impl;

import java.util.Locale;

public enum OsType {
    Windows, MacOS, Linux, Other;

    public static OsType current;


    static {
        String osName = System.getProperty("os.name", "generic").toLowerCase(Locale.ENGLISH);
        // Checked before "win" because "darwin" contains "win".
        if ((osName.contains("mac")) || (osName.contains("darwin")))      {
            current= MacOS;

        } else if (osName.contains("win")) {
current= Windows;
        } else if (osName.contains("nux")) {
                     current= Linux;
        } else current= Other;

    }




    public static OsType[] copyValues() {
        return values().clone();
    }

    public static OsType fromName(String name) {
        return Enum.valueOf(OsType.class, name);
    }
}

// Stand-in for the IoT SDK that loads this platform: only what the platform's code uses.
package rogo.iot.module.platform;

import java.util.Arrays;
import java.util.stream.Collectors;

public abstract class ILogR {
    private static ILogR instance;

    public static void setInstance(ILogR logR) {
        instance = logR;
    }

    /**
     * Joins the parts with spaces into one message; does nothing while no instance is set.
     */
    public static void D(String tag, Object... parts) {
        if (instance != null) instance.logD(tag, join(parts));
    }

    public static void E(String tag, Object... parts) {
        if (instance != null) instance.logE(tag, join(parts));
    }

    private static String join(Object[] parts) {
        return Arrays.stream(parts).map(String::valueOf).collect(Collectors.joining(" "));
    }

    public abstract void logE(String tag, String msg);

    public abstract void logE(String tag, String msg, Exception ex);

    public abstract void logD(String tag, String msg);

    public abstract void logV(String tag, String msg);

    public abstract void logI(String tag, String msg);
}

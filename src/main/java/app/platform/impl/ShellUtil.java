package app.platform.impl;

/**
 * Runs the platform's OS commands, or nothing while disabled (simulated mode).
 */
public class ShellUtil {
    public static boolean enabled = true;

    public static void reboot() {
        (enabled ? new ProcessRunner("reboot", null) : new NoOpCommand()).run();
    }
}

/*
 * Builds a simulated platform with pathApp in a temp folder while stdout is captured. It checks
 * that the build callback receives the same instance and that ILogR.D prints to stdout. It also
 * checks that simulation disables ShellUtil, that startPlatformServiceImpl runs its callback
 * before returning, and that factoryFile resolves names under pathApp.
 */
package rogo.iot.module.platformmultios;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.platform.impl.AgentContext;
import app.platform.impl.ShellUtil;
import rogo.iot.module.platform.ILogR;

class PlatformStartTest {

    @Test
    void simulatedPlatformStartsWithStdoutLogging(@TempDir Path dir) {
        // pathApp is static, so it is set before construction; with the trailing slash, garden.db
        // resolves to dir/garden.db.
        MultiOsIoTPlatform.pathApp = dir + "/";
        AtomicReference<MultiOsIoTPlatformBase> built = new AtomicReference<>();
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        System.setOut(new PrintStream(captured, true));
        MultiOsIoTPlatform platform;
        try {
            platform = new MultiOsIoTPlatform(true, built::set);
            ILogR.D("Start", "up", 1);
        } finally {
            // stdout is restored in finally so that a failing construction does not leave it
            // redirected for later tests.
            System.setOut(stdout);
        }

        assertSame(platform, built.get());
        // The expected text shows the log format: the LOGRD_ prefix, the tag, a colon, then the
        // remaining arguments separated by spaces.
        assertTrue(captured.toString().contains("LOGRD_Start:up 1"), captured.toString());
        assertFalse(ShellUtil.enabled);
        AtomicBoolean started = new AtomicBoolean();
        platform.startPlatformServiceImpl(() -> started.set(true));
        // Checked right after the call, so the callback must run synchronously.
        assertTrue(started.get());
        assertTrue(platform.factoryContext() instanceof AgentContext);
        assertEquals(new File(dir.toFile(), "garden.db"), platform.factoryFile("garden.db"));
    }
}

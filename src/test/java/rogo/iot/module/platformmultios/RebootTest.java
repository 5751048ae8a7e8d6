/*
 * Checks that rebootOs runs the reboot command only when the platform is not simulated. The reboot
 * command found first on PATH records each call in the REBOOT_RECORD file. Also checks that
 * ProcessRunner with a null listener finishes even when the command writes a megabyte to both
 * stdout and stderr.
 */
package rogo.iot.module.platformmultios;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.junit.jupiter.api.Test;

import app.platform.impl.ProcessRunner;

class RebootTest {

    @Test
    void rebootRunsOnlyWhenNotSimulated() throws Exception {
        // Never reach the machine's own reboot: the stand-in must come first on PATH.
        assertEquals(Path.of("stubs/bin").toAbsolutePath().toString(), System.getenv("PATH").split(":")[0]);
        Path record = Path.of(System.getenv("REBOOT_RECORD"));
        Files.deleteIfExists(record);

        new MultiOsIoTPlatform(true, impl -> { }).rebootOs();
        // A simulated platform must not run the command, so no record file appears.
        assertFalse(Files.exists(record));

        new MultiOsIoTPlatform(false, impl -> { }).rebootOs();
        assertTrue(Files.exists(record));
    }

    @Test
    void aCommandRunWithoutListenerEndsWhateverItPrints() {
        // The 10-second limit fails the test if run blocks, as a process can when its output pipes
        // fill and nobody reads them.
        assertTimeoutPreemptively(Duration.ofSeconds(10),
                () -> new ProcessRunner("head -c 1000000 /dev/zero; head -c 1000000 /dev/zero >&2", null).run());
    }
}

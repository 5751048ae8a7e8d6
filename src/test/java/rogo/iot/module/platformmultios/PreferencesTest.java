/*
 * Tests the file-backed preferences. Values of each type set through the platform must reach
 * pref/<name> under pathApp as JSON text after a delayed save, and a new platform must read them
 * back. resetIoTAppData and an empty file must both read as no value. A change made while a save
 * is being written must also be saved. The last test checks getters with and without defaults,
 * removal of one key and clearing.
 */
package rogo.iot.module.platformmultios;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.platform.impl.FilePreference;
import rogo.iot.module.platform.IoTPreferenceUtil;
import rogo.iot.module.platform.daofile.IDaoFile;

class PreferencesTest {

    @Test
    void valuesAreSavedAndReadBackByANewPlatform(@TempDir Path dir) throws Exception {
        MultiOsIoTPlatform.pathApp = dir + "/";
        MultiOsIoTPlatform platform = new MultiOsIoTPlatform(true, impl -> { });
        IoTPreferenceUtil pref = platform.factoryPreferenceUtil("garden");
        pref.setString("name", "pump");
        pref.setInt("runs", 3);
        pref.setLong("since", 1234567890123L);
        pref.setFloat("level", 0.5f);
        pref.setBoolean("on", true);

        Path saved = dir.resolve("pref/garden");
        // The save is asynchronous, so the test polls for up to 8 seconds (80 × 100 ms) for the
        // file to appear.
        for (int i = 0; i < 80 && !Files.exists(saved); i++) Thread.sleep(100);
        assertTrue(Files.readString(saved).contains("\"name\":\"pump\""));

        // A second platform instance asks for the same name and must see every typed value.
        IoTPreferenceUtil reread = new MultiOsIoTPlatform(true, impl -> { }).factoryPreferenceUtil("garden");
        assertEquals("pump", reread.getString("name"));
        assertEquals(3, reread.getInt("runs"));
        assertEquals(1234567890123L, reread.getLong("since"));
        assertEquals(0.5f, reread.getFloat("level"));
        assertTrue(reread.getBoolean("on"));

        platform.resetIoTAppData();
        assertNull(platform.factoryPreferenceUtil("garden").getString("name"));

        // An emptied file must read as no value rather than raising an error.
        Files.writeString(saved, "");
        assertNull(platform.factoryPreferenceUtil("garden").getString("name"));
    }

    @Test
    void aChangeMadeWhileSavingIsSavedToo() throws Exception {
        // Under target/, so a save that lands after the test has finished still has a folder to
        // write to.
        Path saved = Path.of("target/pref-late/late");
        Files.deleteIfExists(saved);
        FilePreference[] pref = new FilePreference[1];
        // The array lets the anonymous subclass reach the preference before it is assigned; the
        // hook sets a second key while the first save is being written, and the text check stops
        // it from triggering itself again.
        pref[0] = new FilePreference("late", new IDaoFile(saved.getParent().toFile()) {
            @Override
            public void appendLineTextToZero(String name, String text) throws IOException {
                super.appendLineTextToZero(name, text);
                if (!text.contains("second")) pref[0].setString("second", "b");
            }
        });
        pref[0].setString("first", "a");
        // Polls for up to 15 seconds until the file contains the late key.
        for (int i = 0; i < 150 && !(Files.exists(saved) && Files.readString(saved).contains("second")); i++) Thread.sleep(100);
        assertTrue(Files.readString(saved).contains("\"second\":\"b\""));
    }

    @Test
    void gettersDefaultsRemoveAndClear() {
        // The delayed save lands under target/, not in a temp folder that is already gone.
        FilePreference pref = new FilePreference("rules", new IDaoFile(new File("target/pref-rules")));
        pref.setString("name", "pump");
        pref.setInt("runs", 3);
        assertEquals("pump", pref.getString("name", "none"));
        assertEquals(3, pref.getInt("runs", 7));
        assertEquals("none", pref.getString("absent", "none"));
        assertEquals(7, pref.getInt("absent", 7));
        assertEquals(9L, pref.getLong("absent", 9L));
        assertEquals(1.5f, pref.getFloat("absent", 1.5f));
        assertTrue(pref.getBoolean("absent", true));
        assertNull(pref.getString("absent"));
        // Without a default, the getters return -1 for numbers, false for booleans and null for
        // strings.
        assertEquals(-1, pref.getInt("absent"));
        assertEquals(-1L, pref.getLong("absent"));
        assertEquals(-1f, pref.getFloat("absent"));
        assertFalse(pref.getBoolean("absent"));

        pref.removePropertie("name");
        assertNull(pref.getString("name"));
        // Removing one key leaves the others in place.
        assertEquals(3, pref.getInt("runs"));
        pref.clearPref();
        assertEquals(-1, pref.getInt("runs"));
    }
}

/*
 * Exercises the SQLite storage behind the platform's DAO. The first test stores two Plant rows
 * covering int, long, boolean, String, int array, String array, byte array and a Pot kept as text
 * through a converter, then reads them back, including from a second platform opened on the same
 * file. The second test drives SqliteAppConnection directly and checks through an independent JDBC
 * connection that a statement run after an insert is committed.
 */
package rogo.iot.module.platformmultios;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.platform.impl.SqliteAppConnection;
import rogo.iot.module.platform.dao.DaoColumnConverter;
import rogo.iot.module.platform.dao.DaoEntityHandler;
import rogo.iot.module.platform.dao.IDao;

class SqliteStorageTest {

    public static class Pot {
        String color;
        int size;
    }

    /**
     * id is declared first because the entity handler takes the first declared field as the
     * primary key; name starts as "unnamed", which is what a stored null reads back as.
     */
    public static class Plant {
        int id;
        String name = "unnamed";
        long planted;
        boolean watered;
        int[] levels;
        String[] tags;
        byte[] raw;
        Pot pot;

        @Override
        public String toString() {
            // Serves as the comparable form of a row; every plant built by plant() has a pot, so
            // pot is never null here.
            return id + "|" + name + "|" + planted + "|" + watered + "|" + Arrays.toString(levels) + "|"
                    + Arrays.toString(tags) + "|" + Arrays.toString(raw) + "|" + pot.color + ":" + pot.size;
        }
    }

    private static final DaoColumnConverter POT_CONVERTER = new DaoColumnConverter() {
        @Override
        public String fromObjToString(Object value) {
            Pot pot = (Pot) value;
            // A pot of colour "clay" and size 20 is stored as "clay:20", and reading splits that
            // back into "clay" and 20.
            return pot.color + ":" + pot.size;
        }

        @Override
        public Object fromStringToOBj(String value) {
            Pot pot = new Pot();
            pot.color = value.split(":")[0];
            pot.size = Integer.parseInt(value.split(":")[1]);
            return pot;
        }
    };

    /**
     * Hands out the converter only for Pot fields; every other type gets null.
     */
    private static final DaoEntityHandler.DaoEntityHandlerCallback CONVERTERS = type -> type == Pot.class ? POT_CONVERTER : null;

    private static Plant plant(int id, String name, boolean watered) {
        Plant plant = new Plant();
        plant.id = id;
        plant.name = name;
        // For id 1 this is 1700000000001, beyond int range, so it tests the long column; levels
        // holds a negative and 300, and raw holds both byte extremes.
        plant.planted = 1700000000000L + id;
        plant.watered = watered;
        plant.levels = new int[]{id, -2, 300};
        plant.tags = new String[]{"rose", "red"};
        plant.raw = new byte[]{-128, 0, 127};
        plant.pot = new Pot();
        plant.pot.color = "clay";
        plant.pot.size = id * 10;
        return plant;
    }

    /**
     * getAll's order is not relied on, so rows are sorted by their text, which puts id 1 before id
     * 2.
     */
    private static List<String> rows(IDao dao) {
        List<String> rows = new ArrayList<>();
        dao.getAll(Plant.class).forEach(p -> rows.add(p.toString()));
        rows.sort(null);
        return rows;
    }

    @Test
    void rowsAreStoredAndReadBackAcrossPlatforms(@TempDir Path dir) {
        // pathApp is static, so this sets where every platform made afterwards in this JVM puts
        // its files; the database lands at garden.db in this folder.
        MultiOsIoTPlatform.pathApp = dir + "/";
        MultiOsIoTPlatform platform = new MultiOsIoTPlatform(true, impl -> { });
        IDao dao = platform.factoryDao(platform.factoryContext(), "garden", 1, new Class[]{Plant.class}, CONVERTERS, null);
        assertTrue(dao.open());
        dao.insert(plant(1, "fern", true));
        // Stored with a null name, which the expected list reads back as the field's default
        // "unnamed".
        dao.insert(plant(2, null, false));
        List<String> expected = List.of(plant(1, "fern", true).toString(), plant(2, "unnamed", false).toString());
        assertEquals(expected, rows(dao));
        assertTrue(Files.exists(dir.resolve("garden.db")));

        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        // Opening again captures stdout, since a repeated CREATE TABLE on the existing table would
        // print an "already exists" error rather than fail open.
        System.setOut(new PrintStream(captured, true));
        try {
            MultiOsIoTPlatform again = new MultiOsIoTPlatform(true, impl -> { });
            IDao reopened = again.factoryDao(again.factoryContext(), "garden", 1, new Class[]{Plant.class}, CONVERTERS, null);
            assertTrue(reopened.open());
            assertEquals(expected, rows(reopened));
        } finally {
            // Restored in finally so later output is not lost when an assertion above fails.
            System.setOut(stdout);
        }
        // The captured text is the failure message, showing what was printed.
        assertFalse(captured.toString().contains("already exists"), captured.toString());
    }

    @Test
    void writesAfterAnInsertAreCommitted(@TempDir Path dir) throws Exception {
        MultiOsIoTPlatform.pathApp = dir + "/";
        SqliteAppConnection connection = new SqliteAppConnection("garden", 1);
        connection.connectDb(status -> { });
        DaoEntityHandler handler = new DaoEntityHandler(Plant.class, CONVERTERS);
        connection.execSQL(handler.getSqlCreateTable());
        connection.insert(handler.getTableName(), handler, plant(1, "fern", true));
        // Runs after the insert so the check below shows that statements following an insert are
        // committed too.
        connection.execSQL("DELETE FROM " + handler.getTableName());

        // A separate connection sees only committed data, so a count of 0 means the DELETE reached
        // the file.
        try (Connection other = DriverManager.getConnection("jdbc:sqlite:" + dir.resolve("garden.db"));
             ResultSet count = other.createStatement().executeQuery("SELECT COUNT(*) FROM " + handler.getTableName())) {
            assertEquals(0, count.getInt(1));
        }
    }
}

// Stand-in for the IoT SDK that loads this platform: only what the platform's code uses.
package rogo.iot.module.platform.daofile;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Named text files in one folder.
 */
public class IDaoFile {
    private final File folder;

    public IDaoFile(File folder) {
        this.folder = folder;
    }

    /**
     * The file's text, or null when there is none.
     */
    public String readFile(String name) {
        try {
            return Files.readString(new File(folder, name).toPath());
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Replaces the file's content with text.
     */
    public void appendLineTextToZero(String name, String text) throws IOException {
        folder.mkdirs();
        Files.writeString(new File(folder, name).toPath(), text);
    }

    public void clearData() {
        File[] files = folder.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }
}

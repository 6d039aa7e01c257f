package com.belvezo;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class Utilities {

    /**
     * The board model that Linux reports from the device tree, for example "Raspberry Pi 4 Model
     * B Rev 1.4". Other machines have no such file.
     */
    private static final Path BOARD_MODEL = Paths.get("/proc/device-tree/model");

    /**
     * True only on Linux running on a Raspberry Pi, as told by the board model. Any other system,
     * or a model that cannot be read, gives false.
     */
    public static boolean isPiUnix() {
        if (!System.getProperty("os.name", "").toLowerCase().startsWith("linux")) {
            return false;
        }
        try {
            return new String(Files.readAllBytes(BOARD_MODEL), StandardCharsets.US_ASCII).startsWith("Raspberry Pi");
        } catch (IOException ex) {
            return false;
        }
    }
}

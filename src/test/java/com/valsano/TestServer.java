package com.valsano;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;
import java.util.regex.Pattern;

import net.minecraft.server.StandInServer;

/** The mod as the stand-in server builds it, started on a config file that the test writes. */
final class TestServer {
    static final Path CONFIG = Paths.get("config", "sem-patrol-control.toml");
    // Each write gets a later modification time, so a reload always sees the change.
    private static long writes = 0L;

    private final StandInServer server;

    /** A null config starts with no file. */
    TestServer(String config) throws Exception {
        if (config == null) {
            Files.deleteIfExists(CONFIG);
        } else {
            writeConfig(config);
        }
        server = new StandInServer(SemPatrolControl.class.getName());
    }

    static void writeConfig(String config) throws IOException {
        Files.createDirectories(CONFIG.getParent());
        Files.writeString(CONFIG, config);
        Files.setLastModifiedTime(CONFIG, FileTime.fromMillis(++writes * 1000L));
    }

    /** Runs console lines and answers what they printed. */
    String run(String... lines) {
        PrintStream console = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
        try {
            for (String line : lines) {
                server.run(line);
            }
        } finally {
            System.setOut(console);
        }
        return printed.toString(StandardCharsets.UTF_8);
    }

    static int count(String output, String text) {
        return output.split(Pattern.quote(text), -1).length - 1;
    }
}

/*
 * Keeps the addon's settings in static fields and syncs them with a small TOML-style file under
 * config/. loadOrCreate writes the default text when the file is absent and then parses it.
 * reloadIfChanged reparses only when the file's modification time differs from the one stored by
 * the last completed load. Parsing flattens lines into a "section.key" map, and typed readers turn
 * each entry into a value, falling back to a default on missing or unparsable text and clamping
 * numbers into fixed ranges. The public entry points share the class lock, so two reloads cannot
 * run at once.
 */
package com.valsano;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

final class PatrolConfig {
    private static final Path CONFIG_PATH = Paths.get("config", "sem-patrol-control.toml");

    /**
     * These initial values equal the fallbacks used by load, so settings read before the first
     * load agree with what an empty file would produce.
     */
    static boolean enabled = true;
    static boolean disableNativePatrols = true;
    static String spawnMode = "GLOBAL";
    static double initialDelayMinutes = 5.0;
    static double minIntervalMinutes = 10.0;
    static double maxIntervalMinutes = 15.0;
    static int minPatrolsPerCycle = 1;
    static int maxPatrolsPerCycle = 2;
    static int maxActivePatrols = 3;
    static int maxActivePatrolsPerPlayer = 0;
    static int minSoldiers = 3;
    static int maxSoldiers = 5;
    static boolean enforceGlobalSoldierLimit = true;
    static int maxActiveSoldiers = 18;
    static int maxSpawnAttemptsPerPatrol = 3;

    /**
     * Milliseconds from the last completed load; -1 means no load has finished yet, so the first
     * reloadIfChanged parses the file.
     */
    private static long lastModified = -1L;

    private PatrolConfig() {}

    /**
     * Errors are logged, not rethrown; a failure before or during the file read leaves every field
     * as it was.
     */
    static synchronized void loadOrCreate() {
        try {
            Files.createDirectories(CONFIG_PATH.getParent());
            if (Files.notExists(CONFIG_PATH)) {
                // CREATE_NEW fails rather than overwriting if the file appears between the check
                // and the write; that failure is caught below and the load is skipped.
                Files.writeString(CONFIG_PATH, defaultText(), StandardCharsets.UTF_8, StandardOpenOption.CREATE_NEW);
            }
            load();
        } catch (Exception exception) {
            System.err.println("[SEM Patrol Control] Could not create/load config: " + exception);
        }
    }

    static synchronized void forceReload() {
        loadOrCreate();
    }

    /**
     * Returns true when the settings were reread and false when the timestamp is unchanged or an
     * error occurs. A missing file is recreated and reported as true whatever loadOrCreate's
     * outcome, since that method handles its own errors.
     */
    static synchronized boolean reloadIfChanged() {
        try {
            if (Files.notExists(CONFIG_PATH)) {
                loadOrCreate();
                return true;
            }

            long modified = Files.getLastModifiedTime(CONFIG_PATH).toMillis();
            // The times are compared for equality, not order, so a file replaced by one with an
            // older timestamp still counts as changed.
            if (modified == lastModified) {
                return false;
            }

            load();
            return true;
        } catch (Exception exception) {
            System.err.println("[SEM Patrol Control] Config reload failed: " + exception);
            return false;
        }
    }

    /**
     * The whole file is read before any field is assigned. After that, each setting is read on its
     * own, so one bad entry only resets that entry to its default.
     */
    private static void load() throws IOException {
        Map<String, String> values = parseToml(Files.readAllLines(CONFIG_PATH, StandardCharsets.UTF_8));

        enabled = bool(values, "general.enabled", true);
        disableNativePatrols = bool(values, "general.disableNativePatrols", true);

        // Locale.ROOT upper-casing lets "per_player" match; any other text, such as "LOCAL",
        // becomes GLOBAL.
        spawnMode = string(values, "general.spawnMode", "GLOBAL").toUpperCase(Locale.ROOT);
        if (!spawnMode.equals("GLOBAL") && !spawnMode.equals("PER_PLAYER")) {
            spawnMode = "GLOBAL";
        }

        // The initial delay may be 0, but intervals are floored at 0.05 minutes, which
        // minutesToTicks turns into 60 ticks.
        initialDelayMinutes = decimal(values, "schedule.initialDelayMinutes", 5.0, 0.0, 1440.0);
        minIntervalMinutes = decimal(values, "schedule.minIntervalMinutes", 10.0, 0.05, 1440.0);
        maxIntervalMinutes = decimal(values, "schedule.maxIntervalMinutes", 15.0, 0.05, 1440.0);
        // Inverted pairs are repaired after clamping by raising the maximum: min 12 with max 8
        // gives 12-12. Patrols per cycle and soldier counts below use the same pattern.
        if (maxIntervalMinutes < minIntervalMinutes) {
            maxIntervalMinutes = minIntervalMinutes;
        }

        minPatrolsPerCycle = integer(values, "patrols.minPatrolsPerCycle", 1, 1, 20);
        maxPatrolsPerCycle = integer(values, "patrols.maxPatrolsPerCycle", 2, 1, 20);
        if (maxPatrolsPerCycle < minPatrolsPerCycle) {
            maxPatrolsPerCycle = minPatrolsPerCycle;
        }

        maxActivePatrols = integer(values, "patrols.maxActivePatrols", 3, 1, 100);
        maxActivePatrolsPerPlayer = integer(values, "patrols.maxActivePatrolsPerPlayer", 0, 0, 100);

        minSoldiers = integer(values, "size.minSoldiers", 3, 1, 10);
        maxSoldiers = integer(values, "size.maxSoldiers", 5, 1, 20);
        if (maxSoldiers < minSoldiers) {
            maxSoldiers = minSoldiers;
        }

        enforceGlobalSoldierLimit = bool(values, "population.enforceGlobalSoldierLimit", true);
        // The default counts maxSoldiers plus one leader per patrol: 3 * (5 + 1) = 18. Because
        // getOrDefault hands over its string form, the default is clamped too: 100 * (20 + 1) =
        // 2100 becomes 1000.
        maxActiveSoldiers = integer(values, "population.maxActiveSoldiers", Math.max(1, maxActivePatrols * (maxSoldiers + 1)), 1, 1000);

        maxSpawnAttemptsPerPatrol = integer(values, "advanced.maxSpawnAttemptsPerPatrol", 3, 1, 10);

        // This is recorded last, so a load that throws earlier keeps the old timestamp and the
        // next reloadIfChanged tries again.
        lastModified = Files.getLastModifiedTime(CONFIG_PATH).toMillis();
        System.out.println("[SEM Patrol Control] Config loaded: mode=" + spawnMode
                + ", interval=" + minIntervalMinutes + "-" + maxIntervalMinutes + " min"
                + ", patrols/cycle=" + minPatrolsPerCycle + "-" + maxPatrolsPerCycle
                + ", activeLimit=" + maxActivePatrols
                + ", soldiers=" + minSoldiers + "-" + maxSoldiers + " (+ leader)"
                + ", globalSoldierControl=" + enforceGlobalSoldierLimit + " (max=" + maxActiveSoldiers + ")");
    }

    /**
     * Uses 20 ticks per second: 5.0 minutes gives 6000 ticks, while 0.0 gives 1 because of the
     * floor.
     */
    static long minutesToTicks(double minutes) {
        return Math.max(1L, Math.round(minutes * 60.0 * 20.0));
    }

    /**
     * Handles only a flat subset of TOML: [section] headers, key = value lines and # comments.
     * Keys take the latest header as a prefix, keys before any header stay bare, and a repeated
     * key keeps its last value. Lines with no '=', or with '=' first, are skipped.
     */
    private static Map<String, String> parseToml(Iterable<String> lines) {
        Map<String, String> values = new HashMap<>();
        String section = "";

        for (String rawLine : lines) {
            String line = stripComment(rawLine).trim();
            if (line.isEmpty()) {
                continue;
            }

            if (line.startsWith("[") && line.endsWith("]")) {
                section = line.substring(1, line.length() - 1).trim();
                continue;
            }

            int equals = line.indexOf('=');
            if (equals <= 0) {
                continue;
            }

            String key = line.substring(0, equals).trim();
            String value = unquote(line.substring(equals + 1).trim());
            values.put(section.isEmpty() ? key : section + "." + key, value);
        }

        return values;
    }

    /**
     * Cuts the line at the first '#' that is outside quotes, so name = "a#b" keeps a#b. A quoted
     * run closes only on the same quote character, so an apostrophe inside double quotes does not
     * end it.
     */
    private static String stripComment(String line) {
        boolean quoted = false;
        char quote = 0;

        for (int i = 0; i < line.length(); i++) {
            char character = line.charAt(i);
            if (character == '"' || character == '\'') {
                if (!quoted) {
                    quoted = true;
                    quote = character;
                } else if (quote == character) {
                    quoted = false;
                }
            } else if (character == '#' && !quoted) {
                return line.substring(0, i);
            }
        }

        return line;
    }

    /**
     * Only a matching pair of outer quotes is removed; mismatched ends such as "abc' come back
     * unchanged.
     */
    private static String unquote(String value) {
        if (value.length() >= 2) {
            char first = value.charAt(0);
            char last = value.charAt(value.length() - 1);
            if ((first == '"' && last == '"') || (first == '\'' && last == '\'')) {
                return value.substring(1, value.length() - 1);
            }
        }
        return value;
    }

    /**
     * Boolean.parseBoolean is true only for "true" in any case, so "yes" or "1" give false, not
     * the fallback.
     */
    private static boolean bool(Map<String, String> values, String key, boolean fallback) {
        String value = values.get(key);
        if (value == null) {
            return fallback;
        }
        return Boolean.parseBoolean(value);
    }

    /**
     * A blank value counts as missing; spawnMode = "" yields the fallback.
     */
    private static String string(Map<String, String> values, String key, String fallback) {
        String value = values.get(key);
        return value == null || value.isBlank() ? fallback : value;
    }

    /**
     * A missing key parses the fallback's text and is clamped the same way. Text that is not a
     * plain integer, such as "2.5", returns the fallback without clamping.
     */
    private static int integer(Map<String, String> values, String key, int fallback, int min, int max) {
        try {
            return clamp(Integer.parseInt(values.getOrDefault(key, String.valueOf(fallback))), min, max);
        } catch (Exception ignored) {
            return fallback;
        }
    }

    private static double decimal(Map<String, String> values, String key, double fallback, double min, double max) {
        try {
            return clamp(Double.parseDouble(values.getOrDefault(key, String.valueOf(fallback))), min, max);
        } catch (Exception ignored) {
            return fallback;
        }
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Written only when no file exists. Its values match the fallbacks in load, so a fresh file
     * and a file with missing keys give the same settings.
     */
    private static String defaultText() {
        return """
                # SEM Patrol Control v1.2.1
                # Addon for [SEM] Simple Enemy Mod 1.20.1-0.1.6-beta-hotfix.
                # Controls the military_patrol scheduler and can enforce a hard global cap
                # on hostile RU/US soldiers spawned by any Simple Enemy system.

                [general]
                # Master switch for this addon scheduler.
                enabled = true

                # Recommended: true. Disables Simple Enemy's RANDOM military_patrol scheduler
                # while keeping the patrol event available for this addon to trigger manually.
                disableNativePatrols = true

                # GLOBAL = one shared timer for the whole server.
                # PER_PLAYER = each online player has an independent timer.
                spawnMode = "GLOBAL"

                [schedule]
                # Delay after the first player is available before the first patrol cycle.
                initialDelayMinutes = 5.0

                # A new cycle is scheduled randomly between these two values.
                # Set both to the same number for an exact fixed interval.
                minIntervalMinutes = 10.0
                maxIntervalMinutes = 15.0

                [patrols]
                # Number of separate patrol events requested each cycle.
                minPatrolsPerCycle = 1
                maxPatrolsPerCycle = 2

                # True global patrol cap for this server session. Patrols remain counted across chunk unloads until their tracked members are actually removed.
                maxActivePatrols = 3

                # 0 = no per-player cap. Useful mainly with PER_PLAYER mode.
                maxActivePatrolsPerPlayer = 0


                [size]
                # Simple Enemy adds ONE squad leader in addition to this soldier count.
                # Example 3-5 = 3..5 soldiers + 1 leader = 4..6 NPCs total.
                minSoldiers = 3
                maxSoldiers = 5

                [population]
                # Hard global control for hostile Simple Enemy soldiers (RU/US only).
                # Applies to Patrol, Combat, Cave, Village Garrison and other SEM spawn paths.
                # PMC/recruit units are intentionally excluded.
                enforceGlobalSoldierLimit = true

                # Maximum hostile RU/US soldiers tracked across loaded and unloaded chunks.
                maxActiveSoldiers = 18

                [advanced]
                # Simple Enemy may reject a spawn position. Retry a patrol this many times in the same cycle.
                maxSpawnAttemptsPerPatrol = 3
                """;
    }
}

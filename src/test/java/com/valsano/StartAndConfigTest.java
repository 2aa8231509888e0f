/*
 * Checks start-up and config reading. With no file, the mod writes its defaults and reads them
 * back, and bad or out-of-range values are corrected. The file is read again after an edit or a
 * deletion on a 200-tick cycle. Each test starts a server through TestServer and then reads
 * PatrolConfig's static fields directly.
 */
package com.valsano;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

final class StartAndConfigTest {
    @Test
    void startWritesAndReadsTheDefaultFileAndRegistersTheCommand() throws Exception {
        // Zeroed first, so the 18 read back below must come from the freshly written default file.
        PatrolConfig.maxActiveSoldiers = 0;
        TestServer server = new TestServer(null);

        assertTrue(Files.readString(TestServer.CONFIG).contains("maxActiveSoldiers = 18"));
        assertEquals(18, PatrolConfig.maxActiveSoldiers);
        assertTrue(server.run("sempatrol status").contains("SEM Patrol Control v1.2.1"));
    }

    @Test
    void configRules() throws Exception {
        TestServer server = new TestServer("""
                # a comment line
                [general]
                spawnMode = 'per_player' # trailing comment
                enabled = "TRUE"
                disableNativePatrols = nope
                [schedule]
                minIntervalMinutes = 0
                maxIntervalMinutes = 2000
                [patrols]
                minPatrolsPerCycle = 5
                maxPatrolsPerCycle = 2
                maxActivePatrols = 3.5
                [size]
                minSoldiers = 4
                maxSoldiers = 2
                """);

        // Single quotes, lower case and a trailing comment are all accepted for spawnMode. A
        // quoted "TRUE" reads as true, and the unreadable "nope" reads as false.
        assertEquals("PER_PLAYER", PatrolConfig.spawnMode);
        assertTrue(PatrolConfig.enabled);
        assertFalse(PatrolConfig.disableNativePatrols);
        // The interval bounds are clamped: 0 rises to 0.05 and 2000 falls to 1440 minutes.
        assertEquals(0.05, PatrolConfig.minIntervalMinutes);
        assertEquals(1440.0, PatrolConfig.maxIntervalMinutes);
        // A minimum above its maximum raises the maximum: patrols 5 over 2 give a maximum of 5,
        // and soldiers 4 over 2 give 4. The value 3.5 is read as 3.
        assertEquals(5, PatrolConfig.maxPatrolsPerCycle);
        assertEquals(3, PatrolConfig.maxActivePatrols);
        assertEquals(4, PatrolConfig.maxSoldiers);
        // Derived from the values above: 3 patrols of 4 soldiers and a leader.
        assertEquals(15, PatrolConfig.maxActiveSoldiers);

        // An unknown spawnMode falls back to GLOBAL after reload.
        TestServer.writeConfig("[general]\nspawnMode = \"sometimes\"\n");
        server.run("sempatrol reload");
        assertEquals("GLOBAL", PatrolConfig.spawnMode);
    }

    @Test
    void anEditedOrDeletedFileIsReadWithin200Ticks() throws Exception {
        TestServer server = new TestServer("[patrols]\nmaxActivePatrols = 3\n");
        // Ten ticks pass before the edit. The new value shows on the 200th tick from start (10 +
        // 189 + 1), not 200 ticks after the write.
        server.run("tick 10");

        TestServer.writeConfig("[patrols]\nmaxActivePatrols = 7\n");
        server.run("tick 189");
        assertEquals(3, PatrolConfig.maxActivePatrols);
        server.run("tick 1");
        assertEquals(7, PatrolConfig.maxActivePatrols);

        // A deleted file is written again within the next 200 ticks. maxActivePatrols then reads 3
        // rather than the 7 last loaded.
        Files.delete(TestServer.CONFIG);
        server.run("tick 200");
        assertTrue(Files.exists(TestServer.CONFIG));
        assertEquals(3, PatrolConfig.maxActivePatrols);
    }
}

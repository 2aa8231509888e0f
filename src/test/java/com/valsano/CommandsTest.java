/*
 * Drives the mod through TestServer console lines and checks the replies of its sempatrol command:
 * status, reload, force, list and clear. Each test builds a fresh server on CONFIG and asserts on
 * the printed text. A line written as "name: command" runs as that joined player, so its replies
 * come back prefixed with "[name]". A bare line runs as the console.
 */
package com.valsano;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

final class CommandsTest {
    // Patrols of two soldiers and a leader, under a limit that holds several of them.
    private static final String CONFIG = """
            [patrols]
            maxActivePatrols = 2
            [size]
            minSoldiers = 2
            maxSoldiers = 2
            [population]
            maxActiveSoldiers = 50
            """;

    @Test
    void statusShowsTheSettingsAndCounts() throws Exception {
        // alex runs status, so each reply line carries the [alex] prefix. No patrol or soldier
        // exists yet, so those counts are zero, and the one joined player is tracked.
        String status = new TestServer(CONFIG).run("join alex op", "alex: sempatrol status");

        assertTrue(status.contains("[alex] [SEM Patrol Control] Active patrols: 0/2"));
        assertTrue(status.contains("Enemy soldiers: 0/50 | Loaded: 0"));
        assertTrue(status.contains("Patrol size: 2-2 soldiers + leader"));
        assertTrue(status.contains("Players tracked: 1"));
    }

    @Test
    void reloadReadsTheFileNow() throws Exception {
        TestServer server = new TestServer(CONFIG);
        // The file is rewritten after start-up, and writeConfig gives it a later modification
        // time. The status straight after reload must already show the new cap of 9.
        TestServer.writeConfig(CONFIG.replace("maxActivePatrols = 2", "maxActivePatrols = 9"));

        String output = server.run("sempatrol reload", "sempatrol status");
        assertTrue(output.contains("Config reloaded and timers rescheduled."));
        assertTrue(output.contains("Active patrols: 0/9"));
    }

    @Test
    void onlyOperatorsMayRunTheCommand() throws Exception {
        // bob joined without op, so the dispatcher answers as if the command were unknown and no
        // status text is printed.
        String output = new TestServer(CONFIG).run("join bob", "bob: sempatrol status");

        assertTrue(output.contains("[bob] Unknown or not permitted command: sempatrol status"));
        assertEquals(0, TestServer.count(output, "Active patrols"));
    }

    @Test
    void forceSpawnsAtThePlayerUpToTheCap() throws Exception {
        TestServer server = new TestServer(CONFIG);
        // From the console there is no player to spawn at, so force is refused.
        assertTrue(server.run("sempatrol force").contains("/sempatrol force must be run by a player."));

        // Three forces run against maxActivePatrols = 2. The first two succeed and the third is
        // refused. List then shows two patrols of three members each (two soldiers and a leader),
        // all of them loaded.
        String output = server.run("join alex op", "alex: sempatrol force", "alex: sempatrol force",
                "alex: sempatrol force", "sempatrol list");
        assertEquals(2, TestServer.count(output, "[alex] [SEM Patrol Control] Forced 1 patrol successfully."));
        assertTrue(output.contains("[alex] [SEM Patrol Control] Could not spawn a patrol."));
        assertEquals(2, TestServer.count(output, "| owner=alex | members=3 | loaded=3"));
    }

    @Test
    void listCountsLoadedMembers() throws Exception {
        TestServer server = new TestServer(CONFIG);
        assertTrue(server.run("sempatrol list").contains("No active patrols are currently tracked."));

        // One force gives three members, and kill 1 leaves two. Unload then takes those two out of
        // the level, so list shows members=2 but loaded=0, while status still counts 2 enemy
        // soldiers.
        String output = server.run("join alex op", "alex: sempatrol force", "kill 1", "unload", "sempatrol list");
        assertTrue(output.contains("Active patrols: 1/2"));
        assertTrue(output.contains("Enemy soldiers: 2/50 | Loaded: 0"));
        assertTrue(output.contains("| owner=alex | members=2 | loaded=0"));
    }

    @Test
    void clearRemovesLoadedSoldiersNowAndUnloadedOnesWhenTheyLoad() throws Exception {
        TestServer server = new TestServer(CONFIG);

        // Unload takes the patrol's three members out of the level, and summon us adds one loaded
        // soldier. Clear reports removing just one soldier from the one tracked patrol.
        String output = server.run("join alex op", "alex: sempatrol force", "unload", "summon us", "sempatrol clear");
        assertTrue(output.contains("Removed 1 soldiers from 1 tracked patrols."));
        // When the three unloaded members load again, none of them joins, and status shows no
        // soldiers left.
        assertTrue(server.run("load").contains("Loaded 3 soldiers, 0 joined"));
        assertTrue(server.run("sempatrol status").contains("Enemy soldiers: 0/50 | Loaded: 0"));
    }
}

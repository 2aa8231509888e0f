/*
 * Checks the global soldier cap of 4 and how a patrol ends, with patrols of two soldiers and a
 * leader. The tests summon, kill, unload and load soldiers through TestServer. They expect joins
 * past the cap to be refused while soldiers coming back from unload still rejoin. They also expect
 * the native patrol schedule to switch with the config and the server's state.
 */
package com.valsano;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

final class PopulationTest {
    private static final String CONFIG = """
            [size]
            minSoldiers = 2
            maxSoldiers = 2
            [population]
            maxActiveSoldiers = 4
            """;

    @Test
    void theSoldierLimitRefusesNewSoldiersButNotReloadedOnes() throws Exception {
        TestServer server = new TestServer(CONFIG);

        // Five summons run against a cap of 4: four join and the fifth is refused with the limit
        // message.
        String output = server.run("summon ru", "summon us", "summon ru", "summon us", "summon ru");
        assertEquals(4, TestServer.count(output, "Summoned a"));
        assertTrue(output.contains("Blocked external SEM soldier spawn: global limit 4/4"));
        // Reloaded soldiers are expected to rejoin even at the cap: all four that were unloaded
        // come back on load.
        assertTrue(server.run("unload", "summon ru", "load").contains("Loaded 4 soldiers, 4 joined"));

        // Killing two leaves 2 of 4. A forced patrol needs 3 (two soldiers and a leader), and 2 +
        // 3 exceeds 4, so the spawn is blocked and the count stays at 2.
        output = server.run("kill 2", "join alex op", "alex: sempatrol force", "sempatrol status");
        assertTrue(output.contains("Patrol spawn blocked by global enemy soldier limit: active=2, reserved=0, requested=3"));
        assertTrue(output.contains("Enemy soldiers: 2/4 | Loaded: 2"));
    }

    @Test
    void aPatrolEndsWhenItsLastMemberDies() throws Exception {
        TestServer server = new TestServer(CONFIG);

        // Kill 2 leaves one member of the three. Killing that last one in the next line ends the
        // patrol and empties the list.
        String output = server.run("join alex op", "alex: sempatrol force", "kill 2", "sempatrol list");
        assertTrue(output.contains("| members=1 | loaded=1"));
        assertTrue(server.run("kill 1").contains("finished (all tracked members dead). Active=0"));
        assertTrue(server.run("sempatrol list").contains("No active patrols are currently tracked."));
    }

    @Test
    void theNativeScheduleIsOffOnlyWhileTheModTakesOver() throws Exception {
        TestServer server = new TestServer(CONFIG);
        String off = "Random military_patrol schedule is now OFF";
        String on = "Random military_patrol schedule is now ON";

        // With the default config, the native schedule goes off once a player joins. Setting
        // disableNativePatrols = false turns it on at reload, and restoring the file turns it off
        // again. Stopping the server turns it back on.
        assertTrue(server.run("join alex op").contains(off));
        TestServer.writeConfig(CONFIG + "[general]\ndisableNativePatrols = false\n");
        assertTrue(server.run("sempatrol reload").contains(on));
        TestServer.writeConfig(CONFIG);
        assertTrue(server.run("sempatrol reload").contains(off));
        assertTrue(server.run("stop").contains(on));
    }
}

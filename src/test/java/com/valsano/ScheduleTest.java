/*
 * Checks the patrol timers. At 20 ticks a second, TIMING gives a 60-tick initial delay (0.05 × 60
 * × 20) and a fixed 120-tick interval (0.1 × 60 × 20). One test runs GLOBAL mode against its
 * active cap. The other runs PER_PLAYER mode, where each player's delay counts from their own join
 * and each player has their own cap.
 */
package com.valsano;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.nekoyuni.SimpleEnemyMod.config.common.EventSpawnConfig;
import org.junit.jupiter.api.Test;

final class ScheduleTest {
    // A 60-tick initial delay and a 120-tick interval.
    private static final String TIMING = """
            [schedule]
            initialDelayMinutes = 0.05
            minIntervalMinutes = 0.1
            maxIntervalMinutes = 0.1
            [size]
            minSoldiers = 2
            maxSoldiers = 2
            [population]
            maxActiveSoldiers = 100
            """;

    @Test
    void globalCyclesRunAfterTheDelayAndEachInterval() throws Exception {
        TestServer server = new TestServer(TIMING + """
                [patrols]
                minPatrolsPerCycle = 2
                maxPatrolsPerCycle = 2
                maxActivePatrols = 3
                """);

        // Ticks with nobody online do not start the delay. After 100 empty ticks, the 59 ticks
        // after alex joins spawn nothing, and the 60th tick after the join runs the first cycle.
        assertEquals(0, TestServer.count(server.run("tick 100", "join alex", "tick 59"), "Spawned patrol"));
        String first = server.run("tick 1");
        assertTrue(first.contains("Cycle GLOBAL: requested=2, spawned=2"));
        assertEquals(2, TestServer.count(first, "soldiers=2 | trackedMembers=3/3"));
        // After the cycle, the host's EventSpawnConfig patrol sizes read 2 and 4, not the 2-2 of
        // this config.
        assertEquals(2, EventSpawnConfig.PATROL_MIN_SIZE.get());
        assertEquals(4, EventSpawnConfig.PATROL_MAX_SIZE.get());

        assertEquals(0, TestServer.count(server.run("tick 119"), "Cycle GLOBAL"));
        // Each cycle requests 2 against maxActivePatrols = 3. With 2 already active, only 1
        // spawns, and the following cycle finds the cap full and spawns none.
        assertTrue(server.run("tick 1").contains("Cycle GLOBAL: requested=2, spawned=1, active=3/3"));
        assertTrue(server.run("tick 120").contains("Cycle GLOBAL: requested=2, spawned=0, active=3/3"));
    }

    @Test
    void eachPlayerHasTheirOwnTimerAndCap() throws Exception {
        TestServer server = new TestServer(TIMING + """
                [general]
                spawnMode = "PER_PLAYER"
                [patrols]
                maxPatrolsPerCycle = 1
                maxActivePatrols = 10
                maxActivePatrolsPerPlayer = 1
                """);

        // Bob joins 30 ticks after alex. The next 30 ticks end alex's 60-tick delay, and the 30
        // after that end bob's, each spawning one patrol owned by that player.
        server.run("join alex op", "tick 30", "join bob");
        assertTrue(server.run("tick 30").contains("Cycle PER_PLAYER: requested=1, spawned=1, active=1/10"));
        assertTrue(server.run("tick 30").contains("Cycle PER_PLAYER: requested=1, spawned=1, active=2/10"));
        String list = server.run("sempatrol list");
        assertEquals(1, TestServer.count(list, "owner=alex"));
        assertEquals(1, TestServer.count(list, "owner=bob"));

        // After 120 more ticks both timers fire, but each player already has their one allowed
        // patrol, so both cycles spawn none.
        assertEquals(2, TestServer.count(server.run("tick 120"), "requested=1, spawned=0, active=2/10"));
        // Once bob leaves, only alex is still tracked.
        assertTrue(server.run("leave bob", "sempatrol status").contains("Players tracked: 1"));
    }
}

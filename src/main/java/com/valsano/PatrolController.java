/*
 * Keeps enemy soldier entities and spawned patrol groups under configured limits on a Forge
 * server, and drives patrol spawns from the server tick. Event handlers track online players with
 * their levels, and track enemy units by identity and UUID. Every 200 ticks the tick handler
 * reloads the config and reapplies the native patrol switch, then runs a global or per-player
 * cycle. A spawn cycle reserves population slots and sets a Capture for the length of the bridge
 * call, so onEntityJoin can assign joining soldiers to the new group and use up the reservation; a
 * PatrolGroup is then recorded. All contact with game classes goes through reflection over class
 * names and method signatures.
 */
package com.valsano;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * All mutable state lives in unsynchronized instance collections and counters shared by the event
 * handlers and the package-private command methods.
 */
final class PatrolController
{
    /**
     * Class names are compared as strings up the class chain, so nothing here refers to these
     * types directly.
     */
    private static final String SERVER_PLAYER_CLASS = "net.minecraft.server.level.ServerPlayer";
    private static final String RU_UNIT_CLASS = "net.nekoyuni.SimpleEnemyMod.entity.unit.RUunitEntity";
    private static final String US_UNIT_CLASS = "net.nekoyuni.SimpleEnemyMod.entity.unit.USunitEntity";

    private final Random random = new Random();
    /**
     * Keyed by player object identity rather than equals, and mapped to the ServerLevel seen at
     * join; an empty map makes the tick handler skip spawning.
     */
    private final IdentityHashMap<Object, Object> onlinePlayers = new IdentityHashMap<>();

    /**
     * Absolute server tick at which each player's next PER_PLAYER cycle is due; entries are
     * dropped with the player and rebuilt on a manual reload.
     */
    private final IdentityHashMap<Object, Long> nextPerPlayerTick = new IdentityHashMap<>();
    // Loaded and currently tracked enemy entities, mapped to their level.
    private final IdentityHashMap<Object, Object> knownEnemyUnits = new IdentityHashMap<>();
    /**
     * A UUID that is in knownEnemyUnitIds but absent here is a counted soldier whose chunk is
     * currently unloaded.
     */
    private final Map<UUID, Object> loadedEnemyUnitsById = new HashMap<>();
    // UUIDs of SEM RU/US soldiers that have not been removed by death or discard.
    // These stay counted while their chunks are unloaded.
    private final Set<UUID> knownEnemyUnitIds = new HashSet<>();
    /**
     * UUIDs that a clear marked while unloaded; a matching soldier is cancelled and discarded when
     * it next joins, and the mark is also dropped on death or removal.
     */
    private final Set<UUID> pendingClearUnitIds = new HashSet<>();
    /**
     * Its size is checked against maxActivePatrols, and per-owner counts against
     * maxActivePatrolsPerPlayer.
     */
    private final List<PatrolGroup> activeGroups = new ArrayList<>();

    /**
     * Counts END-phase ticks since this controller was created; every schedule value is an
     * absolute value of this counter.
     */
    private long serverTick = 0L;
    /**
     * -1 means no global cycle is scheduled; the first player join or tickGlobal sets it to now
     * plus the initial delay.
     */
    private long nextGlobalTick = -1L;
    /**
     * Counts up to 200 and resets, so config reload and the native patrol sync run once every 200
     * ticks, which is 10 seconds at 20 ticks per second.
     */
    private long maintenanceTick = 0L;
    /**
     * The level of the most recent player join, used as the target when switching the native
     * patrol feature.
     */
    private Object lastKnownLevel = null;
    /**
     * Becomes true only after a successful bridge call turned native patrols off, so shutdown
     * knows whether to restore them.
     */
    private boolean nativePatrolWasForcedOff = false;
    /**
     * Non-null only while forcePatrol runs inside spawnCycle; onEntityJoin uses it to assign
     * joining soldiers to the patrol being spawned.
     */
    private Capture capture = null;
    /**
     * Slots held for patrols being spawned; populationInUse adds them to the counted soldiers so
     * other joins cannot take an in-flight patrol's room.
     */
    private int reservedEnemySlots = 0;

    @SubscribeEvent
    public void onServerTick(TickEvent.ServerTickEvent event)
    {
        // Only the END phase counts, so serverTick advances once per server tick rather than
        // twice.
        if (event.phase != TickEvent.Phase.END) return;
        serverTick++;

        if (++maintenanceTick >= 200L)
        {
            maintenanceTick = 0L;
            // Native state is reapplied whether or not the file changed, so a missed or failed
            // earlier switch is retried.
            boolean reloaded = PatrolConfig.reloadIfChanged();
            applyNativePatrolState();
            if (reloaded)
            {
                // Resetting the timers makes new interval settings apply: tickGlobal reschedules
                // from -1, and players with no entry fall back to now plus the initial delay in
                // tickPerPlayer.
                nextGlobalTick = -1L;
                nextPerPlayerTick.clear();
            }
        }

        // Maintenance above still runs when spawning is disabled or nobody is tracked.
        if (!PatrolConfig.enabled || onlinePlayers.isEmpty()) return;

        // Any spawnMode other than exactly PER_PLAYER, compared case-sensitively, uses the global
        // scheduler.
        if (PatrolConfig.spawnMode.equals("PER_PLAYER")) tickPerPlayer();
        else tickGlobal();
    }

    @SubscribeEvent
    public void onEntityJoin(EntityJoinLevelEvent event)
    {
        Object entity = invokeNoArg(event, "getEntity");
        Object level = invokeNoArg(event, "getLevel");
        // Client-side levels and events whose values cannot be read are ignored.
        if (entity == null || level == null || !isServerLevel(level)) return;

        // Exact class-name match, so only that runtime class is registered as a player, not
        // subclasses.
        if (entity.getClass().getName().equals(SERVER_PLAYER_CLASS))
        {
            onlinePlayers.put(entity, level);
            lastKnownLevel = level;
            // putIfAbsent keeps an existing due tick for a player object that is already
            // scheduled, while put above still updates its level.
            nextPerPlayerTick.putIfAbsent(entity, serverTick + PatrolConfig.minutesToTicks(PatrolConfig.initialDelayMinutes));
            // A join sets lastKnownLevel, so the native patrol switch can be applied from this
            // point on.
            applyNativePatrolState();
            // The global timer is started only once; later joins do not push it back.
            if (nextGlobalTick < 0L) nextGlobalTick = serverTick + PatrolConfig.minutesToTicks(PatrolConfig.initialDelayMinutes);
        }

        // The check walks superclasses, so subclasses of the two unit classes are controlled too.
        if (isControlledEnemyUnit(entity))
        {
            UUID id = entityUuid(entity);
            // A soldier marked by a clear is removed on load, and the early return keeps it out of
            // every count.
            if (id != null && pendingClearUnitIds.remove(id))
            {
                cancelEntityJoin(event);
                discardEntity(entity);
                System.out.println("[SEM Patrol Control] Removed previously-unloaded enemy soldier " + id + " on chunk load.");
                return;
            }

            // A known UUID is a counted soldier reloading from an unloaded chunk, so it skips the
            // limit check.
            boolean knownExisting = id != null && knownEnemyUnitIds.contains(id);
            Capture activeCapture = capture;
            // A join is charged to the capture only if it is new and slots remain; for example, 3
            // soldiers plus a leader reserve 4, so a fifth new join during the call is not
            // reserved.
            boolean reservedCapture = !knownExisting && activeCapture != null && activeCapture.remainingReservedSlots > 0;
            // populationInUse already includes reserved slots; a soldier with no readable UUID is
            // always treated as new here.
            if (!knownExisting && PatrolConfig.enforceGlobalSoldierLimit && !reservedCapture && populationInUse() >= PatrolConfig.maxActiveSoldiers)
            {
                cancelEntityJoin(event);
                discardEntity(entity);
                System.out.println("[SEM Patrol Control] Blocked external SEM soldier spawn: global limit "
                    + knownEnemyUnitIds.size() + "/" + PatrolConfig.maxActiveSoldiers);
                return;
            }

            // A soldier with no readable UUID is tracked by identity only and never enters the
            // counted set.
            if (id != null && !knownExisting)
            {
                knownEnemyUnitIds.add(id);
            }
            knownEnemyUnits.put(entity, level);
            if (id != null) loadedEnemyUnitsById.put(id, entity);

            // Using a reserved slot moves it from reservedEnemySlots into the counted set, so
            // populationInUse does not change for this join.
            if (reservedCapture)
            {
                activeCapture.remainingReservedSlots--;
                if (reservedEnemySlots > 0) reservedEnemySlots--;
            }

            // Members are captured only up to expectedMembers; with the global limit on, only
            // joins that used a reservation are captured, and other joins during the call are
            // counted but not assigned.
            if (activeCapture != null && id != null && activeCapture.members.size() < activeCapture.expectedMembers)
            {
                if (!PatrolConfig.enforceGlobalSoldierLimit || reservedCapture)
                {
                    activeCapture.members.add(id);
                    // observedMembers lets the group finish once its captured members are gone; a
                    // group that captured nobody is never removed by member loss.
                    activeCapture.observedMembers = true;
                }
            }
        }
    }

    @SubscribeEvent
    public void onEntityLeave(EntityLeaveLevelEvent event)
    {
        Object level = invokeNoArg(event, "getLevel");
        // Only server-side leave events are handled; a player that leaves a level stops getting
        // patrols until a join event adds it again.
        if (level == null || !isServerLevel(level)) return;
        Object entity = invokeNoArg(event, "getEntity");
        if (entity != null && entity.getClass().getName().equals(SERVER_PLAYER_CLASS))
        {
            onlinePlayers.remove(entity);
            // Dropping the schedule means a player who comes back gets a fresh initial delay.
            nextPerPlayerTick.remove(entity);
        }
        if (entity == null || !isControlledEnemyUnit(entity)) return;

        // Loaded-state entries are dropped whatever the reason the entity left.
        knownEnemyUnits.remove(entity);
        UUID id = entityUuid(entity);
        if (id != null) loadedEnemyUnitsById.remove(id);

        // Only death or discard uncounts a soldier. One leaving as its chunk unloads stays counted.
        if (id != null && isKilledOrDiscarded(entity))
        {
            knownEnemyUnitIds.remove(id);
            pendingClearUnitIds.remove(id);
            removeMemberFromGroups(id, "removed");
        }
    }

    @SubscribeEvent
    public void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event)
    {
        Object player = invokeNoArg(event, "getEntity");
        if (player != null)
        {
            // Same cleanup as a player leaving a level; removing an absent key changes nothing, so
            // running both is harmless.
            onlinePlayers.remove(player);
            nextPerPlayerTick.remove(player);
        }
    }

    @SubscribeEvent
    public void onLivingDeath(LivingDeathEvent event)
    {
        Object entity = invokeNoArg(event, "getEntity");
        // Client-side deaths are filtered out by calling the entity's first Level-returning
        // getter.
        if (entity == null || !isEntityOnServerLevel(entity)) return;
        if (isControlledEnemyUnit(entity))
        {
            // Death uncounts the soldier at once; these removals are idempotent, so a later leave
            // for the same entity changes nothing more.
            knownEnemyUnits.remove(entity);
            UUID id = entityUuid(entity);
            if (id != null)
            {
                loadedEnemyUnitsById.remove(id);
                knownEnemyUnitIds.remove(id);
                pendingClearUnitIds.remove(id);
                // The reason string appears only in the log line when a group finishes.
                removeMemberFromGroups(id, "all tracked members dead");
            }
        }
    }

    @SubscribeEvent
    public void onServerStopping(ServerStoppingEvent event)
    {
        // Native patrols are switched back on only if this controller turned them off and a level
        // is known.
        if (nativePatrolWasForcedOff && lastKnownLevel != null)
        {
            SimpleEnemyBridge.setNativePatrolActive(lastKnownLevel, true);
            nativePatrolWasForcedOff = false;
            System.out.println("[SEM Patrol Control] Restored Simple Enemy native military_patrol state for shutdown.");
        }
        // Tracking lives only in memory, so after this every count starts from zero, including
        // soldiers in unloaded chunks.
        onlinePlayers.clear();
        nextPerPlayerTick.clear();
        knownEnemyUnits.clear();
        loadedEnemyUnitsById.clear();
        knownEnemyUnitIds.clear();
        pendingClearUnitIds.clear();
        activeGroups.clear();
        capture = null;
        reservedEnemySlots = 0;
    }

    private void tickGlobal()
    {
        // A missing schedule is only set on this call; nothing spawns until it comes due.
        if (nextGlobalTick < 0L)
        {
            nextGlobalTick = serverTick + PatrolConfig.minutesToTicks(PatrolConfig.initialDelayMinutes);
            return;
        }
        if (serverTick < nextGlobalTick) return;

        // The cycle may spawn fewer than requested, because spawnCycle stops at the patrol,
        // soldier or player limits.
        int requested = randomBetween(PatrolConfig.minPatrolsPerCycle, PatrolConfig.maxPatrolsPerCycle);
        int spawned = spawnCycle(requested, null);
        logCycle("GLOBAL", requested, spawned);
        // The next cycle is scheduled from now however many spawned, so a blocked cycle waits a
        // full interval.
        nextGlobalTick = serverTick + nextIntervalTicks();
    }

    private void tickPerPlayer()
    {
        // Iterates a copy so changes to onlinePlayers during a cycle cannot break the loop.
        for (Object player : new ArrayList<>(onlinePlayers.keySet()))
        {
            // A player with no entry defaults to now plus the initial delay; putIfAbsent stores it
            // so the deadline stays fixed instead of moving forward each tick.
            long due = nextPerPlayerTick.getOrDefault(player, serverTick + PatrolConfig.minutesToTicks(PatrolConfig.initialDelayMinutes));
            if (serverTick < due)
            {
                nextPerPlayerTick.putIfAbsent(player, due);
                continue;
            }

            int requested = randomBetween(PatrolConfig.minPatrolsPerCycle, PatrolConfig.maxPatrolsPerCycle);
            int spawned = spawnCycle(requested, player);
            logCycle("PER_PLAYER", requested, spawned);
            // Each player's timer is separate, so one player's cycle never delays another's.
            nextPerPlayerTick.put(player, serverTick + nextIntervalTicks());
        }
    }

    /**
     * Tries up to requested patrols and returns how many started; forcedPlayer fixes the owner,
     * otherwise a random eligible player is picked for each patrol. A break ends the whole cycle,
     * while continue skips only one patrol.
     */
    private int spawnCycle(int requested, Object forcedPlayer)
    {
        int spawned = 0;
        for (int i = 0; i < requested; i++)
        {
            if (activeGroups.size() >= PatrolConfig.maxActivePatrols) break;

            int soldiers = randomBetween(PatrolConfig.minSoldiers, PatrolConfig.maxSoldiers);
            // One extra member for the leader; for example, minSoldiers 2 and maxSoldiers 4
            // rolling 3 gives expectedMembers 4.
            int expectedMembers = soldiers + 1;
            // Checked before a player is chosen: with 10 counted, 0 reserved, a limit of 12 and
            // expectedMembers 4, 14 exceeds 12 and this and all later patrols in the cycle are
            // skipped.
            if (PatrolConfig.enforceGlobalSoldierLimit && populationInUse() + expectedMembers > PatrolConfig.maxActiveSoldiers)
            {
                System.out.println("[SEM Patrol Control] Patrol spawn blocked by global enemy soldier limit: active="
                    + knownEnemyUnitIds.size() + ", reserved=" + reservedEnemySlots + ", requested=" + expectedMembers
                    + ", limit=" + PatrolConfig.maxActiveSoldiers);
                break;
            }

            Object owner = forcedPlayer != null ? forcedPlayer : chooseEligiblePlayer();
            if (owner == null) break;
            // A forced owner already at its per-player cap ends the cycle; otherwise another
            // eligible player is chosen.
            if (PatrolConfig.maxActivePatrolsPerPlayer > 0 && countGroupsForPlayer(owner) >= PatrolConfig.maxActivePatrolsPerPlayer)
            {
                if (forcedPlayer != null) break;
                owner = chooseEligiblePlayer();
                if (owner == null) break;
            }

            Object level = onlinePlayers.get(owner);
            // An owner with no recorded level skips only this patrol.
            if (level == null) continue;

            boolean patrolStarted = false;
            Capture completed = null;
            // Each attempt checks the limit again, because joins during earlier failed attempts
            // stay counted and may have used up the room.
            for (int attempt = 1; attempt <= PatrolConfig.maxSpawnAttemptsPerPatrol; attempt++)
            {
                if (PatrolConfig.enforceGlobalSoldierLimit
                    && populationInUse() + expectedMembers > PatrolConfig.maxActiveSoldiers) break;

                // With the global limit off nothing is reserved, and onEntityJoin then captures
                // members without a reservation.
                int reservation = PatrolConfig.enforceGlobalSoldierLimit ? expectedMembers : 0;
                Capture current = new Capture(owner, expectedMembers, reservation);
                reservedEnemySlots += reservation;
                // capture must be set before the bridge call, because only joins that arrive while
                // it is non-null are assigned to this patrol.
                capture = current;
                try
                {
                    patrolStarted = SimpleEnemyBridge.forcePatrol(level, owner, soldiers, soldiers);
                }
                finally
                {
                    // finally clears capture and returns unused slots even if the bridge throws,
                    // so reservations cannot build up; for example, reserving 4 with 3 joins
                    // returns 1.
                    capture = null;
                    releaseUnusedReservation(current);
                }

                // A failed attempt's captured UUIDs are dropped with its Capture, though those
                // soldiers stay counted in knownEnemyUnitIds.
                if (patrolStarted)
                {
                    completed = current;
                    break;
                }
            }

            if (!patrolStarted || completed == null) continue;

            // The group id is the first 8 characters of a random UUID string, and its members come
            // from the successful Capture.
            PatrolGroup group = new PatrolGroup(UUID.randomUUID().toString().substring(0, 8), owner, completed.members, completed.observedMembers);
            activeGroups.add(group);
            spawned++;
            System.out.println("[SEM Patrol Control] Spawned patrol " + group.id
                + " | soldiers=" + soldiers + " | trackedMembers=" + group.members.size() + "/" + expectedMembers
                + " | active=" + activeGroups.size() + "/" + PatrolConfig.maxActivePatrols
                + " | enemySoldiers=" + knownEnemyUnitIds.size() + "/" + PatrolConfig.maxActiveSoldiers
                + " | loaded=" + loadedEnemyUnitsById.size());
            // A mismatch is only logged; the group still counts toward the limits and finishes
            // only when its captured members are removed.
            if (group.members.size() != expectedMembers)
            {
                System.err.println("[SEM Patrol Control] Patrol " + group.id + " tracking mismatch: expected="
                    + expectedMembers + ", captured=" + group.members.size() + ". Spawn succeeded, but tracking may be incomplete.");
            }
        }
        return spawned;
    }

    /**
     * Returns a random player under the per-player cap, or null if there is none; a cap of 0 or
     * less means no cap.
     */
    private Object chooseEligiblePlayer()
    {
        ArrayList<Object> choices = new ArrayList<>();
        for (Object player : onlinePlayers.keySet())
        {
            if (PatrolConfig.maxActivePatrolsPerPlayer <= 0 || countGroupsForPlayer(player) < PatrolConfig.maxActivePatrolsPerPlayer)
                choices.add(player);
        }
        if (choices.isEmpty()) return null;
        Collections.shuffle(choices, random);
        return choices.get(0);
    }

    private int countGroupsForPlayer(Object player)
    {
        int result = 0;
        // Owners are compared by identity, matching the identity maps used for players.
        for (PatrolGroup group : activeGroups) if (group.owner == player) result++;
        return result;
    }

    /**
     * Counted soldiers, including those in unloaded chunks, plus slots held for patrols being
     * spawned.
     */
    private int populationInUse()
    {
        return knownEnemyUnitIds.size() + reservedEnemySlots;
    }

    /**
     * Returns only this capture's unused slots, clamped so the total never drops below zero.
     */
    private void releaseUnusedReservation(Capture current)
    {
        if (current == null || current.remainingReservedSlots <= 0) return;
        reservedEnemySlots = Math.max(0, reservedEnemySlots - current.remainingReservedSlots);
        current.remainingReservedSlots = 0;
    }

    private void applyNativePatrolState()
    {
        if (lastKnownLevel == null) return;
        // Native patrols stay active unless this addon is enabled and configured to disable them.
        boolean active = !PatrolConfig.enabled || !PatrolConfig.disableNativePatrols;
        // The flag changes only when the bridge reports success, so shutdown restores only a
        // switch that actually happened.
        if (SimpleEnemyBridge.setNativePatrolActive(lastKnownLevel, active))
        {
            nativePatrolWasForcedOff = !active;
        }
    }

    /**
     * Command path for one patrol owned by initiator; it skips the cycle timers and the enabled
     * flag but still obeys the patrol, per-player and soldier limits, and returns 0 or 1.
     */
    int forceOnePatrol(Object initiator)
    {
        if (initiator == null)
        {
            System.err.println("[SEM Patrol Control] /sempatrol force: command source did not resolve to a ServerPlayer.");
            return 0;
        }
        // A player missing from onlinePlayers is registered from its own ServerLevel getter, just
        // as if it had joined.
        Object level = onlinePlayers.get(initiator);
        if (level == null)
        {
            level = resolveServerLevel(initiator);
            if (level != null)
            {
                onlinePlayers.put(initiator, level);
                lastKnownLevel = level;
                nextPerPlayerTick.putIfAbsent(initiator, serverTick + PatrolConfig.minutesToTicks(PatrolConfig.initialDelayMinutes));
            }
        }
        if (level == null)
        {
            System.err.println("[SEM Patrol Control] /sempatrol force: could not resolve ServerLevel for player " + playerName(initiator));
            return 0;
        }
        System.out.println("[SEM Patrol Control] /sempatrol force: player=" + playerName(initiator)
            + " | tracked=" + onlinePlayers.size() + " | active=" + activeGroups.size() + "/" + PatrolConfig.maxActivePatrols);
        return spawnCycle(1, initiator);
    }

    private static boolean isServerLevel(Object object)
    {
        if (object == null) return false;
        // Matches by class name up the class chain, so subclasses of ServerLevel qualify too.
        for (Class<?> c = object.getClass(); c != null; c = c.getSuperclass())
            if (c.getName().equals("net.minecraft.server.level.ServerLevel")) return true;
        return false;
    }

    private static boolean isEntityOnServerLevel(Object entity)
    {
        if (entity == null) return false;
        try
        {
            // Uses the first no-argument Level getter that returns non-null; a getter that throws
            // is skipped and the search continues.
            for (Class<?> c = entity.getClass(); c != null; c = c.getSuperclass())
            {
                for (Method m : c.getDeclaredMethods())
                {
                    if (m.getParameterCount() != 0 || !m.getReturnType().getName().equals("net.minecraft.world.level.Level")) continue;
                    try { m.setAccessible(true); Object level = m.invoke(entity); if (level != null) return isServerLevel(level); }
                    catch (Throwable ignored) { }
                }
            }
        }
        catch (Throwable ignored) { }
        return false;
    }

    private static Object resolveServerLevel(Object player)
    {
        if (player == null) return null;
        // Returns the first non-null result of any no-argument method declared to return
        // ServerLevel, searching from the runtime class upward.
        for (Class<?> c = player.getClass(); c != null; c = c.getSuperclass())
        {
            for (Method m : c.getDeclaredMethods())
            {
                if (m.getParameterCount() != 0 || !m.getReturnType().getName().equals("net.minecraft.server.level.ServerLevel")) continue;
                try { m.setAccessible(true); Object level = m.invoke(player); if (level != null) return level; }
                catch (Throwable ignored) { }
            }
        }
        return null;
    }

    /**
     * Discards loaded soldiers now and defers unloaded ones; clearedPatrols is the number of
     * groups tracked at the start, and unloaded soldiers appear only in the log line.
     */
    ClearResult clearAllSemUnits()
    {
        int cleared = activeGroups.size();
        int removed = 0;
        int failed = 0;

        // Discard currently-loaded units now, and mark the unloaded ones so
        // onEntityJoin removes them if their chunk loads again.
        for (UUID id : knownEnemyUnitIds)
        {
            // This loop runs first because it reads loadedEnemyUnitsById, which is cleared further
            // down.
            if (!loadedEnemyUnitsById.containsKey(id)) pendingClearUnitIds.add(id);
        }

        // Iterates a copy so the map can change during discards without breaking the loop.
        for (Object entity : new ArrayList<>(knownEnemyUnits.keySet()))
        {
            UUID id = entityUuid(entity);
            // A loaded entity is never left pending, even if the loop above marked it.
            if (id != null) pendingClearUnitIds.remove(id);
            if (discardEntity(entity)) removed++;
            else failed++;
        }

        // Tracking is wiped even when some discards failed, so a failed unit stops being counted.
        knownEnemyUnits.clear();
        loadedEnemyUnitsById.clear();
        knownEnemyUnitIds.clear();
        activeGroups.clear();
        // Clearing capture and reservations also drops any spawn bookkeeping in progress.
        capture = null;
        reservedEnemySlots = 0;

        System.out.println("[SEM Patrol Control] Clear command: removedLoaded=" + removed
            + ", failed=" + failed + ", trackedPatrolsCleared=" + cleared
            + ", pendingUnloaded=" + pendingClearUnitIds.size());
        return new ClearResult(removed, cleared, failed);
    }

    /**
     * Looks up the removal-reason enum by name and picks its DISCARDED constant, falling back to
     * the second constant; it then calls the first void method that takes that enum. It returns
     * true once a call succeeds, and any failure other than a bad argument ends in the outer catch
     * and returns false.
     */
    private static boolean discardEntity(Object entity)
    {
        if (entity == null) return false;
        try
        {
            Class<?> reasonClass = Class.forName("net.minecraft.world.entity.Entity$RemovalReason");
            Object reason = null;
            if (reasonClass.isEnum())
            {
                Object[] values = reasonClass.getEnumConstants();
                for (Object value : values)
                {
                    if (value instanceof Enum<?> e && "DISCARDED".equals(e.name())) { reason = value; break; }
                }
                if (reason == null && values != null && values.length > 1) reason = values[1];
            }
            if (reason == null) return false;

            for (Class<?> c = entity.getClass(); c != null; c = c.getSuperclass())
            {
                for (Method m : c.getDeclaredMethods())
                {
                    Class<?>[] params = m.getParameterTypes();
                    if (params.length != 1 || params[0] != reasonClass || m.getReturnType() != void.class) continue;
                    try { m.setAccessible(true); m.invoke(entity, reason); return true; }
                    catch (IllegalArgumentException ignored) { }
                }
            }
        }
        catch (Throwable t) { System.err.println("[SEM Patrol Control] Failed to discard Simple Enemy unit: " + t); }
        return false;
    }

    void reloadConfigNow()
    {
        // Unlike the periodic reload, this resets every tracked player and the global timer to now
        // plus the initial delay directly, instead of leaving it to the tick handlers.
        PatrolConfig.forceReload();
        applyNativePatrolState();
        nextGlobalTick = -1L;
        nextPerPlayerTick.clear();
        for (Object player : onlinePlayers.keySet())
            nextPerPlayerTick.put(player, serverTick + PatrolConfig.minutesToTicks(PatrolConfig.initialDelayMinutes));
        // With no players, the global timer stays unscheduled until a join sets it.
        if (!onlinePlayers.isEmpty()) nextGlobalTick = serverTick + PatrolConfig.minutesToTicks(PatrolConfig.initialDelayMinutes);
        System.out.println("[SEM Patrol Control] Config manually reloaded; patrol timers rescheduled.");
    }

    /**
     * Builds the status text; the per-player line appears only in PER_PLAYER mode with a known
     * player, and otherwise the global timer is shown.
     */
    List<String> statusLines(Object player)
    {
        ArrayList<String> lines = new ArrayList<>();
        lines.add("SEM Patrol Control v" + SemPatrolControl.VERSION);
        lines.add("Enabled: " + PatrolConfig.enabled + " | Mode: " + PatrolConfig.spawnMode);
        // The false default shows as ACTIVE even before any switch has been applied.
        lines.add("Native military_patrol: " + (nativePatrolWasForcedOff ? "DISABLED by addon" : "ACTIVE"));
        lines.add("Active patrols: " + activeGroups.size() + "/" + PatrolConfig.maxActivePatrols);
        lines.add("Enemy soldiers: " + knownEnemyUnitIds.size() + "/" + PatrolConfig.maxActiveSoldiers
            + " | Loaded: " + loadedEnemyUnitsById.size());
        lines.add("Global spawn control: " + (PatrolConfig.enforceGlobalSoldierLimit ? "ACTIVE" : "DISABLED"));
        lines.add("Interval: " + formatNumber(PatrolConfig.minIntervalMinutes) + "-" + formatNumber(PatrolConfig.maxIntervalMinutes)
            + " min | Per cycle: " + PatrolConfig.minPatrolsPerCycle + "-" + PatrolConfig.maxPatrolsPerCycle);
        lines.add("Patrol size: " + PatrolConfig.minSoldiers + "-" + PatrolConfig.maxSoldiers + " soldiers + leader");
        if (PatrolConfig.spawnMode.equals("PER_PLAYER") && player != null)
            lines.add("Your next cycle: " + formatRemaining(nextPerPlayerTick.get(player)));
        else
            lines.add("Next global cycle: " + formatRemaining(nextGlobalTick < 0L ? null : nextGlobalTick));
        lines.add("Players tracked: " + onlinePlayers.size());
        return lines;
    }

    List<String> patrolListLines()
    {
        ArrayList<String> lines = new ArrayList<>();
        if (activeGroups.isEmpty())
        {
            lines.add("No active patrols are currently tracked.");
            lines.add("Enemy soldiers: " + knownEnemyUnitIds.size() + "/" + PatrolConfig.maxActiveSoldiers
                + " | Loaded: " + loadedEnemyUnitsById.size());
            lines.add("Global spawn control: " + (PatrolConfig.enforceGlobalSoldierLimit ? "ACTIVE" : "DISABLED"));
            return lines;
        }
        lines.add("Active patrols: " + activeGroups.size() + "/" + PatrolConfig.maxActivePatrols);
        lines.add("Enemy soldiers: " + knownEnemyUnitIds.size() + "/" + PatrolConfig.maxActiveSoldiers
            + " | Loaded: " + loadedEnemyUnitsById.size());
        lines.add("Global spawn control: " + (PatrolConfig.enforceGlobalSoldierLimit ? "ACTIVE" : "DISABLED"));
        for (PatrolGroup group : activeGroups)
        {
            int loaded = 0;
            // A member counts as loaded only if its UUID is in loadedEnemyUnitsById.
            for (UUID member : group.members) if (loadedEnemyUnitsById.containsKey(member)) loaded++;
            lines.add("#" + group.id + " | owner=" + playerName(group.owner)
                + " | members=" + group.members.size() + " | loaded=" + loaded);
        }
        return lines;
    }

    /**
     * Removes the UUID from every group that holds it, and drops a group once its observed member
     * set is empty; groups without observed members are never dropped here.
     */
    private void removeMemberFromGroups(UUID id, String reason)
    {
        if (id == null) return;
        Iterator<PatrolGroup> it = activeGroups.iterator();
        while (it.hasNext())
        {
            PatrolGroup group = it.next();
            if (!group.members.remove(id)) continue;
            if (group.observedMembers && group.members.isEmpty())
            {
                // The active count is logged as size minus one because the group is removed right
                // after.
                System.out.println("[SEM Patrol Control] Patrol " + group.id + " finished (" + reason + "). Active=" + (activeGroups.size() - 1));
                it.remove();
            }
        }
    }

    private static boolean isControlledEnemyUnit(Object entity)
    {
        if (entity == null) return false;
        for (Class<?> c = entity.getClass(); c != null; c = c.getSuperclass())
        {
            String name = c.getName();
            if (RU_UNIT_CLASS.equals(name) || US_UNIT_CLASS.equals(name)) return true;
        }
        return false;
    }

    private static boolean cancelEntityJoin(Object event)
    {
        if (event == null) return false;
        // Looks up a public setCanceled(boolean); on failure it logs and returns false, and
        // callers discard the entity anyway.
        try { event.getClass().getMethod("setCanceled", boolean.class).invoke(event, true); return true; }
        catch (Throwable t) { System.err.println("[SEM Patrol Control] Could not cancel enemy soldier join event: " + t); return false; }
    }

    private static UUID entityUuid(Object entity)
    {
        if (entity == null) return null;
        // Returns the first non-null UUID from any no-argument UUID method, most-derived class
        // first; with several such methods in one class, the reflection order decides which one
        // wins.
        for (Class<?> c = entity.getClass(); c != null; c = c.getSuperclass())
        {
            for (Method m : c.getDeclaredMethods())
            {
                if (m.getParameterCount() != 0 || m.getReturnType() != UUID.class) continue;
                try { m.setAccessible(true); Object value = m.invoke(entity); if (value instanceof UUID id) return id; }
                catch (Throwable ignored) { }
            }
        }
        return null;
    }

    private static boolean isKilledOrDiscarded(Object entity)
    {
        if (entity == null) return false;
        try
        {
            // If the enum class is missing, the outer catch returns false, so the entity stays
            // counted.
            Class<?> reasonClass = Class.forName("net.minecraft.world.entity.Entity$RemovalReason");
            for (Class<?> c = entity.getClass(); c != null; c = c.getSuperclass())
            {
                for (Method m : c.getDeclaredMethods())
                {
                    if (m.getParameterCount() != 0 || m.getReturnType() != reasonClass) continue;
                    // This is true when the first matching getter returns KILLED or DISCARDED.
                    try
                    {
                        m.setAccessible(true);
                        return m.invoke(entity) instanceof Enum<?> e && (e.name().equals("KILLED") || e.name().equals("DISCARDED"));
                    }
                    catch (Throwable ignored) { }
                }
            }
        }
        catch (Throwable ignored) { }
        return false;
    }

    private String formatRemaining(Long due)
    {
        // A null or negative due time means no schedule; an overdue time shows as 0s.
        if (due == null || due < 0L) return "not scheduled";
        return formatTicks(Math.max(0L, due - serverTick));
    }

    private static String formatTicks(long ticks)
    {
        // Whole seconds at 20 ticks each; for example, 2530 ticks gives 126 seconds, shown as 2m
        // 6s.
        long seconds = Math.max(0L, ticks / 20L);
        long minutes = seconds / 60L;
        seconds %= 60L;
        return minutes > 0L ? minutes + "m " + seconds + "s" : seconds + "s";
    }

    private static String formatNumber(double value)
    {
        // Whole values print without decimals; others are rounded to two places with trailing
        // zeros removed, so 2.5 prints as 2.5 and not 2.50.
        if (value == Math.rint(value)) return Long.toString(Math.round(value));
        return String.format(Locale.ROOT, "%.2f", value).replaceAll("0+$", "").replaceAll("\\.$", "");
    }

    private static String playerName(Object player)
    {
        if (player == null) return "unknown";
        try
        {
            // Reads getName().getString() reflectively and falls back to the simple class name.
            Object name = invokeNoArg(invokeNoArg(player, "getName"), "getString");
            if (name != null) return String.valueOf(name);
        }
        catch (Throwable ignored) { }
        return player.getClass().getSimpleName();
    }

    private long nextIntervalTicks()
    {
        // Uniform in [min, max); for example, min 10 and max 20 with nextDouble 0.25 gives 12.5
        // minutes before conversion to ticks.
        double minutes = PatrolConfig.minIntervalMinutes == PatrolConfig.maxIntervalMinutes
            ? PatrolConfig.minIntervalMinutes
            : PatrolConfig.minIntervalMinutes + random.nextDouble() * (PatrolConfig.maxIntervalMinutes - PatrolConfig.minIntervalMinutes);
        return PatrolConfig.minutesToTicks(minutes);
    }

    private int randomBetween(int min, int max)
    {
        // Inclusive range; for example, 2 to 4 draws nextInt(3) and gives 2, 3 or 4, and a min at
        // or above max returns min.
        return min >= max ? min : min + random.nextInt(max - min + 1);
    }

    private void logCycle(String mode, int requested, int spawned)
    {
        System.out.println("[SEM Patrol Control] Cycle " + mode + ": requested=" + requested
            + ", spawned=" + spawned + ", active=" + activeGroups.size() + "/" + PatrolConfig.maxActivePatrols
            + ", enemySoldiers=" + knownEnemyUnitIds.size() + "/" + PatrolConfig.maxActiveSoldiers
            + ", loaded=" + loadedEnemyUnitsById.size());
    }

    /**
     * Calls the first declared method with this name and no parameters, searching up the class
     * chain; if that call throws, it returns null without trying superclasses.
     */
    private static Object invokeNoArg(Object object, String name)
    {
        if (object == null) return null;
        for (Class<?> c = object.getClass(); c != null; c = c.getSuperclass())
        {
            for (Method m : c.getDeclaredMethods())
            {
                if (!m.getName().equals(name) || m.getParameterCount() != 0) continue;
                try { m.setAccessible(true); return m.invoke(object); }
                catch (Throwable ignored) { return null; }
            }
        }
        return null;
    }

    /**
     * Holds its own copy of the member set, so later changes to the Capture set do not affect it;
     * the owner is the player object, compared by identity.
     */
    private static final class PatrolGroup
    {
        final String id;
        final Object owner;
        final Set<UUID> members;
        final boolean observedMembers;

        PatrolGroup(String id, Object owner, Set<UUID> members, boolean observedMembers)
        {
            this.id = id;
            this.owner = owner;
            this.members = new HashSet<>(members);
            this.observedMembers = observedMembers;
        }
    }

    /**
     * Bookkeeping for one spawn attempt; remainingReservedSlots drops as reserved joins arrive,
     * and whatever is left is returned by releaseUnusedReservation.
     */
    private static final class Capture
    {
        final Object owner;
        final int expectedMembers;
        final Set<UUID> members = new HashSet<>();
        boolean observedMembers = false;
        int remainingReservedSlots;

        Capture(Object owner, int expectedMembers, int remainingReservedSlots)
        {
            this.owner = owner;
            this.expectedMembers = expectedMembers;
            this.remainingReservedSlots = remainingReservedSlots;
        }
    }

    /**
     * Counts returned to the clear command: loaded units discarded, groups dropped, and loaded
     * units whose discard failed.
     */
    static final class ClearResult
    {
        final int removedUnits;
        final int clearedPatrols;
        final int failedUnits;

        ClearResult(int removedUnits, int clearedPatrols, int failedUnits)
        {
            this.removedUnits = removedUnits;
            this.clearedPatrols = clearedPatrols;
            this.failedUnits = failedUnits;
        }
    }
}

/*
 * Mod entry point: loads or creates the config, then builds one PatrolController and registers it
 * and the command handler on the Forge event bus, so both share it.
 */
package com.valsano;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.common.Mod;

@Mod(SemPatrolControl.MOD_ID)
public final class SemPatrolControl {
    public static final String MOD_ID = "sempatrolcontrol";
    public static final String VERSION = "1.2.1";

    private final PatrolController controller;

    public SemPatrolControl() {
        System.out.println("[SEM Patrol Control] Loading v" + VERSION);
        PatrolConfig.loadOrCreate();
        controller = new PatrolController();
        MinecraftForge.EVENT_BUS.register(controller);
        MinecraftForge.EVENT_BUS.register(new SemPatrolCommands(controller));
        System.out.println("[SEM Patrol Control] Ready. Config: config/sem-patrol-control.toml");
    }
}

package com.simibubi.create.content.kinetics.base;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;

/** Stand-in for Create's kinetic block entity: a driver's speed, and stress and capacity per unit of it. */
public class KineticBlockEntity {

    protected float speed;
    protected float lastStressApplied;
    protected float lastCapacityProvided;

    public void read(CompoundTag tag, HolderLookup.Provider registries, boolean clientPacket) {
        speed = tag.getFloat("Speed");
        lastStressApplied = tag.getFloat("StressApplied");
        lastCapacityProvided = tag.getFloat("CapacityProvided");
    }

    public float stressShare() {
        return lastStressApplied * Math.abs(speed);
    }

    public float capacityShare() {
        return lastCapacityProvided * Math.abs(speed);
    }
}

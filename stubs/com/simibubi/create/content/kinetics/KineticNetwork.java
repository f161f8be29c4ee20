package com.simibubi.create.content.kinetics;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for Create's kinetic network: its loaded members, and saved totals for the rest. */
public class KineticNetwork {

    public boolean initialized;
    public Map<KineticBlockEntity, Float> members = new HashMap<>();
    private float unloadedCapacity;
    private float unloadedStress;
    private int unloadedMembers;

    public float currentStress;
    public float currentCapacity;

    /** seeds the unloaded totals from the save */
    public void initFromTE(float maxStress, float currentStress, int size) {
        unloadedCapacity = maxStress;
        unloadedStress = currentStress;
        unloadedMembers = size;
        initialized = true;
    }

    public void add(KineticBlockEntity be) {
        members.put(be, 1f);
    }

    /** a loading driver joins without an update, adding the share it carries */
    public void addSilently(KineticBlockEntity be, float lastCapacity, float lastStress) {
        add(be);
        currentCapacity += lastCapacity;
        currentStress += lastStress;
    }

    public void remove(KineticBlockEntity be) {
        members.remove(be);
    }

    public void updateNetwork() {
        currentStress = unloadedStress;
        currentCapacity = unloadedCapacity;
        for (KineticBlockEntity be : members.keySet()) {
            currentStress += be.stressShare();
            currentCapacity += be.capacityShare();
        }
    }
}

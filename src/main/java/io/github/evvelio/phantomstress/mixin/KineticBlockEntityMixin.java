package io.github.evvelio.phantomstress.mixin;

import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import io.github.evvelio.phantomstress.SavedShare;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Watches a kinetic driver's save read. A driver that held a Network id at save
 * time will join the loading network through addSilently carrying the stress and
 * capacity it brought with it. Those values are the same share save also
 * counted into the network, so the second count is removed.
 *
 * Marks pending whenever a server side load carries a "Network" id.
 *
 * Every injection is additive and require 0, remap = false. If one is missing
 * the fix falls back to vanilla behavior.
 */
@Mixin(value = KineticBlockEntity.class, remap = false)
public abstract class KineticBlockEntityMixin implements SavedShare {

    @Shadow protected float speed;
    @Shadow protected float lastStressApplied;
    @Shadow protected float lastCapacityProvided;

    /**
     * Only read sets this true and only settle clears it, so it is not reset by a later read.
     */
    @Unique private boolean phantom_stress_fix$pending;
    @Unique private float phantom_stress_fix$stress;
    @Unique private float phantom_stress_fix$capacity;

    /** a server side load from disk carrying a Network id marks the share as pending */
    @Inject(method = "read", at = @At("RETURN"), require = 0)
    private void phantom_stress_fix$remember(CompoundTag tag, HolderLookup.Provider registries,
        boolean clientPacket, CallbackInfo ci) {
        // Client packet reads and saves without a Network id are ignored, and pending keeps
        // whatever value it already had.
        if (clientPacket || !tag.contains("Network")) return;
        phantom_stress_fix$pending = true;
        // share in displayed units, speed may be negative depending on orientation
        phantom_stress_fix$stress = lastStressApplied * Math.abs(speed);
        phantom_stress_fix$capacity = lastCapacityProvided * Math.abs(speed);
    }

    @Override
    public boolean phantom_stress_fix$pending() {
        return phantom_stress_fix$pending;
    }

    @Override
    public void phantom_stress_fix$settle() {
        phantom_stress_fix$pending = false;
    }

    @Override
    public float phantom_stress_fix$stress() {
        return phantom_stress_fix$stress;
    }

    @Override
    public float phantom_stress_fix$capacity() {
        return phantom_stress_fix$capacity;
    }
}

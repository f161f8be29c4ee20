package io.github.evvelio.phantomstress.mixin;

import com.simibubi.create.content.kinetics.KineticNetwork;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import io.github.evvelio.phantomstress.PhantomStressFix;
import io.github.evvelio.phantomstress.SavedShare;

import java.util.Map;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Repairs stress double counted while a network loads. Save already counted a
 * driver share into the network's saved unloadedStress/unloadedCapacity, then
 * the driver joins the loading network and addSilently adds the same values
 * again.
 *
 * A driver marked pending by the KineticBlockEntity mixin has its share taken
 * out of the saved totals when it enters through addSilently, or when it is
 * removed before joining. Shares taken out before the network is initialized
 * are held back and applied once initFromTE has seeded the totals. Afterwards
 * updateNetwork recomputes the stress.
 *
 * remap = false. Every injection is require 0, if one is missing the network
 * load works exactly as vanilla would.
 */
@Mixin(value = KineticNetwork.class, remap = false)
public abstract class KineticNetworkMixin {

    @Shadow public boolean initialized;
    @Shadow public Map<KineticBlockEntity, Float> members;
    @Shadow private float unloadedCapacity;
    @Shadow private float unloadedStress;
    @Shadow private int unloadedMembers;

    /** shares taken out before initFromTE seeded the unloaded totals */
    @Unique private float phantom_stress_fix$earlyStress;
    @Unique private float phantom_stress_fix$earlyCapacity;
    @Unique private int phantom_stress_fix$earlyMembers;

    @Shadow
    public abstract void updateNetwork();

    @Unique
    private void phantom_stress_fix$takeOut(SavedShare share) {
        // Settled first, so a driver's share is taken out at most once even if addSilently and
        // remove both see it.
        share.phantom_stress_fix$settle();
        if (!initialized) {
            // unloaded totals not seeded yet. initFromTE subtracts these
            // once the save has been read
            phantom_stress_fix$earlyStress += share.phantom_stress_fix$stress();
            phantom_stress_fix$earlyCapacity += share.phantom_stress_fix$capacity();
            // The count is what applyEarly checks to tell whether anything was held back.
            phantom_stress_fix$earlyMembers++;
            return;
        }

        // Clamped at zero. A total of 100 minus a share of 128 gives 0, not -28.
        unloadedStress = Math.max(0f, unloadedStress - share.phantom_stress_fix$stress());
        unloadedCapacity = Math.max(0f, unloadedCapacity - share.phantom_stress_fix$capacity());
        unloadedMembers = Math.max(0, unloadedMembers - 1);
        updateNetwork();
    }

    /** the unloaded totals were just seeded from the save, take the drivers out too */
    @Inject(method = "initFromTE", at = @At("RETURN"), require = 0)
    private void phantom_stress_fix$applyEarly(float maxStress, float currentStress, int size, CallbackInfo ci) {
        // Nothing held back, so the totals stay as read and no extra updateNetwork runs.
        if (phantom_stress_fix$earlyMembers == 0) return;
        unloadedStress = Math.max(0f, unloadedStress - phantom_stress_fix$earlyStress);
        unloadedCapacity = Math.max(0f, unloadedCapacity - phantom_stress_fix$earlyCapacity);
        unloadedMembers = Math.max(0, unloadedMembers - phantom_stress_fix$earlyMembers);
        // Reset so a later initFromTE on this network does not subtract the same shares again.
        phantom_stress_fix$earlyStress = 0f;
        phantom_stress_fix$earlyCapacity = 0f;
        phantom_stress_fix$earlyMembers = 0;
        updateNetwork();
    }

    /** a saved share driver joins the loading network, add the share only once */
    @Inject(method = "addSilently", at = @At("HEAD"), cancellable = true, require = 0)
    private void phantom_stress_fix$loadStep(KineticBlockEntity be, float lastCapacity, float lastStress, CallbackInfo ci) {
        // With the toggle off, for entities without SavedShare, or for drivers already settled,
        // addSilently runs unchanged.
        if (!PhantomStressFix.enabled || !(be instanceof SavedShare share) || !share.phantom_stress_fix$pending())
            return;

        if (members.containsKey(be)) {
            // already a member, take it out of the saved
            // unloaded totals instead of adding it twice
            phantom_stress_fix$takeOut(share);
            // Cancelling skips addSilently entirely, so the passed lastCapacity and lastStress are
            // not added.
            ci.cancel();
        } else {
            // not a member yet, take its share out of the saved
            // unloaded totals, addSilently then adds it once
            phantom_stress_fix$takeOut(share);
        }
    }

    /** a pending driver removed before it joined, take its share out of the saved totals */
    @Inject(method = "remove", at = @At("HEAD"), require = 0)
    private void phantom_stress_fix$leftBeforeLoading(KineticBlockEntity be, CallbackInfo ci) {
        // A driver already in members goes through the normal remove untouched. Only a pending
        // driver that never joined has its share taken out here.
        if (!PhantomStressFix.enabled || members.containsKey(be)) return;
        if (be instanceof SavedShare share && share.phantom_stress_fix$pending())
            phantom_stress_fix$takeOut(share);
    }
}

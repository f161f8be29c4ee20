/*
 * These tests check, through numbers, that a driver's saved stress is counted once when the driver
 * loads into a network seeded from saved totals. Drivers are read from server saves, which marks
 * their share as pending. Seeded networks get saved totals that already include those shares, and
 * join hands each driver's own share to addSilently. Each case compares currentStress with the
 * saved total, minus the pending shares, plus the members' live shares. The static enabled flag is
 * shared, so the one test that clears it restores it in finally.
 */
package io.github.evvelio.phantomstress.mixin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.simibubi.create.content.kinetics.KineticNetwork;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import io.github.evvelio.phantomstress.PhantomStressFix;
import io.github.evvelio.phantomstress.SavedShare;

import net.minecraft.nbt.CompoundTag;

import org.junit.jupiter.api.Test;

import standin.ExampleServer;

/** drives the stand-in Create classes as a world load does, with both mixins applied by the agent */
class KineticNetworkMixinTest {

    @Test
    void serverReadOfANetworkSaveMarksTheShare() {
        // -32:4:2 gives a stress share of 4 × |−32| = 128 and a capacity share of 2 × 32 = 64, and
        // these are the values recorded with the mark.
        SavedShare share = (SavedShare) driver("-32:4:2");
        assertTrue(share.phantom_stress_fix$pending());
        assertEquals(128f, share.phantom_stress_fix$stress());
        assertEquals(64f, share.phantom_stress_fix$capacity());

        KineticBlockEntity client = new KineticBlockEntity();
        // A client packet is not marked, even though its save carries a network id.
        client.read(ExampleServer.save("-32:4:2"), null, true);
        assertFalse(((SavedShare) client).phantom_stress_fix$pending());

        KineticBlockEntity unlinked = new KineticBlockEntity();
        // This tag has a speed but no Network entry, so the server read does not mark it.
        CompoundTag tag = new CompoundTag();
        tag.putFloat("Speed", 32f);
        unlinked.read(tag, null, false);
        assertFalse(((SavedShare) unlinked).phantom_stress_fix$pending());
    }

    @Test
    void memberLoadingThroughAddSilentlyIsCountedOnce() {
        KineticBlockEntity driver = driver("-32:4:2");
        // The saved 200 and 64 already include the driver's 128 and 64, so after the update the
        // network holds exactly those totals, not 328 and 128.
        KineticNetwork network = seeded(200f, 64f, driver);
        join(network, driver);
        // A second addSilently of the same driver must not take its share out again.
        join(network, driver);
        network.updateNetwork();
        assertEquals(200f, network.currentStress);
        assertEquals(64f, network.currentCapacity);

        // a share larger than the saved total leaves zero
        KineticBlockEntity large = driver("-32:4:0");
        KineticNetwork small = seeded(100f, 0f, large);
        join(small, large);
        // The saved 100 is smaller than the share of 128, and the result is the share alone.
        assertEquals(128f, small.currentStress);

        // with the fix off the share stays counted twice
        PhantomStressFix.enabled = false;
        try {
            KineticBlockEntity twice = driver("-32:4:0");
            KineticNetwork unfixed = seeded(200f, 0f, twice);
            join(unfixed, twice);
            unfixed.updateNetwork();
            // With the fix off, the update adds the member's 128 onto the saved 200.
            assertEquals(328f, unfixed.currentStress);
        } finally {
            PhantomStressFix.enabled = true;
        }
    }

    @Test
    void shareTakenOutBeforeSeedingIsSubtractedOnce() {
        KineticBlockEntity driver = driver("-32:4:0");
        KineticNetwork network = new KineticNetwork();
        network.add(driver);
        join(network, driver);

        // The share left pending by the join comes out of this seeding: 200 − 128 = 72 saved, plus
        // the member's 128, gives 200.
        network.initFromTE(0f, 200f, 1);
        assertEquals(200f, network.currentStress);
        // Reseeding finds nothing pending, so the update gives 200 + 128.
        network.initFromTE(0f, 200f, 1);
        network.updateNetwork();
        assertEquals(328f, network.currentStress);
    }

    @Test
    void pendingDriverOutsideTheMembersIsTakenOut() {
        KineticNetwork network = seeded(200f, 0f);
        // This driver was never a member, yet its pending 128 still comes off the saved 200,
        // leaving 72.
        network.remove(driver("-32:4:0"));
        assertEquals(72f, network.currentStress);

        KineticBlockEntity joining = driver("16:1:0");
        // Share 16 comes off the saved 72 and returns as a member's share, so the total stays 72
        // and the mark clears.
        join(network, joining);
        network.updateNetwork();
        assertFalse(((SavedShare) joining).phantom_stress_fix$pending());
        assertTrue(network.members.containsKey(joining));
        assertEquals(72f, network.currentStress);
    }

    private static KineticBlockEntity driver(String save) {
        KineticBlockEntity driver = new KineticBlockEntity();
        // Passing false makes this a server read, so every driver built here is pending.
        driver.read(ExampleServer.save(save), null, false);
        return driver;
    }

    private static KineticNetwork seeded(float savedStress, float savedCapacity, KineticBlockEntity... drivers) {
        KineticNetwork network = new KineticNetwork();
        for (KineticBlockEntity driver : drivers) network.add(driver);
        // Members are added before seeding, and the size passed is their count.
        network.initFromTE(savedCapacity, savedStress, drivers.length);
        return network;
    }

    private static void join(KineticNetwork network, KineticBlockEntity driver) {
        // Passes the driver's own shares, as a loading driver does.
        network.addSilently(driver, driver.capacityShare(), driver.stressShare());
    }
}

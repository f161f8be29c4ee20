package standin;

import com.simibubi.create.content.kinetics.KineticNetwork;
import com.simibubi.create.content.kinetics.base.KineticBlockEntity;

import io.github.evvelio.phantomstress.PhantomStressFix;

import net.minecraft.nbt.CompoundTag;

/**
 * Stand-in for the game server, run under MixinAgent: constructs the mod as NeoForge does, loads one
 * kinetic network from a save the way a world load drives Create, and prints its stress and capacity.
 * Arguments: savedStress savedCapacity driver..., each driver speed:stress:capacity.
 */
public class ExampleServer {

    public static void main(String[] args) {
        new PhantomStressFix();

        KineticNetwork network = new KineticNetwork();
        network.initFromTE(Float.parseFloat(args[1]), Float.parseFloat(args[0]), args.length - 2);
        for (int i = 2; i < args.length; i++) {
            KineticBlockEntity driver = new KineticBlockEntity();
            driver.read(save(args[i]), null, false);
            network.addSilently(driver, driver.capacityShare(), driver.stressShare());
        }

        // the network's next tick
        network.updateNetwork();
        System.out.println("stress " + network.currentStress + " capacity " + network.currentCapacity);
    }

    /** a driver's save, speed:stress:capacity, saved with its network's id */
    public static CompoundTag save(String driver) {
        String[] values = driver.split(":");
        CompoundTag tag = new CompoundTag();
        tag.putFloat("Speed", Float.parseFloat(values[0]));
        tag.putFloat("StressApplied", Float.parseFloat(values[1]));
        tag.putFloat("CapacityProvided", Float.parseFloat(values[2]));
        tag.putLong("Network", 1L);
        return tag;
    }
}

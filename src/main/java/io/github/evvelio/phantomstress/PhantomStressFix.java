/*
 * Entry point of the mod: its constructor loads the enabled flag from a properties file in the
 * config directory and writes that file back, then checks that Create's network class still
 * declares unloadedStress. If that check fails, it logs a warning. The volatile enabled flag is
 * read by the network mixin on every addSilently and remove call.
 */
package io.github.evvelio.phantomstress;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLPaths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Mod(PhantomStressFix.MOD_ID)
public class PhantomStressFix {

    public static final String MOD_ID = "phantom_stress_fix";
    public static final Logger LOGGER = LoggerFactory.getLogger("Phantom Stress Fix");

    /** config toggle, read from config/phantom_stress_fix.properties */
    public static volatile boolean enabled = true;

    public PhantomStressFix() {
        loadConfig(FMLPaths.CONFIGDIR.get());

        // the fix reaches into Create's network internals. if an update renames
        // the field the mixins fail silently, so check it once at startup and warn
        try {
            // Passing false loads the class without running its static initializers.
            Class<?> network = Class.forName("com.simibubi.create.content.kinetics.KineticNetwork", false,
                PhantomStressFix.class.getClassLoader());
            network.getDeclaredField("unloadedStress");
        } catch (ReflectiveOperationException | LinkageError e) {
            LOGGER.warn("This Create version changed how networks load; the fix may be inactive ({})",
                e.toString());
        }
    }

    static void loadConfig(Path configDir) {
        Path file = configDir.resolve(MOD_ID + ".properties");
        Properties props = new Properties();

        // A missing file leaves props empty, so every option takes its default below.
        if (Files.exists(file)) {
            try (Reader reader = Files.newBufferedReader(file)) {
                props.load(reader);
            } catch (IOException e) {
                LOGGER.warn("Could not read {}, using defaults", file, e);
            }
        }

        // parseBoolean returns true only for "true" in any case, so a value such as "yes" turns
        // the fix off.
        enabled = Boolean.parseBoolean(props.getProperty("enabled", "true"));
        props.setProperty("enabled", Boolean.toString(enabled));

        // write the file back so new options show up with their defaults
        try {
            Files.createDirectories(configDir);
            // This overwrites the file: keys read earlier stay because props still holds them, but
            // any hand-written comments are lost.
            try (Writer writer = Files.newBufferedWriter(file)) {
                props.store(writer, "Phantom Stress Fix. enabled: blocks that join a network while it loads "
                    + "have their saved stress removed from the network's saved total.");
            }
        } catch (IOException e) {
            LOGGER.warn("Could not write {}", file, e);
        }
    }
}

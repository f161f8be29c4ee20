/*
 * Constructing PhantomStressFix writes phantom_stress_fix.properties in the game config folder and
 * sets the static enabled flag. loadConfig reads that file from a given folder, sets the flag, and
 * writes the file back with an enabled line.
 */
package io.github.evvelio.phantomstress;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.neoforged.fml.loading.FMLPaths;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PhantomStressFixTest {

    /**
     * Tests turn the shared static flag off, so resetting it after each one keeps later tests
     * starting with the fix on.
     */
    @AfterEach
    void fixOn() {
        PhantomStressFix.enabled = true;
    }

    @Test
    void constructingTheModWritesItsConfigAndTurnsTheFixOn() throws IOException {
        Path file = FMLPaths.CONFIGDIR.get().resolve("phantom_stress_fix.properties");
        // Deleting the file first makes the assertion check a file this constructor wrote, not one
        // left by an earlier run.
        Files.deleteIfExists(file);
        // Turning the flag off first shows that the constructor itself turns it back on.
        PhantomStressFix.enabled = false;

        new PhantomStressFix();

        assertTrue(PhantomStressFix.enabled);
        assertTrue(Files.readAllLines(file).contains("enabled=true"));
    }

    @Test
    void configKeepsTheFixOnWithoutKeyAndNormalizesValues(@TempDir Path dir) throws IOException {
        // A file without the enabled key still leaves the fix on, and an enabled=true line is
        // added to it.
        assertTrue(load(dir, "other=1").contains("enabled=true"));
        assertTrue(PhantomStressFix.enabled);
        assertTrue(load(dir, "enabled=TRUE").contains("enabled=true"));
        assertTrue(PhantomStressFix.enabled);
        // The value yes counts as false and is written back as enabled=false, while TRUE above is
        // accepted and lowercased.
        assertTrue(load(dir, "enabled=yes").contains("enabled=false"));
        assertFalse(PhantomStressFix.enabled);
    }

    /** loads a config file of this content and gives the lines written back */
    private static List<String> load(Path dir, String content) throws IOException {
        Files.writeString(dir.resolve("phantom_stress_fix.properties"), content);
        PhantomStressFix.loadConfig(dir);
        return Files.readAllLines(dir.resolve("phantom_stress_fix.properties"));
    }
}

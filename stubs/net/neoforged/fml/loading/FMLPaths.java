package net.neoforged.fml.loading;

import java.nio.file.Path;

/** Stand-in for NeoForge's game folders: the config folder lies in the game's working directory. */
public enum FMLPaths {
    CONFIGDIR;

    public Path get() {
        return Path.of("config").toAbsolutePath();
    }
}

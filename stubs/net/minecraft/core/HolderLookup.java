package net.minecraft.core;

/** Stand-in for Minecraft's registry lookup, handed to save reads; nothing here looks anything up. */
public interface HolderLookup {

    interface Provider {
    }
}

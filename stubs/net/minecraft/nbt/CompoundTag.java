package net.minecraft.nbt;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for Minecraft's saved data tag: named numbers, as a block entity's save holds them. */
public class CompoundTag {

    private final Map<String, Number> entries = new HashMap<>();

    public boolean contains(String key) {
        return entries.containsKey(key);
    }

    public float getFloat(String key) {
        Number value = entries.get(key);
        return value == null ? 0f : value.floatValue();
    }

    public void putFloat(String key, float value) {
        entries.put(key, value);
    }

    public void putLong(String key, long value) {
        entries.put(key, value);
    }
}

package io.github.evvelio.phantomstress;

/**
 * What a kinetic driver that read a Network id from its save currently carries
 * as a saved share of its network. Implemented on KineticBlockEntity by a mixin,
 * queried from KineticNetwork.
 */
public interface SavedShare {

    /** true while this driver read a Network id from its save and the network has not confirmed it */
    boolean phantom_stress_fix$pending();

    /** the network took the share, stop tracking it */
    void phantom_stress_fix$settle();

    /** the stress share this driver takes to a network */
    float phantom_stress_fix$stress();

    /** the capacity share this driver gives to a network */
    float phantom_stress_fix$capacity();
}

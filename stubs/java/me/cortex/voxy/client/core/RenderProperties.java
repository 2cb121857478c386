package me.cortex.voxy.client.core;

/** voxy's stand-in: voxy's own answer is forward depth. */
public final class RenderProperties {
    public static boolean useReverseZ() {
        return false;
    }
}

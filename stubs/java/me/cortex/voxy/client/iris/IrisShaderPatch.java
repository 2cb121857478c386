package me.cortex.voxy.client.iris;

/** voxy's stand-in: a shader pack's patch GLSL, null where the pack has none. */
public record IrisShaderPatch(String getPatchOpaqueSource, String getPatchTranslucentSource) {
}

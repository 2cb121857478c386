package me.cortex.voxy.client.iris;

import org.joml.Matrix4f;

/** voxy's stand-in: the matrices handed to the shader pack, from the camera the game gives it. */
public final class VoxyUniforms {
    public static Matrix4f projection;
    public static Matrix4f view;

    public static Matrix4f getProjection() {
        return new Matrix4f(projection);
    }

    public static Matrix4f getViewProjection() {
        return new Matrix4f(projection).mul(view);
    }
}

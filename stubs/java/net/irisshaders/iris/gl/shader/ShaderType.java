package net.irisshaders.iris.gl.shader;

/** Iris's stand-in: the shader stage the depth transformer is asked for. */
public enum ShaderType {
    FRAGMENT
}

package net.irisshaders.iris.pipeline.transform;

import net.irisshaders.iris.gl.shader.ShaderType;

/** Iris's stand-in: a small depth rewrite that, like a GLSL transformer, refuses source it can't parse. */
public final class TransformPatcher {
    public static String patchDepth(String source, ShaderType type) {
        if (source.chars().filter(c -> c == '{').count() != source.chars().filter(c -> c == '}').count()) {
            throw new IllegalArgumentException("Unbalanced braces in " + type + " shader");
        }
        return source.replace("gl_FragCoord.z", "(1.0 - gl_FragCoord.z)");
    }
}

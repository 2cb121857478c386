package dev.norvavex.voxyirisrevzfix;

import com.mojang.blaze3d.pipeline.DepthStencilState;
import com.mojang.blaze3d.platform.CompareOp;
import com.mojang.blaze3d.systems.RenderSystem;

import java.lang.reflect.Method;
import java.util.Locale;

import org.joml.Matrix4f;
import org.joml.Vector4f;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reflective bridge to Iris's depth transformer. Its matrix and patch fixes stand down if voxy
 * already contains the fix. Iris is resolved with string names: nothing here links against Iris.
 */
public final class IrisCompat {
    private static final Logger LOGGER = LoggerFactory.getLogger("voxy-iris-revz-fix");

    /** Iris's TransformPatcher.patchDepth(String, ShaderType), or null on Iris without it. */
    private static final Method PATCH_DEPTH;
    private static final Object SHADER_TYPE_FRAGMENT;
    private static final boolean HAS_DEPTH_TRANSFORMER;

    /**
     * voxyHasFix() computes its answer on the first call and returns the cached value afterwards.
     */
    private static boolean voxyFixChecked;
    private static boolean voxyHasFix;

    private static boolean loggedMatrix;
    private static boolean loggedPatch;

    static {
        Method patchDepth = null;
        Object fragment = null;
        try {
            // Any Throwable here, such as a missing class or method, turns the addon off.
            Class<?> patcher = Class.forName("net.irisshaders.iris.pipeline.transform.TransformPatcher");
            Class<?> shaderType = Class.forName("net.irisshaders.iris.gl.shader.ShaderType");
            // The FRAGMENT constant is found by name. If it is absent, patchDepth is never looked
            // up.
            for (Object constant : shaderType.getEnumConstants()) {
                if (((Enum<?>) constant).name().equals("FRAGMENT")) {
                    fragment = constant;
                }
            }
            if (fragment != null) {
                patchDepth = patcher.getMethod("patchDepth", String.class, shaderType);
            }
        } catch (Throwable t) {
            LOGGER.info("Iris depth transformer not found, fix inactive", t);
        }
        PATCH_DEPTH = patchDepth;
        SHADER_TYPE_FRAGMENT = fragment;
        // Both the method and the enum constant are needed to invoke the transformer, so one
        // without the other counts as unavailable.
        HAS_DEPTH_TRANSFORMER = patchDepth != null && fragment != null;
        LOGGER.info("Iris depth transformer available: {}", HAS_DEPTH_TRANSFORMER);
    }

    private IrisCompat() {
    }

    public static boolean hasDepthTransformer() {
        return HAS_DEPTH_TRANSFORMER;
    }

    /** Is the default depth test GREATER_THAN_OR_EQUAL, i.e. does the game render reverse-Z natively? */
    public static boolean nativeReverseZ() {
        // This reads the game's default depth state each time it is called, so nothing is cached
        // here.
        return DepthStencilState.DEFAULT.depthTest().equals(CompareOp.GREATER_THAN_OR_EQUAL);
    }

    /**
     * Checks once whether voxy's own classes already contain a reverse-z fix, judged by the
     * names of their declared methods. If so, this addon stays inactive.
     */
    public static boolean voxyHasFix() {
        if (!voxyFixChecked) {
            voxyFixChecked = true;
            String fixedIn = fixedIn("me.cortex.voxy.client.iris.VoxyUniforms");
            // Fall back to the shader patch class.
            if (fixedIn == null) {
                fixedIn = fixedIn("me.cortex.voxy.client.iris.IrisShaderPatch");
            }
            voxyHasFix = fixedIn != null;
            if (voxyHasFix) {
                LOGGER.info("Voxy already contains the reverse-z fix ({}), addon inactive", fixedIn);
            }
        }
        return voxyHasFix;
    }

    private static String fixedIn(String className) {
        try {
            // Passing initialize=false loads voxy's class without running its static initializers.
            Class<?> cls = Class.forName(className, false, IrisCompat.class.getClassLoader());
            for (Method method : cls.getDeclaredMethods()) {
                String name = method.getName();
                // Synthetic and bridge methods are compiler-made, so their names say nothing about
                // a fix.
                if (method.isSynthetic() || method.isBridge()) {
                    continue;
                }
                // Skip mixin-generated handlers and accessors as well as our own injected methods.
                if (name.startsWith("handler$") || name.startsWith("accessor$")
                        || name.contains("voxy-iris-revz-fix") || name.contains("voxyirisrevzfix")) {
                    continue;
                }
                String lower = name.toLowerCase(Locale.ROOT);
                // Names are matched case-insensitively, and the first matching method decides.
                if (lower.contains("revz")
                        || lower.contains("patchdepth")
                        || lower.contains("applyirisdepthtransformer")
                        || lower.contains("stupidevilhack")) {
                    return className + "#" + name;
                }
            }
            return null;
        } catch (Throwable e) {
            // A missing class or a reflection failure counts as no fix.
            return null;
        }
    }

    /**
     * Rewrites the depth row of a shader pack matrix for reverse-Z when Iris's depth
     * transformer is present, the game renders reverse-Z natively and voxy has no fix of its own.
     */
    public static Matrix4f fixPackMatrix(Matrix4f matrix) {
        // A null matrix, or any unmet condition, returns the argument itself.
        if (matrix == null || !hasDepthTransformer() || !nativeReverseZ() || voxyHasFix()) {
            return matrix;
        }

        // Work on a copy so the caller's matrix stays untouched; the log below reads its original
        // row 2.
        Matrix4f out = new Matrix4f(matrix);
        // [0, 1] depth range: row2 = row3 - 2 * row2; otherwise row2 is negated.
        Vector4f row = out.getRow(2, new Vector4f());
        boolean zeroToOne = RenderSystem.getDevice().getDeviceInfo().isZZeroToOne();
        if (zeroToOne) {
            // The resulting depth is d' = 1 - 2d, where d = z/w. For example, d = 0.25 becomes
            // 0.5.
            row.mul(-2.0f).add(out.getRow(3, new Vector4f()));
        } else {
            // Here d' = -d.
            row.mul(-1.0f);
        }
        out.setRow(2, row);

        if (!loggedMatrix) {
            loggedMatrix = true;
            LOGGER.info("Applying reverse-z to shader pack matrices (zeroToOne={}): row2 {} -> {}",
                    zeroToOne, matrix.getRow(2, new Vector4f()), row);
        }
        return out;
    }

    /**
     * Runs Iris's depth transformer over the GLSL that voxy injects into the pack, unless
     * voxy has its own fix.
     */
    public static String fixPatchSource(String source) {
        if (source == null || !hasDepthTransformer() || voxyHasFix()) {
            return source;
        }
        try {
            // The transformer gets a #version line prepended; it is stripped from the result again.
            String transformed = (String) PATCH_DEPTH.invoke(null, "#version 460 core\n" + source, SHADER_TYPE_FRAGMENT);
            if (!loggedPatch) {
                loggedPatch = true;
                LOGGER.info("Transformed voxy shader patch with iris depth transformer ({} -> {} chars)",
                        source.length(), transformed.length());
            }
            // Only a #version line at the very start is removed, together with any whitespace
            // before it. If there is none, the result is returned as produced.
            return transformed.replaceFirst("\\A\\s*#version[^\\n]*\\n", "");
        } catch (Throwable t) {
            // Never break shader compilation over a compatibility patch.
            LOGGER.error("Failed to apply the iris depth transformer to a voxy shader patch, leaving it as-is", t);
            // A null result from the transformer also ends up here, through transformed.length(),
            // and yields the unchanged source.
            return source;
        }
    }
}

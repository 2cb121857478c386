/*
 * Writes a throwaway shader pack from two GLSL strings, starts net.fabricmc.loader.Launcher in a
 * child JVM with the two file paths, and checks what the game prints. startGame runs once with
 * default properties, and several tests read its shared output. Other tests start new runs with -D
 * properties that switch the depth direction, the depth range or the presence of Iris, or that put
 * a compiled VoxyUniforms ahead on the class path. Printed matrices are parsed back and compared
 * with matrices rebuilt from the printed camera projection and view.
 */
package dev.norvavex.voxyirisrevzfix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarFile;
import java.util.regex.Pattern;
import javax.tools.ToolProvider;

import org.joml.Matrix4f;
import org.joml.Vector4f;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Each job of the addon, with the game started by the launcher as the README starts it. */
class AddonTest {
    static final String CLASS_PATH = System.getProperty("java.class.path");
    static final String PATCH = "float depth() {\n    return gl_FragCoord.z;\n}\n";
    /**
     * What PATCH becomes once the depth transformer replaces gl_FragCoord.z.
     */
    static final String PATCHED = "float depth() {\n    return (1.0 - gl_FragCoord.z);\n}\n";

    /**
     * Shared by the whole class; each run makes its own pack subdirectory inside it, so runs never
     * overwrite each other's files.
     */
    @TempDir
    static Path dir;
    static String game;

    @BeforeAll
    static void startGame() throws Exception {
        game = run(PATCH, PATCH);
    }

    /** Runs the launcher in a new JVM; a -cp among the options replaces the class path. */
    static String run(String opaque, String translucent, String... options) throws Exception {
        Path pack = Files.createTempDirectory(dir, "pack");
        Files.writeString(pack.resolve("opaque.glsl"), opaque);
        // A null translucent source writes no file, so the game reads no translucent patch and
        // prints null for it.
        if (translucent != null) {
            Files.writeString(pack.resolve("translucent.glsl"), translucent);
        }
        List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-cp", CLASS_PATH));
        command.addAll(List.of(options));
        command.addAll(List.of("net.fabricmc.loader.Launcher", pack + "/opaque.glsl", pack + "/translucent.glsl"));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // All of the output is read before waitFor, so the child never stalls on a full pipe;
        // because stderr is merged, error logs land in out too.
        String out = new String(process.getInputStream().readAllBytes());
        assertEquals(0, process.waitFor(), out);
        return out;
    }

    /** A matrix the game printed, column-major. */
    static Matrix4f matrix(String out, String name) {
        // The text between "name: [" and the first "]" is split on ", " into the 16 printed
        // values. Pattern.quote is needed because labels such as "getProjection()" contain regex
        // characters.
        String[] values = out.split(Pattern.quote(name + ": ["))[1].split("]")[0].split(", ");
        float[] floats = new float[16];
        for (int i = 0; i < 16; i++) {
            floats[i] = Float.parseFloat(values[i]);
        }
        return new Matrix4f().set(floats);
    }

    /** voxy's own projection and view-projection, from the camera the game printed. */
    static Matrix4f[] voxysOwn(String out) {
        Matrix4f projection = matrix(out, "camera projection");
        return new Matrix4f[] {projection, new Matrix4f(projection).mul(matrix(out, "camera view"))};
    }

    static void assertMatrices(Matrix4f[] expected, String out) {
        // The comparison allows 1e-4 per element.
        assertTrue(expected[0].equals(matrix(out, "getProjection()"), 1e-4f), out);
        assertTrue(expected[1].equals(matrix(out, "getViewProjection()"), 1e-4f), out);
    }

    static void assertHas(String out, String... texts) {
        for (String text : texts) {
            assertTrue(out.contains(text), text + " in:\n" + out);
        }
    }

    @Test
    void buildMakesTheJarWithoutStandIns() throws Exception {
        try (JarFile jar = new JarFile("target/voxy-iris-revz-fix-1.0.0.jar")) {
            // Only bare file names are compared, sorted, so any extra class or JSON file in the
            // jar fails the test.
            assertEquals("[IrisCompat.class, MixinIrisShaderPatch.class, MixinRenderProperties.class, MixinVoxyUniforms.class, "
                    + "fabric.mod.json, voxy-iris-revz-fix.mixins.json]", jar.stream().map(e -> e.getName())
                    .filter(n -> n.matches(".*\\.(class|json)")).map(n -> n.replaceAll(".*/", "")).sorted().toList().toString());
        }
    }

    @Test
    void loadAppliesAllThreeMixins() {
        assertHas(game, "Overriding voxy useReverseZ()", "Applying reverse-z to shader pack matrices",
                "Transformed voxy shader patch with iris depth transformer");
    }

    @Test
    void reverseZFlagAnswersTheNativeDepthDirectionAndForwardDepthKeepsTheMatrices() throws Exception {
        assertHas(game, "useReverseZ(): true");
        String forward = run(PATCH, PATCH, "-Dgame.reverseZ=false");
        assertHas(forward, "useReverseZ(): false");
        // The log line must appear exactly once; the split yields one more piece than there are
        // matches.
        assertEquals(1, forward.split("Overriding voxy useReverseZ\\(\\) -> false").length - 1, forward);
        // With forward depth, the matrices voxy hands on must equal its own.
        assertMatrices(voxysOwn(forward), forward);
    }

    @Test
    void matricesGetTheirDepthRowRewritten() throws Exception {
        // [0, 1]: row 2 becomes row3 - 2 * row2, so the addon's own handlers are not taken for a fix.
        Matrix4f[] expected = voxysOwn(game);
        for (Matrix4f m : expected) {
            // In NDC this gives z' = 1 - 2z, so the [0, 1] range maps to [1, -1]: 0 becomes 1,
            // 0.25 becomes 0.5 and 1 becomes -1.
            m.setRow(2, m.getRow(3, new Vector4f()).sub(m.getRow(2, new Vector4f()).mul(2)));
        }
        assertMatrices(expected, game);

        String minusOneToOne = run(PATCH, PATCH, "-Dgame.zZeroToOne=false");
        expected = voxysOwn(minusOneToOne);
        for (Matrix4f m : expected) {
            // For a [-1, 1] device, only the sign of z flips: -1 and 1 swap.
            m.setRow(2, m.getRow(2, new Vector4f()).negate());
        }
        assertMatrices(expected, minusOneToOne);
    }

    @Test
    void patchesGoThroughTheDepthTransformer() throws Exception {
        assertHas(game, "getPatchOpaqueSource():\n" + PATCHED, "getPatchTranslucentSource():\n" + PATCHED);
        // The transformed patch must come back without a #version line.
        assertEquals(-1, game.indexOf("#version"), game);

        // The extra "{" unbalances the braces, so the transformer throws. The opaque patch must
        // stay as it was, an error must be logged, and the translucent patch is null because no
        // file is written.
        String unparseable = PATCH + "{";
        assertHas(run(unparseable, null), "getPatchOpaqueSource():\n" + unparseable + "\n",
                "ERROR voxy-iris-revz-fix - Failed to apply the iris depth transformer", "getPatchTranslucentSource():\nnull\n");
    }

    @Test
    void addonStandsDownWithoutIrisOrWhenVoxyHasTheFix() throws Exception {
        // Without Iris classes, the addon must leave useReverseZ, the patch and the matrices as
        // voxy has them.
        String noIris = run(PATCH, PATCH, "-Dlauncher.iris=false");
        assertHas(noIris, "Iris depth transformer not found, fix inactive", "useReverseZ(): false",
                "getPatchOpaqueSource():\n" + PATCH);
        assertMatrices(voxysOwn(noIris), noIris);

        // A voxy whose VoxyUniforms already declares a fix method, ahead of the stand-in.
        Path voxy = Files.createDirectories(dir.resolve("voxy"));
        String stub = Files.readString(Path.of("stubs/java/me/cortex/voxy/client/iris/VoxyUniforms.java"));
        // The stub source is read relative to the working directory. Its last closing brace is cut
        // off and an applyRevZ method is appended.
        Path source = Files.writeString(voxy.resolve("VoxyUniforms.java"),
                stub.substring(0, stub.lastIndexOf('}')) + "    static void applyRevZ() {\n    }\n}\n");
        // -proc:none keeps annotation processors on the class path from running. 0 means the
        // compile succeeded.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
                "-proc:none", "-cp", CLASS_PATH, "-d", voxy.toString(), source.toString()));
        // The compiled directory comes first, so its VoxyUniforms is loaded instead of the stub's.
        // The patch and the matrices must then stay untouched, while useReverseZ still prints
        // true.
        String fixed = run(PATCH, PATCH, "-cp", voxy + File.pathSeparator + CLASS_PATH);
        assertHas(fixed, "Voxy already contains the reverse-z fix (me.cortex.voxy.client.iris.VoxyUniforms#applyRevZ)",
                "useReverseZ(): true", "getPatchOpaqueSource():\n" + PATCH);
        assertMatrices(voxysOwn(fixed), fixed);
    }
}

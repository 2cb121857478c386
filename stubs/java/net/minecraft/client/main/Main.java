package net.minecraft.client.main;

import com.mojang.blaze3d.pipeline.DepthStencilState;
import com.mojang.blaze3d.platform.CompareOp;
import com.mojang.blaze3d.systems.RenderSystem;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import me.cortex.voxy.client.core.RenderProperties;
import me.cortex.voxy.client.iris.IrisShaderPatch;
import me.cortex.voxy.client.iris.VoxyUniforms;
import org.joml.Matrix4f;

/**
 * Minecraft's stand-in: sets up a camera, gives it to voxy with the shader pack's two patch
 * files (args; a missing file is no patch) and prints what voxy hands to the pack.
 */
public final class Main {
    public static void main(String[] args) throws IOException {
        boolean zeroToOne = RenderSystem.getDevice().getDeviceInfo().isZZeroToOne();
        boolean reverseZ = DepthStencilState.DEFAULT.depthTest() == CompareOp.GREATER_THAN_OR_EQUAL;
        // Reverse-Z maps the near plane to the far end of the depth range.
        VoxyUniforms.projection = new Matrix4f().perspective(1.22f, 16.0f / 9.0f,
                reverseZ ? 1024.0f : 0.05f, reverseZ ? 0.05f : 1024.0f, zeroToOne);
        VoxyUniforms.view = new Matrix4f().lookAt(0, 80, 0, 16, 64, 32, 0, 1, 0);
        IrisShaderPatch patch = new IrisShaderPatch(read(args[0]), read(args[1]));

        print("camera projection", VoxyUniforms.projection);
        print("camera view", VoxyUniforms.view);
        System.out.println("useReverseZ(): " + RenderProperties.useReverseZ());
        print("getProjection()", VoxyUniforms.getProjection());
        print("getViewProjection()", VoxyUniforms.getViewProjection());
        System.out.println("getPatchOpaqueSource():\n" + patch.getPatchOpaqueSource());
        System.out.println("getPatchTranslucentSource():\n" + patch.getPatchTranslucentSource());
    }

    private static String read(String file) throws IOException {
        return Files.exists(Path.of(file)) ? Files.readString(Path.of(file)) : null;
    }

    /** Column-major, as the matrix goes to the shader. */
    private static void print(String name, Matrix4f matrix) {
        System.out.println(name + ": " + Arrays.toString(matrix.get(new float[16])));
    }
}

package com.mojang.blaze3d.systems;

/**
 * Minecraft's stand-in: a device whose depth range is [0, 1] unless -Dgame.zZeroToOne=false
 * makes it [-1, 1].
 */
public final class RenderSystem {
    public record GpuDevice(DeviceInfo getDeviceInfo) {
    }

    public record DeviceInfo(boolean isZZeroToOne) {
    }

    private static final GpuDevice DEVICE = new GpuDevice(
            new DeviceInfo(Boolean.parseBoolean(System.getProperty("game.zZeroToOne", "true"))));

    public static GpuDevice getDevice() {
        return DEVICE;
    }
}

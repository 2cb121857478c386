package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.platform.CompareOp;

/**
 * Minecraft's stand-in: the default depth test is reverse-Z (GREATER_THAN_OR_EQUAL) unless
 * -Dgame.reverseZ=false asks for forward depth.
 */
public record DepthStencilState(CompareOp depthTest) {
    public static final DepthStencilState DEFAULT = new DepthStencilState(
            Boolean.parseBoolean(System.getProperty("game.reverseZ", "true"))
                    ? CompareOp.GREATER_THAN_OR_EQUAL : CompareOp.LESS_THAN_OR_EQUAL);
}

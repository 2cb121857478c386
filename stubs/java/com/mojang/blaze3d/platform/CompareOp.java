package com.mojang.blaze3d.platform;

/** Minecraft's stand-in: the depth comparisons the addon tells apart. */
public enum CompareOp {
    LESS_THAN_OR_EQUAL,
    GREATER_THAN_OR_EQUAL
}

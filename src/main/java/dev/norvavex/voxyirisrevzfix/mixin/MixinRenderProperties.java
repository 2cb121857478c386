package dev.norvavex.voxyirisrevzfix.mixin;

import dev.norvavex.voxyirisrevzfix.IrisCompat;

import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Makes voxy's useReverseZ() report whether the game renders reverse-Z natively, whenever
 * Iris's depth transformer is available.
 */
@Mixin(targets = "me.cortex.voxy.client.core.RenderProperties", remap = false)
public abstract class MixinRenderProperties {
	/**
	 * Limits the override message to one log line.
	 */
	private static boolean logged;

	@Inject(method = "useReverseZ", at = @At("RETURN"), cancellable = true, remap = false)
	private static void voxyirisrevzfix$useNativeReverseZ(CallbackInfoReturnable<Boolean> cir) {
		// Unlike the matrix and patch hooks, this override does not check voxyHasFix(). Without
		// the transformer, voxy's own answer is kept.
		if (IrisCompat.hasDepthTransformer()) {
			// Replace voxy's answer with the native depth direction.
			boolean reverseZ = IrisCompat.nativeReverseZ();
			cir.setReturnValue(reverseZ);
			if (!logged) {
				logged = true;
				LoggerFactory.getLogger("voxy-iris-revz-fix").info("Overriding voxy useReverseZ() -> {}", reverseZ);
			}
		}
	}
}

/*
 * Both static matrix getters have their result replaced by IrisCompat.fixPackMatrix's output,
 * which is the same object unless the transformer exists, the game uses reverse-Z natively and
 * voxy lacks its own fix.
 */
package dev.norvavex.voxyirisrevzfix.mixin;

import dev.norvavex.voxyirisrevzfix.IrisCompat;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Applies the reverse-z correction to the projection and view-projection matrices that
 * voxy hands to the shader pack.
 */
@Mixin(targets = "me.cortex.voxy.client.iris.VoxyUniforms", remap = false)
public abstract class MixinVoxyUniforms {
	@Inject(method = "getProjection", at = @At("RETURN"), cancellable = true, remap = false)
	private static void voxyirisrevzfix$fixProjection(CallbackInfoReturnable<Matrix4f> cir) {
		// A rewrite returns a new copy, so voxy's own matrix stays untouched; with [0, 1] depth,
		// depth row (0,0,-1,-0.1) and last row (0,0,-1,0) give (0,0,2,0.2) + (0,0,-1,0) =
		// (0,0,1,0.2).
		cir.setReturnValue(IrisCompat.fixPackMatrix(cir.getReturnValue()));
	}

	@Inject(method = "getViewProjection", at = @At("RETURN"), cancellable = true, remap = false)
	private static void voxyirisrevzfix$fixViewProjection(CallbackInfoReturnable<Matrix4f> cir) {
		cir.setReturnValue(IrisCompat.fixPackMatrix(cir.getReturnValue()));
	}
}

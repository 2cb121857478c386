/*
 * Each getter's finished result is swapped for IrisCompat.fixPatchSource's output, which stays the
 * original string when it is null, Iris lacks the transformer, voxy has its own fix, or the
 * transform throws.
 */
package dev.norvavex.voxyirisrevzfix.mixin;

import dev.norvavex.voxyirisrevzfix.IrisCompat;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Passes voxy's opaque and translucent shader patch sources through Iris's depth transformer.
 */
@Mixin(targets = "me.cortex.voxy.client.iris.IrisShaderPatch", remap = false)
public abstract class MixinIrisShaderPatch {
	/**
	 * Runs at RETURN so cir already holds voxy's string, and cancellable = true is what lets
	 * setReturnValue replace it.
	 */
	@Inject(method = "getPatchOpaqueSource", at = @At("RETURN"), cancellable = true, remap = false)
	private void voxyirisrevzfix$fixOpaquePatch(CallbackInfoReturnable<String> cir) {
		cir.setReturnValue(IrisCompat.fixPatchSource(cir.getReturnValue()));
	}

	@Inject(method = "getPatchTranslucentSource", at = @At("RETURN"), cancellable = true, remap = false)
	private void voxyirisrevzfix$fixTranslucentPatch(CallbackInfoReturnable<String> cir) {
		cir.setReturnValue(IrisCompat.fixPatchSource(cir.getReturnValue()));
	}
}

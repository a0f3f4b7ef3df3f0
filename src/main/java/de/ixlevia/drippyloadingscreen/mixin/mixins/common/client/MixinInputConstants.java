/*
 * Injects at the head of class_3675.grabOrReleaseMouse and cancels the whole call while
 * OffscreenTestClient.isEnabled() is true, so the window's cursor mode is left as it was. When it
 * is false, the call runs unchanged.
 */
package de.ixlevia.drippyloadingscreen.mixin.mixins.common.client;

import de.ixlevia.drippyloadingscreen.util.window.OffscreenTestClient;

import net.minecraft.class_3675;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_3675.class)
public class MixinInputConstants {

    @Inject(method = "grabOrReleaseMouse", at = @At("HEAD"), cancellable = true)
    private static void cancel_grabOrReleaseMouse_Drippy(long window, int cursorMode, double xpos, double ypos, CallbackInfo info) {
        // Offscreen test windows never grab or release the mouse cursor.
        if (OffscreenTestClient.isEnabled()) {
            // Cancelling works only because the injection is marked cancellable, and the method
            // returns nothing, so no return value has to be supplied.
            info.cancel();
        }
    }

}

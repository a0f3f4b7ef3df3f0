/*
 * Calls the MixinInputConstants mouse-grab handler by reflection with a cancellable CallbackInfo.
 * It checks that the handler cancels the call only when the offscreen test property is "true".
 */
package de.ixlevia.drippyloadingscreen.mixin.mixins.common.client;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.ixlevia.drippyloadingscreen.util.window.OffscreenTestClient;

import java.lang.reflect.Method;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

class MixinInputConstantsTest {

    @AfterEach
    void clearProperty() {
        // Clears the property after each test so it can't leak into other tests in the same JVM.
        System.clearProperty(OffscreenTestClient.PROPERTY);
    }

    @Test
    void offscreenTestModeCancelsTheMouseGrab() throws Exception {
        Method handler = MixinInputConstants.class.getDeclaredMethod("cancel_grabOrReleaseMouse_Drippy",
                long.class, int.class, double.class, double.class, CallbackInfo.class);
        // Lets the reflective call reach the handler whatever its access; invoke gets null as the
        // receiver because the handler is static.
        handler.setAccessible(true);

        CallbackInfo normal = new CallbackInfo("grabOrReleaseMouse", true);
        handler.invoke(null, 1L, 0x00034003, 0.0D, 0.0D, normal);
        assertFalse(normal.isCancelled());

        System.setProperty(OffscreenTestClient.PROPERTY, "true");
        CallbackInfo offscreen = new CallbackInfo("grabOrReleaseMouse", true);
        handler.invoke(null, 1L, 0x00034003, 0.0D, 0.0D, offscreen);
        assertTrue(offscreen.isCancelled());
    }

}

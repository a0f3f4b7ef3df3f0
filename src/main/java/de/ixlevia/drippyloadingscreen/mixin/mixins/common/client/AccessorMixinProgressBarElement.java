/*
 * Mixin invoker that makes ProgressBarElement's private setSmoothedProgress callable: cast an
 * element to this interface and call invokeSetSmoothedProgress_Drippy.
 */
package de.ixlevia.drippyloadingscreen.mixin.mixins.common.client;

import de.ixlevia.fancymenu.customization.element.elements.progressbar.ProgressBarElement;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(ProgressBarElement.class)
public interface AccessorMixinProgressBarElement {

    @Invoker(value = "setSmoothedProgress", remap = false)
    void invokeSetSmoothedProgress_Drippy(float to);

}

package de.ixlevia.fancymenu.customization.element.elements.progressbar;

/**
 * Stand-in for the menu mod's progress bar element (a host program that no registry serves), with
 * only the member that AccessorMixinProgressBarElement invokes.
 */
public class ProgressBarElement {

    private float smoothedProgress;

    protected void setSmoothedProgress(float to) {
        this.smoothedProgress = to;
    }

}

package net.minecraft;

/**
 * Stand-in for Minecraft's input constants class (a host program that no registry serves), with
 * only the member that MixinInputConstants injects into.
 */
public class class_3675 {

    public static void grabOrReleaseMouse(long window, int cursorMode, double xpos, double ypos) {
    }

}

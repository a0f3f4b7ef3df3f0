package de.ixlevia.drippyloadingscreen.earlyshared.util;

import org.jetbrains.annotations.Nullable;

/**
 * Maps a printable GLFW key code to the key code of the character named by its
 * layout dependent key name, so shortcuts follow the active keyboard layout.
 */
public final class ShortcutKeys {

    /**
     * Every printable key code that has a key name counterpart: the
     * character itself, or its uppercase form for the alphabetic keys.
     */
    private static final String KEY_CHARACTERS = " ',-./0123456789;=ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]`";

    /**
     * Highest printable GLFW key code.
     */
    private static final int LAST_PRINTABLE_KEY = 162;

    private ShortcutKeys() {
    }

    public static int resolve(int key, @Nullable String keyName) {
        // Non-printable keys, null names and multi-character names keep the original code.
        if (key < 32 || key > LAST_PRINTABLE_KEY || keyName == null || keyName.length() != 1) {
            return key;
        }
        char character = keyName.charAt(0);
        if (character >= 'a' && character <= 'z') {
            // Letters are uppercased because the alphabetic key codes match the uppercase
            // characters.
            character -= 32;
        }
        // Only listed characters are used as codes. For example, the name "z" resolves to 90.
        return KEY_CHARACTERS.indexOf(character) >= 0 ? character : key;
    }

}

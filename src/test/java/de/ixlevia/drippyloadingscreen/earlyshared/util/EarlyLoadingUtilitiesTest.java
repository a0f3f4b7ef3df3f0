package de.ixlevia.drippyloadingscreen.earlyshared.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.ixlevia.drippyloadingscreen.earlyshared.startup.StartupStatus;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EarlyLoadingUtilitiesTest {

    @TempDir
    Path gameDirectory;

    @Test
    void colorsParseLerpAndFade() {
        assertEquals(0xFFFF8000, EarlyLoadingColors.parse("#FF8000", 0));
        assertEquals(0x80FF0000, EarlyLoadingColors.parse("FF 00 00 80", 0));
        assertEquals(7, EarlyLoadingColors.parse("FFF", 7));
        assertEquals(7, EarlyLoadingColors.parse("#GG0000", 7));
        assertEquals(7, EarlyLoadingColors.parse(null, 7));

        assertEquals(0x80808080, EarlyLoadingColors.lerp(0x00000000, 0xFFFFFFFF, 0.5F));
        assertEquals(0xFF102030, EarlyLoadingColors.lerp(0xFF000000, 0xFF102030, 2.0F));
        assertEquals(0x40FF0000, EarlyLoadingColors.multiplyAlpha(0x80FF0000, 0.5F));
        assertEquals(0x80FF0000, EarlyLoadingColors.multiplyAlpha(0x80FF0000, 2.0F));
    }

    @Test
    void textIsSanitizedAndFormatted() {
        assertEquals("h?llo?", EarlyLoadingText.sanitize(" h\u00e9llo\u0001 "));
        assertEquals(EarlyLoadingText.MAX_TEXT_LENGTH, EarlyLoadingText.sanitize("x".repeat(200)).length());

        assertEquals("line1 line2 end", EarlyLoadingText.sanitizeLogMessage("  line1\r\nline2 \nend  "));
        assertEquals("a".repeat(256), EarlyLoadingText.sanitizeLogMessage("a".repeat(256)));
        assertEquals("a".repeat(253) + "...", EarlyLoadingText.sanitizeLogMessage("a".repeat(257)));
        assertEquals("", EarlyLoadingText.sanitizeLogMessage(" \n "));

        String template = "{progress}% {phase} {step}/{steps} {eta}";
        assertEquals("46% Mods 3/10 2m 05s", EarlyLoadingText.formatProgressText(template, 0.456F, new StartupStatus(0.0F, "Mods", 3, 10, 125)));
        assertEquals("0% ? ?/? ?", EarlyLoadingText.formatProgressText(template, -1.0F, StartupStatus.UNKNOWN));
        assertEquals("59s", EarlyLoadingText.formatEta(59));

        assertEquals(1.0F, EarlyLoadingText.loggerLineOpacity(3_000, 0));
        assertEquals(0.5F, EarlyLoadingText.loggerLineOpacity(5_500, 0), 1.0E-6F);
        assertEquals(0.3F, EarlyLoadingText.loggerLineOpacity(5_500, 1), 1.0E-6F);
        assertEquals(0.0F, EarlyLoadingText.loggerLineOpacity(8_000, 0));
    }

    @Test
    void guiScaleIsTheLargestThatFitsUpToTheMaximum() {
        assertEquals(4, EarlyLoadingGuiScale.calculate(1920, 1080, EarlyLoadingGuiScale.AUTO, false));
        assertEquals(3, EarlyLoadingGuiScale.calculate(1920, 1080, 3, false));
        assertEquals(3, EarlyLoadingGuiScale.calculate(1600, 900, EarlyLoadingGuiScale.AUTO, false));
        // Unicode fonts round up to an even scale, past the maximum too.
        assertEquals(4, EarlyLoadingGuiScale.calculate(1600, 900, EarlyLoadingGuiScale.AUTO, true));
        assertEquals(4, EarlyLoadingGuiScale.calculate(1920, 1080, 3, true));
        assertEquals(961, EarlyLoadingGuiScale.scaledSize(1921, 2));
    }

    @Test
    void minecraftOptionsAreParsedAndReadWithDefaults() throws IOException {
        MinecraftOptionsFile parsed = MinecraftOptionsFile.parse(List.of("darkMojangStudiosBackground:true", "guiScale:\"3\"",
                "guiScale:big", "forceUnicodeFont:yes", "preferredGraphicsBackend:'Vulkan'", "noColon", ":empty", "startedCleanly:false"));
        assertEquals(new MinecraftOptionsFile(true, 3, false, "vulkan", false), parsed);
        assertEquals(0, MinecraftOptionsFile.parse(List.of("guiScale:-2")).guiScale());

        assertEquals(MinecraftOptionsFile.DEFAULTS, MinecraftOptionsFile.read(this.gameDirectory));
        Files.writeString(this.gameDirectory.resolve("options.txt"), "forceUnicodeFont:true\n");
        assertEquals(true, MinecraftOptionsFile.read(this.gameDirectory).forceUnicodeFont());
    }

    @Test
    void shortcutKeysFollowTheKeyboardLayout() {
        assertEquals('A', ShortcutKeys.resolve('Q', "a"));
        assertEquals('Z', ShortcutKeys.resolve('Y', "z"));
        assertEquals('/', ShortcutKeys.resolve('-', "/"));
        assertEquals('Q', ShortcutKeys.resolve('Q', "\u00e4"));
        assertEquals('Q', ShortcutKeys.resolve('Q', "ab"));
        assertEquals('Q', ShortcutKeys.resolve('Q', null));
        assertEquals(256, ShortcutKeys.resolve(256, "x"));
    }

}

/*
 * Checks where link labels come from. With the GMG settings file moved aside, the descriptor's
 * GMG-Menu-gn names menu row 6, and backing out of its page (79) returns to the menu. A newly
 * written file with a prompt line before its menu line then sets the prompt label.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;

import org.junit.Test;

public class LinkPagesSettingsFileTest {
    @Test
    public void withoutTheSettingsFileTheDescriptorNamesTheLinkAndBackLeavesTheStoryPage() throws Exception {
        // The file is renamed aside for the run and restored in the finally block, so the resource
        // is back for later runs even when an assertion fails.
        File settings = new File(LinkPagesSettingsFileTest.class.getResource("/GMG/GMG_settings.txt").toURI());
        File aside = new File(settings.getPath() + ".aside");
        assertTrue(settings.renameTo(aside));
        try {
            Emulator.startWith("GMG-Mode: Slideshow", "GMG-Type: WAP", "GMG-URL1: http://localhost/one",
                    "GMG-URL2: http://localhost/two", "GMG-URL3: http://localhost/three", "GMG-Location: Menu",
                    "GMG-Menu-gn: Games");
            Emulator.press(Emulator.LEFT_SOFT);
            Emulator.waitForScreen(62);
            assertEquals("Games", GmgConfig.labels[1]);
            Emulator.chooseMain(6);
            Emulator.waitForScreen(79);
            Emulator.press(Emulator.RIGHT_SOFT);
            Emulator.waitForScreen(62);
            assertEquals(65, AppFlow.previousScreen);

            // a generic prompt ahead of the menu line, read as on a fresh start
            Writer out = new FileWriter(settings);
            // Each entry is a bracketed key followed by its text, with CRLF line ends.
            out.write("[GMG-Prompt-gn]Visit?\r\n[GMG-Menu-gn]Games\r\n");
            out.close();
            GmgConfig.promptText = null;
            GmgConfig.menuText = null;
            GmgConfig.loadSettingsFile();
            // The prompt text is expected in label 0, next to label 1, which holds the menu text.
            assertEquals("Visit?", GmgConfig.labels[0]);
        } finally {
            // The written file is deleted first so the rename can put the original back under its
            // name.
            settings.delete();
            aside.renameTo(settings);
        }
    }
}

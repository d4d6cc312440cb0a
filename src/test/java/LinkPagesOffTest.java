/*
 * Checks that a WAP descriptor naming only GMG-URL1 leaves link mode at 0 and the main menu at six
 * rows.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LinkPagesOffTest {
    @Test
    public void anIncompleteWapDescriptorShowsNoLinkPages() {
        Emulator.startWith("GMG-Mode: On", "GMG-Type: WAP", "GMG-URL1: http://localhost/one",
                "GMG-Location: Boot");
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.waitForScreen(62);
        assertEquals(65, AppFlow.previousScreen);
        assertEquals(0, GmgConfig.mode);
        assertEquals(6, SpinWheel.itemCount);
    }
}

/*
 * Checks the menu link built from three WAP URLs with GMG-AppState Open. The main menu gains a
 * seventh row labelled "More games", and its page (81) opens the first URL as a platform request.
 * The game then stays on that page, reached from 79, until the right soft key returns to the menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

public class LinkPagesTest {
    @Test
    public void theMenuLinkOpensTheUrlAndReturnsWhenTheAppStaysOpen() {
        final List<String> requests = new ArrayList<String>();
        // The listener collects the title and text of each emulator message; the platform request
        // is expected to appear here with the URL at its end.
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable throwable) {
                requests.add(title + text);
            }
        });
        Emulator.startWith("GMG-Mode: On", "GMG-Type: WAP", "GMG-URL1: http://localhost/one",
                "GMG-URL2: http://localhost/two", "GMG-URL3: http://localhost/three", "GMG-Location: Menu",
                "GMG-AppState: Open");
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.waitForScreen(62);
        assertEquals("More games", GmgConfig.labels[1]);
        assertEquals(7, SpinWheel.itemCount);
        Emulator.chooseMain(6);
        Emulator.waitForScreen(81);
        Emulator.chooseRow(1);
        // The request is made on the game thread, so the test polls the collected list instead of
        // checking it at once.
        Emulator.waitFor("the platform request", new Emulator.Condition() {
            public boolean holds() {
                return !requests.isEmpty();
            }
        });
        assertTrue(requests.get(0).endsWith("http://localhost/one"));
        // Because the app stays open, the game comes back to page 81 rather than ending.
        Emulator.waitForScreen(81);
        assertEquals(79, AppFlow.previousScreen);
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.waitForScreen(62);
    }
}

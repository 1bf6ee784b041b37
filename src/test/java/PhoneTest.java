import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/* Starts the real MIDlet in MicroEmulator without a screen and plays it through the keys of iApp.gameCanvas. */
public abstract class PhoneTest {
    static final int UP = -1, DOWN = -2, RIGHT = -4, SELECT = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    /**
     * MIDP key codes for '*' and '0'. Tests also send 56, 54 and 50, the '8', '6' and '2' keys.
     */
    static final int STAR = 42, ZERO = 48;
    // GameScreen's states
    static final int MAP = 101, TEXT = 102, FADE = 104, STATUS = 107, BATTLE = 109, SHOP = 110, BUY = 111,
            SELL = 112, ITEM = 114, BATTLE_ITEM = 115;

    @Before
    public void startAtTitle() throws Exception {
        // A memory store, so each test starts without a save or stored settings.
        start("memory");
        waitFor("the title menu", () -> GameScreen2.gameState == 1);
    }

    @After
    public void stopGameLoop() {
        // Stops the loop so the next test's start does not leave two running.
        iApp.gameCanvas.stopped = true;
    }

    static void start(String rms) throws Exception {
        if (iApp.gameCanvas != null) {
            iApp.gameCanvas.stopped = true;
            // Gives the old loop time to see the stop. Statics survive a restart in the same VM,
            // so they are reset here.
            Thread.sleep(200);
            GameScreen2.gameState = 0;   // as a fresh VM has them
            GameScreen2.splashTimer = 0;
        }
        // The system class loader makes the MIDlet's classes the same ones whose statics the tests
        // read.
        Headless.main(new String[] {"--appclassloader", "system", "--rms", rms, "iApp"});
    }

    static void press(int key) {
        iApp.gameCanvas.keyPressed(key);
        iApp.gameCanvas.keyReleased(key);
    }

    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // Polls every millisecond and fails after 15 s.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("waited in vain for " + what);
            }
            Thread.sleep(1);
        }
    }

    /* The message on screen, its wrapped lines joined again. */
    static String shown() throws Exception {
        // Messages are shown in FADE.
        waitFor("a message", () -> game().state == FADE);
        return String.join("", game().textPage.items);
    }

    static GameScreen game() {
        return GameScreen2.gameScene;
    }

    /* Picks a title entry: up/down until it stands between the arrows, then select. */
    static void pickTitleEntry(int index) {
        // Never ends for an index outside the five title entries. Otherwise it wraps round to the
        // index.
        while (iApp.gameCanvas.menuIndex != index) {
            press(DOWN);
        }
        press(SELECT);
    }

    /* Walks while the key is held, until the condition holds. */
    static void walk(int key, Callable<Boolean> until) throws Exception {
        iApp.gameCanvas.keyPressed(key);
        try {
            waitFor("a walk to end", until);
        } finally {
            iApp.gameCanvas.keyReleased(key);
        }
    }

    /* New Task, with its intro messages skipped by a key, up to the first map. */
    static void newGame() throws Exception {
        pickTitleEntry(0);
        newGameFromIntro();
    }

    /* Down (or right, for a bar) until the entry is selected, then select. */
    static void choose(ListMenu menu, int index, int key) {
        for (int i = 0; menu.getSelectedIndex() != index; i++) {
            // After 20 presses this fails instead of looping forever.
            assertTrue("entry " + index + " can be reached", i < 20);
            press(key);
        }
        press(SELECT);
    }

    static void gameMenu(int entry) {
        press(RIGHT_SOFT);
        choose(game().menuMain, entry, DOWN);
    }

    /* Pages a dialogue to its end. */
    static void readDialogue() throws Exception {
        waitFor("a dialogue", () -> game().state == TEXT);
        while (game().state == TEXT) {
            press(SELECT);
        }
    }

    /* Up to the merchant, who stands at 160,120. */
    static void walkToMerchant() throws Exception {
        Actor hero = GameScreen.hero;
        walk(RIGHT, () -> hero.x == 80);
        walk(DOWN, () -> hero.y == 120);
        walk(RIGHT, () -> hero.x == 144);
    }

    /* Under the merchant, along the garden wall. */
    static void walkAlongTheGarden(int x) throws Exception {
        Actor hero = GameScreen.hero;
        walk(RIGHT, () -> hero.x == 80);
        walk(DOWN, () -> hero.y == 140);
        walk(RIGHT, () -> hero.x == x);
    }

    static void newGameFromIntro() throws Exception {
        waitFor("the first map", () -> {
            // The intro's messages are skipped with zero. Six objects mean the first map's actors
            // are in.
            if (game().state == FADE) {
                press(ZERO);
            }
            return game().state == MAP && GameScreen.objects.size() == 6;
        });
    }
}

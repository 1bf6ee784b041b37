/*
 * Covers the title screen: the splash, the settings written at start, the five-entry menu and its
 * wrapping, the help and credits pages that scroll by themselves, quit, and the packed resources.
 * Tests begin at the title menu that PhoneTest's setup waits for. gameState tells the screens
 * apart: 0 splash, 1 title menu, 2 new game, 3 help, 4 about.
 */
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

import static org.junit.Assert.*;

public class TitleTest extends PhoneTest {

    @Test
    public void startShowsTheSplashThenTheTitleAndWritesBothSettingsOn() throws Exception {
        // Started again so the splash can be seen before the title replaces it.
        start("memory");
        assertEquals(0, GameScreen2.gameState);
        assertNotNull(iApp.gameCanvas.splashImage);
        waitFor("the title menu", () -> GameScreen2.gameState == 1);
        // The title appears only after splashTimer has passed 25.
        assertTrue(GameScreen2.splashTimer > 25);
        assertNotNull(iApp.gameCanvas.backgroundImage);
        assertNotNull(iApp.gameCanvas.arrowTopImage);
        assertNotNull(iApp.gameCanvas.arrowBottomImage);
        assertEquals(176, iApp.screenWidth);
        assertEquals(220, iApp.screenHeight);
        // On a fresh memory store the start writes both settings on, "1" in records 1 and 2.
        RecordManager settings = new RecordManager();
        settings.open("Sword&Rose1.2Setting");
        assertEquals("1", settings.readString(1));
        assertEquals("1", settings.readString(2));
        settings.close();
        assertEquals(1, GameScreen2.musicOn);
        assertEquals(1, GameScreen2.effectsOn);
    }

    @Test
    public void startReadsTheStoredSettings() throws Exception {
        System.setProperty("user.home", Files.createTempDirectory("phone").toString());
        start("file");
        waitFor("the title menu", () -> GameScreen2.gameState == 1);
        // Rewritten with vibrate off in record 1 and sound on in record 2, then read back by a
        // restart.
        RecordManager.deleteStore("Sword&Rose1.2Setting");
        RecordManager settings = new RecordManager();
        settings.open("Sword&Rose1.2Setting");
        settings.addString("0");
        settings.addString("1");
        settings.close();
        start("file");
        waitFor("the title menu", () -> GameScreen2.gameState == 1);
        assertEquals(0, GameScreen2.effectsOn);
        assertEquals(1, GameScreen2.musicOn);
    }

    @Test
    public void upAndDownRunThroughTheFiveEntriesAndWrap() {
        int[] down = new int[5];
        for (int i = 0; i < 5; i++) {
            // 56 is MIDP's key code for the 8 key; alternated with DOWN, both move down and 4
            // wraps to 0.
            press(i % 2 == 0 ? DOWN : 56);
            down[i] = iApp.gameCanvas.menuIndex;
        }
        assertArrayEquals(new int[] {1, 2, 3, 4, 0}, down);
        press(UP);
        assertEquals(4, iApp.gameCanvas.menuIndex);
        // 50, the 2 key, moves up like UP: 0 wraps to 4, then 3, the About entry.
        press(50);
        assertEquals(3, iApp.gameCanvas.menuIndex);
        assertEquals("About", GameAssets.mainMenuItems[iApp.gameCanvas.menuIndex]);
    }

    @Test
    public void helpScrollsByItselfAndBothSoftKeysReturn() throws Exception {
        pickTitleEntry(2);
        assertEquals(3, GameScreen2.gameState);
        ListMenu story = iApp.gameCanvas.storyMenu;
        assertEquals("- Sword&Rose -", story.items[0].trim());
        assertTrue(Arrays.asList(story.items).contains(" - Key instructions -"));
        // The story turns to page 1 by itself; DOWN then turns it by hand and the scrolling stops.
        waitFor("the story to scroll", () -> story.pageIndex == 1);
        press(DOWN);
        assertEquals(2, story.pageIndex);
        assertFalse(story.scrolling);
        // Two UPs go back from page 2 to 0.
        press(UP);
        press(UP);
        assertEquals(0, story.pageIndex);
        // Left soft returns to the title; select reopens help from entry 2, and right soft returns
        // too.
        press(LEFT_SOFT);
        assertEquals(1, GameScreen2.gameState);
        press(SELECT);
        press(RIGHT_SOFT);
        assertEquals(1, GameScreen2.gameState);
    }

    @Test
    public void aboutShowsTheCreditsAndReturns() throws Exception {
        pickTitleEntry(3);
        assertEquals(4, GameScreen2.gameState);
        ListMenu credits = iApp.gameCanvas.creditsMenu;
        assertTrue(Arrays.asList(credits.items).contains("Version:1.2.0"));
        waitFor("the credits to scroll", () -> credits.pageIndex == 1);
        press(RIGHT_SOFT);
        assertEquals(1, GameScreen2.gameState);
    }

    @Test
    public void quitEndsTheMidlet() {
        pickTitleEntry(4);
        // Quit clears iApp.instance and stops the game loop.
        assertNull(iApp.instance);
        assertTrue(iApp.gameCanvas.stopped);
    }

    @Test
    public void everyPackedFileIsFoundWhole() throws Exception {
        // Each file in src/main/pak must be found under its name with a leading slash and load
        // byte for byte; an unknown name gives -1.
        File[] files = new File("src/main/pak").listFiles();
        assertTrue(files.length > 0);
        for (File file : files) {
            String name = "/" + file.getName();
            assertTrue(name, GameAssets.resources.findEntry(name) >= 0);
            assertArrayEquals(name, Files.readAllBytes(file.toPath()), GameAssets.resources.loadBytes(name));
        }
        assertEquals(-1, GameAssets.resources.findEntry("/missing.i"));
    }
}

/*
 * Plays the in-game menus opened with the right soft key: status, items, and the system menu's
 * save, continue, sound, vibrate and back-to-title entries, plus the gold added by holding star
 * and then pressing zero. Most tests start a new game from the title that PhoneTest's setup
 * leaves. gameMenu then picks a main entry (0 status, 1 items, 2 system), and choose works the
 * list or confirm dialog that follows. Values are changed after a save so that continue has to
 * bring back the saved ones.
 */
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

import static org.junit.Assert.*;

public class MenuTest extends PhoneTest {


    @Test
    public void statusShowsTheHerosFigures() throws Exception {
        newGame();
        GameScreen.hero.life = 200;
        gameMenu(0);
        assertEquals(STATUS, game().state);
        // Life shows the 200 set just above; the rest are a new hero's figures.
        assertEquals(Arrays.asList("Grade: 1", "Life: 200", "Money: 100", "Experience: 10",
                "Weapon: Iron Sword", "Attack: 40", "Defend: 30"), Arrays.asList(game().menuStatus.items));
        press(SELECT);
        assertEquals(MAP, game().state);
    }

    @Test
    public void foodHealsUpToMaximumLifeAndAttackSymbolsWaitForAFight() throws Exception {
        newGame();
        Actor hero = GameScreen.hero;
        game().addItem(2, false);   // Ham, 100 points
        game().addItem(5, false);   // Magic Sword Symbol
        hero.life = 200;
        gameMenu(1);
        assertEquals(ITEM, game().state);
        // Items are listed with their prices, and the menu title describes the selected one.
        assertEquals(Arrays.asList("Ham $50", "Magic Sword Symbol $300"), Arrays.asList(game().itemMenu.items));
        assertEquals("Add 100 points to life", game().itemMenu.title);
        // Select picks the selected item and dialog entry 0 confirms its use.
        press(SELECT);
        choose(game().dialogBox, 0, DOWN);
        // Ham adds 100 to 200 but stops at the 250 maximum.
        assertEquals(250, hero.life);
        // The ham is used up, leaving the symbol as the selection and title.
        assertEquals(1, GameScreen.itemBag.size());
        assertEquals("Attack 200", game().itemMenu.title);
        press(SELECT);
        choose(game().dialogBox, 0, DOWN);
        // Outside a battle the symbol is refused and stays in the bag.
        assertTrue(shown().contains("It must be used during fighting!"));
        assertEquals(1, GameScreen.itemBag.size());
    }

    @Test
    public void theHomecomingSymbolRunsReturn() throws Exception {
        newGame();
        Actor hero = GameScreen.hero;
        // Moved off the start at 32,40 first, so the return there can be seen.
        walk(RIGHT, () -> hero.x == 80);
        game().addItem(4, false);
        gameMenu(1);
        press(SELECT);
        // Using item 4 runs /Return.spt, which puts the hero back at 32,40 and takes the item from
        // the bag.
        choose(game().dialogBox, 0, DOWN);
        assertEquals("/Return.spt", GameScreen.scriptPath);
        waitFor("the town again", () -> game().state == MAP && hero.x == 32);
        assertEquals(40, hero.y);
        assertEquals(0, GameScreen.itemBag.size());
    }

    @Test
    public void saveThenContinueBringsTheGameBack() throws Exception {
        newGame();
        Actor hero = GameScreen.hero;
        walk(RIGHT, () -> hero.x == 80);
        // Talking to the girl sets talked to 1, one of the values the save must keep.
        press(SELECT);
        readDialogue();
        // At y 120 the camera stands at -20, which continue must restore along with the position.
        walk(DOWN, () -> hero.y == 120);
        game().addItem(3, false);
        hero.life = 123;
        gameMenu(2);
        choose(game().menuSystem, 0, DOWN);
        assertTrue(shown().contains("Game Saved"));
        waitFor("the map", () -> game().state == MAP);
        // Everything saved is now changed: position, life, bag and talked, reset by a queued
        // command run with script mode 3.
        walk(UP, () -> hero.y == 80);
        hero.life = 5;
        GameScreen.itemBag.removeAllElements();
        game().queueCommand("set(talked,0)");
        game().setScriptMode(3);
        gameMenu(2);
        // System entry 1 continues from the save.
        choose(game().menuSystem, 1, DOWN);
        waitFor("the map", () -> game().state == MAP);
        assertEquals(80, hero.x);
        assertEquals(120, hero.y);
        assertEquals(-20, game().mapOffsetY);
        assertEquals(123, hero.life);
        assertEquals(Arrays.asList("3"), GameScreen.itemBag);
        assertEquals(1, game().getVariable("talked"));
        // Six objects, the count newGameFromIntro waits for on the first map, come back with the
        // save.
        assertEquals(6, GameScreen.objects.size());
    }

    @Test
    public void continueWithoutASaveSaysSo() throws Exception {
        newGame();
        walk(RIGHT, () -> GameScreen.hero.x == 80);
        press(SELECT);   // the girl's script ends with return()
        readDialogue();
        // Waiting for scriptMode 5 lets the girl's script finish before the menu opens.
        waitFor("the script to end", () -> GameScreen.scriptMode == 5);
        gameMenu(2);
        choose(game().menuSystem, 1, DOWN);
        // The memory record store from PhoneTest's setup holds no save yet.
        assertTrue(shown().contains("There is no saved data!"));
    }

    @Test
    public void oldGloryContinuesTheSaveOrStartsANewGame() throws Exception {
        // Title entry 1 with no save starts a new game through the /Start.spt intro.
        pickTitleEntry(1);
        waitFor("the intro of a new game", () -> game().state == FADE);
        assertEquals("/Start.spt", GameScreen.scriptPath);
        newGameFromIntro();
        Actor hero = GameScreen.hero;
        walk(DOWN, () -> hero.y == 60);
        gameMenu(2);
        // Saved at 32,60, then system entry 4 leaves for the title.
        choose(game().menuSystem, 0, DOWN);
        waitFor("the map", () -> game().state == MAP);
        gameMenu(2);
        choose(game().menuSystem, 4, DOWN);
        assertEquals(1, GameScreen2.gameState);
        // With a save present, title entry 1 goes straight to the map with a new hero Actor at the
        // saved position.
        pickTitleEntry(1);
        assertEquals(MAP, game().state);
        assertNotSame(hero, GameScreen.hero);
        assertEquals(32, GameScreen.hero.x);
        assertEquals(60, GameScreen.hero.y);
    }

    @Test
    public void soundAndVibrateFlipAndTheNextStartReadsThem() throws Exception {
        // A fresh home directory gives the file record store no earlier settings, so the first
        // start writes both on.
        System.setProperty("user.home", Files.createTempDirectory("phone").toString());
        start("file");
        waitFor("the title menu", () -> GameScreen2.gameState == 1);
        newGame();
        gameMenu(2);
        // Entries 2 and 3 flip sound and vibrate, and each label shows the new state.
        choose(game().menuSystem, 2, DOWN);
        assertEquals(0, GameScreen2.musicOn);
        assertEquals("Sound: close", game().menuSystem.items[2]);
        choose(game().menuSystem, 3, DOWN);
        assertEquals(0, GameScreen2.effectsOn);
        assertEquals("Vibrate: close", game().menuSystem.items[3]);
        // The restart reads both off again from the file store.
        start("file");
        waitFor("the title menu", () -> GameScreen2.gameState == 1);
        assertEquals(0, GameScreen2.musicOn);
        assertEquals(0, GameScreen2.effectsOn);
        newGame();
        gameMenu(2);
        choose(game().menuSystem, 2, DOWN);
        assertEquals(1, GameScreen2.musicOn);
        assertEquals("Sound: open", game().menuSystem.items[2]);
        RecordManager settings = new RecordManager();
        // Record 1 holds vibrate and record 2 sound: vibrate still off, sound switched back on.
        settings.open("Sword&Rose1.2Setting");
        assertEquals("0", settings.readString(1));
        assertEquals("1", settings.readString(2));
        settings.close();
    }

    @Test
    public void holdingStarThenZeroAddsThatMuchGold() throws Exception {
        newGame();
        iApp.gameCanvas.frameDelay = 1;   // a quicker clock
        iApp.gameCanvas.keyPressed(STAR);
        // holdTicks rises while star is held, and the quick clock takes it past 1000 within
        // waitFor's 15 seconds.
        waitFor("a long hold", () -> game().holdTicks > 1000);
        iApp.gameCanvas.keyReleased(STAR);
        iApp.gameCanvas.frameDelay = 50;
        int ticks = game().holdTicks;
        // Zero adds the held count to the starting 100: 1003 ticks give 1103 gold.
        press(ZERO);
        assertEquals(100 + ticks, GameScreen.hero.money);
        assertTrue(shown().contains("Get: " + ticks + " gold coins"));
        // A plain press of star then zero adds nothing more.
        press(STAR);
        press(ZERO);
        assertEquals(100 + ticks, GameScreen.hero.money);
    }
}

/*
 * Tests the map world: the new game intro, walking with the camera and blocking, wandering NPCs,
 * talking, cell scripts, and the script engine fed directly. Script tests queue lines with
 * queueCommand and run them with setScriptMode(3), then wait for scriptMode 5 as the script's end.
 */
import java.util.Arrays;

import org.junit.Test;

import static org.junit.Assert.*;

public class WorldTest extends PhoneTest {

    @Test
    public void newTaskLoadsThenPlaysTheIntroThenShowsTheHeroOnTheFirstMap() throws Exception {
        pickTitleEntry(0);
        // gameState 2 holds while the new game's intro message shows.
        assertEquals(2, GameScreen2.gameState);
        assertTrue(shown().contains("Once upon a time a brave knight"));
        newGameFromIntro();
        assertEquals("/Town.spt", GameScreen.loadedMap);
        // The hero is object 0 and starts at 32,40; NPCs are looked up by number, Rose as 1 and
        // the Wolf as 5.
        assertSame(GameScreen.hero, GameScreen.objects.elementAt(0));
        assertEquals(32, GameScreen.hero.x);
        assertEquals(40, GameScreen.hero.y);
        assertEquals("Rose", game().getNpc(1).name);
        assertEquals("Wolf", game().getNpc(5).name);
    }

    @Test
    public void theHeroWalksTheCameraFollowsAndActorsAndWallsBlock() throws Exception {
        newGame();
        Actor hero = GameScreen.hero;
        walk(RIGHT, () -> hero.x == 80);   // up to the girl, who stands at 96
        // After the pause he is still at 80, held back by the girl.
        Thread.sleep(300);
        assertEquals(80, hero.x);
        assertEquals(0, game().mapOffsetX);
        // 56, the 8 key, walks down like DOWN.
        walk(56, () -> hero.y == 120);
        assertEquals(-20, game().mapOffsetY);  // past half the screen the camera follows
        // Map y 120 plus the offset of -20 draws at screen y 100.
        assertEquals(100, hero.screenY);
        // 54, the 6 key, walks right; at x 132 the camera is at -52.
        walk(54, () -> hero.x == 132);
        assertEquals(-52, game().mapOffsetX);
        walk(UP, () -> hero.y < 88);     // the pillar's corner: he slides off its edge
        // Sliding off the corner moved him from 132 to 128.
        assertEquals(128, hero.x);
        walk(UP, () -> hero.y == 12);    // the wall
        // After the pause he stays at 12 and the camera is back at 0.
        Thread.sleep(300);
        assertEquals(12, hero.y);
        assertEquals(0, game().mapOffsetY);
    }

    @Test
    public void npcsWander() throws Exception {
        newGame();
        Actor boy = game().getNpc(4);
        int x = boy.x;
        int y = boy.y;
        // The boy moves by himself while Rose, NPC 1, does not walk.
        waitFor("the boy to walk", () -> boy.x != x || boy.y != y);
        assertFalse(game().getNpc(1).walking);
    }

    @Test
    public void talkingTurnsTheNpcAndPagesItsDialogueThenGivesASecondAnswer() throws Exception {
        newGame();
        walk(RIGHT, () -> GameScreen.hero.x == 80);
        press(SELECT);
        // Select turns Rose to face the hero, direction 2.
        assertEquals(2, game().getNpc(1).direction);
        waitFor("the dialogue", () -> game().state == TEXT);
        assertEquals("Rose", GameScreen.speakerName);
        String first = String.join("", GameScreen.textLines);
        assertTrue(first, first.contains("Welcome to Rose Town, knight."));
        assertTrue(GameScreen.textLines.length > 2);
        int pages = 0;
        // SELECT and DOWN alternate to show both turn a page; the dialogue ends after
        // textLines.length - 1 presses.
        while (game().state == TEXT) {
            press(pages % 2 == 0 ? SELECT : DOWN);
            pages++;
        }
        assertEquals(GameScreen.textLines.length - 1, pages);
        waitFor("the script to end", () -> GameScreen.scriptMode == 5);
        assertEquals(1, game().getVariable("talked"));
        assertEquals(MAP, game().state);
        // With talked at 1, the left soft key starts a talk too, and Rose gives her second text.
        press(LEFT_SOFT);
        waitFor("the second answer", () -> game().state == TEXT);
        assertTrue(GameScreen.textLines[0].startsWith("Please be careful."));
    }

    @Test
    public void cellScriptsRunOnWalkingOntoACellAndOnSelectAgainstABlockedOne() throws Exception {
        newGame();
        Actor hero = GameScreen.hero;
        // Stepping onto the chest runs its cell script: 50 gold and chest set to 1.
        walk(DOWN, () -> game().state == FADE);   // onto the chest
        assertEquals(150, hero.money);
        assertEquals(1, game().getVariable("chest"));
        waitFor("the message to end", () -> game().state == MAP);
        walk(UP, () -> hero.y == 12);          // back over the chest, up to the sign
        // Crossing the chest again gives nothing; the blocked sign cell runs only on select.
        assertEquals(150, hero.money);
        press(SELECT);
        assertTrue(shown().contains("Rose Town. The merchant and the smith are to the east."));
    }

    @Test
    public void scrollScreenStopsOnItsTargetAtAnySpeed() throws Exception {
        newGame();
        game().queueCommand("ScrollScreen(0,7,2)");   // not a multiple of the speed
        // Each scroll of 7 stops on its target, so the two together reach -14.
        game().queueCommand("ScrollScreen(0,7,0)");
        game().setScriptMode(3);
        waitFor("the scrolls to end", () -> GameScreen.scriptMode == 5 && game().state == MAP);
        assertEquals(-14, game().mapOffsetY);
    }

    @Test
    public void anNpcAddedAfterADeletedOneTakesAFreshNumber() throws Exception {
        newGame();
        // The deleted number 2 is not reused and nothing shifts: the Wolf stays 5 and the new boy
        // Tom gets 6.
        game().queueCommand("delNpc(2)");
        game().queueCommand("an(boy,d,4,12,0,0)");
        game().setScriptMode(3);
        waitFor("the script to end", () -> GameScreen.scriptMode == 5);
        assertEquals("Wolf", game().getNpc(5).name);
        assertEquals("Tom", game().getNpc(6).name);
    }

    @Test
    public void theScriptEngineRunsItsCommands() throws Exception {
        newGame();
        // Any wrong branch reaches bad, which sets count to -1. The lines show that = < > and !
        // compare, that goto(LAST) finds last:, that a missing variable counts as below 1, and
        // that an unknown command does not stop the script. call switches to /boy.spt, whose
        // dialogue shows with count still at 3.
        String[] script = {
            "add(count,1)", "add(count,9)",       // a second add keeps the first value
            "if(count=9,bad)", "if(count=1,one)", "bad:", "set(count,-1)", "return()",
            "one:", "set(count,3)",
            "if(count<3,bad)", "if(count>3,bad)", "if(count!3,bad)", "if(nosuch<1,less)", "goto(bad)",
            "less:", "if(count>2,more)", "goto(bad)",
            "more:", "if(count!4,differs)", "goto(bad)",
            "differs:", "goto(LAST)", "set(count,-1)",
            "last:", "nosuchCommand(1)", "call(/boy.spt)", "set(count,-1)"};
        for (int i = 0; i < script.length; i++) {
            game().queueCommand(script[i]);
        }
        game().setScriptMode(3);
        waitFor("the called script", () -> game().state == TEXT);
        assertEquals(3, game().getVariable("count"));
        assertEquals("Tom", GameScreen.speakerName);
        assertEquals("/boy.spt", GameScreen.scriptPath);
    }
}

/*
 * Drives fights against the wolf through PhoneTest's key helpers and checks how each ends.
 * fightTheWolf starts a new game and walks the hero into the wolf until the game is in BATTLE with
 * the battle bar focused. It then reseeds the shared random generator. command and awaitTurn make
 * up one turn: command picks a bar entry (the tests use 0 to attack, 1 to defend, 2 for items, 3
 * to escape), and awaitTurn waits for the bar's focus or the battle's end. The wolf is kept in a
 * static field so tests can set its figures before the fight and read its life after.
 */
import org.junit.Test;

import static org.junit.Assert.*;

public class BattleTest extends PhoneTest {

    private static Actor wolf;

    /* Walks into the armed wolf, whose script opens the battle. */
    private static void fightTheWolf() throws Exception {
        newGame();
        // Looked up before the walk while NPC 5 still exists; after a win findNpcIndex(5) is -1.
        wolf = game().getNpc(5);
        walkAlongTheGarden(256);
        walk(DOWN, () -> game().state == BATTLE);
        // Waiting for both the panel at 20 and the focus keeps command's presses from arriving
        // before the bar can take them.
        waitFor("the battle bar", () -> game().panelY >= 20 && game().battleBar.focused);
        // Reseeded after the battle opens, so every draw from here on repeats from run to run, and
        // the asserted figures rely on that.
        iApp.random.setSeed(7);
    }

    private static void awaitTurn() throws Exception {
        // Also returns once the battle is over, since the bar then never regains focus.
        waitFor("the hero's turn", () -> game().battleBar.focused || game().state != BATTLE);
    }

    private static void command(int entry) throws Exception {
        // The bar is laid out across, so RIGHT steps through it; choose fails after 20 presses
        // without reaching the entry.
        choose(game().battleBar, entry, RIGHT);
    }

    @Test
    public void attackingUntilTheWolfFallsWinsExperienceALevelGoldAndRunsTheDefeatScript() throws Exception {
        fightTheWolf();
        Actor hero = GameScreen.hero;
        assertEquals(5, game().currentNpcId);
        int attacks = 0;
        // Life is read before each attack so the wolf's answering blow can be seen as a drop, or
        // the loop sees the battle end instead.
        while (game().state == BATTLE) {
            int life = hero.life;
            command(0);
            attacks++;
            waitFor("the turn to end", () -> game().state != BATTLE || hero.life < life);
            awaitTurn();
        }
        assertTrue(attacks > 1);
        assertTrue(wolf.life <= 0);
        readDialogue();
        assertEquals("Knight", GameScreen.speakerName);
        assertEquals(1, game().getVariable("slain"));
        assertEquals(-1, game().findNpcIndex(5));
        // Experience is only bounded below, while level 2 brings life refilled to the new maximum
        // of 300 and attack 48.
        assertTrue(hero.experience >= 40);
        assertEquals(2, hero.level);
        assertEquals(300, hero.maxLife);
        assertEquals(300, hero.life);
        assertEquals(48, hero.attack);
        assertTrue(hero.money > 100);
    }

    @Test
    public void anEnemyOfLittleAttackStillGivesItsReward() throws Exception {
        fightTheWolf();
        // Attack 1 and life 1 let the first attack end the fight, and the reward still follows.
        wolf.attack = 1;
        wolf.life = 1;
        command(0);
        readDialogue();
        assertEquals(1, game().getVariable("slain"));
        assertEquals(10, GameScreen.hero.experience);
    }

    @Test
    public void defendThenFoodThenASpell() throws Exception {
        // Emptied so the bag holds only the two items added below, making the cheese the first
        // entry.
        GameScreen.itemBag.removeAllElements();
        fightTheWolf();
        Actor hero = GameScreen.hero;
        game().addItem(0, false);   // Cheese
        game().addItem(5, false);   // Magic Sword Symbol
        command(1);
        // Defending still takes a blow, read as life below the 250 maximum.
        waitFor("the wolf's blow", () -> hero.life < 250);
        awaitTurn();
        assertEquals(100, wolf.life);
        int life = hero.life;
        command(2);
        assertEquals(BATTLE_ITEM, game().state);
        press(SELECT);
        choose(game().dialogBox, 0, DOWN);
        // Cheese adds 30, capped at 250: from 230 it gives 250, from 200 it gives 230.
        int healed = Math.min(life + 30, 250);
        assertEquals(healed, hero.life);
        // The wolf answers right after the item, taking exactly damageToHero off the healed life.
        waitFor("the wolf's blow", () -> hero.life == healed - game().damageToHero);
        awaitTurn();
        assertEquals(100, wolf.life);
        // The cheese is used up, so entry 0 is now the Magic Sword Symbol.
        command(2);
        press(SELECT);
        choose(game().dialogBox, 0, DOWN);
        assertEquals(5, game().effectType);
        waitFor("the spell to end the fight", () -> game().state != BATTLE);
        assertEquals(-200, wolf.life);
    }

    @Test
    public void escapeLeavesTheBattle() throws Exception {
        fightTheWolf();
        command(3);
        assertEquals(MAP, game().state);
        assertEquals(100, wolf.life);
        walk(UP, () -> GameScreen.hero.y == 196);
    }

    @Test
    public void aLostBattleEndsTheGame() throws Exception {
        fightTheWolf();
        // With life 1 the blow after a defend ends the game, which goes back to the title
        // (gameState 1).
        GameScreen.hero.life = 1;
        command(1);
        assertTrue(shown().contains("Game Over"));
        waitFor("the title", () -> GameScreen2.gameState == 1);
        assertEquals(100, wolf.life);
    }
}

/*
 * Tests trading with the merchant and the smith. openShop walks to the merchant, talks, reads the
 * dialogue and waits for SHOP. buy goes through trade entry 0, the shop list entry and the
 * confirming entry 0 of the "Buy? " dialog. The hero starts with 100 gold.
 */
import java.util.Arrays;

import org.junit.Test;

import static org.junit.Assert.*;

public class TradeTest extends PhoneTest {

    private static void openShop() throws Exception {
        walkToMerchant();
        press(SELECT);
        readDialogue();
        waitFor("the shop", () -> game().state == SHOP);
    }

    private static void buy(int item) {
        choose(game().menuTrade, 0, DOWN);
        choose(game().menuShop, item, DOWN);
        assertEquals("Buy? ", game().dialogBox.title);
        choose(game().dialogBox, 0, DOWN);
    }


    @Test
    public void buyTakesThePriceAndSellPaysHalf() throws Exception {
        newGame();
        openShop();
        // Cheese costs 20, so 100 leaves 80; selling pays half back, 10, giving 90.
        buy(0);
        assertEquals(BUY, game().state);
        assertEquals(80, GameScreen.hero.money);
        assertEquals(Arrays.asList("0"), GameScreen.itemBag);
        // Right soft goes back from the shop list to the trade menu.
        press(RIGHT_SOFT);
        choose(game().menuTrade, 1, DOWN);
        assertEquals(SELL, game().state);
        assertEquals(Arrays.asList("Cheese $10"), Arrays.asList(game().sellMenu.items));
        press(SELECT);
        choose(game().dialogBox, 0, DOWN);
        assertEquals(90, GameScreen.hero.money);
        assertEquals(0, GameScreen.itemBag.size());
    }

    @Test
    public void buyingIsRefusedWithoutTheGoldOrTheRoom() throws Exception {
        newGame();
        openShop();
        // Item 9 costs more than the 100 gold, so neither gold nor bag change.
        buy(9);
        assertTrue(shown().contains("Not enough gold coins!"));
        assertEquals(100, GameScreen.hero.money);
        assertEquals(0, GameScreen.itemBag.size());
        waitFor("the map", () -> game().state == MAP);
        // Thirty items fill the bag, so the next purchase is refused for room with the gold
        // untouched.
        for (int i = 0; i < 30; i++) {
            game().addItem(1, false);
        }
        // The hero still faces the merchant, so select reopens the shop.
        press(SELECT);
        readDialogue();
        waitFor("the shop", () -> game().state == SHOP);
        buy(0);
        assertTrue(shown().contains("Item box is full!"));
        assertEquals(100, GameScreen.hero.money);
        assertEquals(30, GameScreen.itemBag.size());
    }

    @Test
    public void theSmithUpgradesTheSwordOnce() throws Exception {
        newGame();
        Actor hero = GameScreen.hero;
        // Stops at x 208 along the garden, then goes up to y 132.
        walkAlongTheGarden(208);
        walk(UP, () -> hero.y == 132);   // below the smith
        press(SELECT);
        readDialogue();
        // The first talk upgrades to the Bronze Sword: attack 140, defense 90, weaponLevel 1.
        String upgrade = shown();
        assertTrue(upgrade, upgrade.contains("Bronze Sword"));
        assertEquals(140, hero.attack);
        assertEquals(90, hero.defense);
        assertEquals(1, game().weaponLevel);
        waitFor("the map", () -> game().state == MAP);
        // A second talk gives only the refusal, and the attack stays 140.
        press(SELECT);
        waitFor("a dialogue", () -> game().state == TEXT);
        assertEquals("That sword is the best I can make.", String.join("", GameScreen.textLines).trim());
        readDialogue();
        assertEquals(140, hero.attack);
    }
}

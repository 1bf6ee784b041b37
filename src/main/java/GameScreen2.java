/*
 * Main screen, driven by a state machine in the static gameState: 0 splash, 1 title menu, 2 in
 * game, 3 story, 4 credits, and -1 while a game scene is being built. The inherited loop thread
 * calls update, and the platform calls paint and the key handlers; each of these switches on
 * gameState, so changing it reroutes all of them at once. The effects and music flags live in a
 * two-record store that the constructor reads and saveSettings rewrites. playMusic keeps one
 * Sound, and its stop event restarts the track while music is on.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.sound.SoundListener;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen2 extends GameLoopCanvas implements SoundListener {
    //Game logic
    public static int gameState = 0;
    public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    public static final Font largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
    /**
     * The one Sound in use; playMusic stops and replaces it when the requested resource name
     * changes.
     */
    private static Sound music = null;
    /**
     * Counts splash frames; update leaves the splash once this passes 25.
     */
    public static int splashTimer = 0;
    /**
     * Passed to the GameScreen constructor: false for New Game, and for Continue true only when
     * the role store holds at least one record.
     */
    public boolean hasSavedRole;
    //Graphics
    public Image backgroundImage;
    public Image arrowBottomImage;
    public Image arrowTopImage;
    public Image splashImage;
    public int menuIndex;
    /**
     * Bobbing offset for the menu arrows, cycled from 0 to 3 by paint.
     */
    public int arrowFrame;
    //Settings
    public static int effectsOn;
    public static int musicOn;
    /**
     * Name of the loaded music; it starts as a single space, so the first real name compares
     * unequal and triggers a load.
     */
    public String currentMusic = " ";
    public ListMenu storyMenu;
    public ListMenu creditsMenu;
    /**
     * Built by startGame; update, paint and the key handlers forward to it only in state 2.
     */
    public static GameScreen gameScene;

    public GameScreen2() {
        onFrameHint(100);
        GameAssets.resources = new PackedResources("/data.pak", GameAssets.packSize);        
        // The loop thread starts here, before the settings and splash image are loaded, so paint
        // must cope with a null splashImage while gameState is 0.
        start(50);

        //Load settings
        RecordManager settingsStore = new RecordManager();
        // Record 1 holds the effects flag and record 2 the music flag, the same order saveSettings
        // writes them in.
        settingsStore.open("Sword&Rose1.2Setting");
        if (settingsStore.getRecordCount() > 0) {
            effectsOn = TextUtil.parseIntOrZero(settingsStore.readString(1));
            musicOn = TextUtil.parseIntOrZero(settingsStore.readString(2));
        } else {
            musicOn = 1;
            effectsOn = 1;
            settingsStore.addString("1");
            settingsStore.addString("1");
        }
        settingsStore.close();
        showSplash();
    }

    public void setEffectsOn(boolean state) {
        if (state == true) {
            effectsOn = 1;
        } else {
            effectsOn = 0;
        }
        saveSettings();
    }
    public void onFrameHint(int numberOfFrames) {
    }
    public void setMusicOn(boolean state) {
        if (state == true) {
            musicOn = 1;
            // Resumes the last requested resource, now that playMusic no longer returns early.
            playMusic(currentMusic);
        } else {
            musicOn = 0;
            stopMusic();
        }
        saveSettings();
    }

    private void saveSettings() {
        // The store is deleted and rebuilt instead of updated, so it holds just these two strings,
        // effects then music, matching the order the constructor reads them.
        RecordManager.deleteStore("Sword&Rose1.2Setting");
        RecordManager settingsStore = new RecordManager();
        settingsStore.open("Sword&Rose1.2Setting");
        settingsStore.addString(String.valueOf(effectsOn));
        settingsStore.addString(String.valueOf(musicOn));
        settingsStore.close();
    }

    public void keyPressed(int keyCode) {
        // Digit keys use the MIDP codes (50 and 56 are '2' and '8'); negative codes are device
        // keys, labelled in the comments below.
        switch (gameState) {
            case 0:
            {
                break;
            }
            case 1: //Menu	
            {
                // Runs on every key press in the menu; playMusic returns at once when music is
                // off, and reloads only when the name differs from currentMusic.
                playMusic("/item.o");
                switch (keyCode) {
                    case -2: //Down
                    case 56: {
                        // Wraps around: with n items, Down from n-1 goes to 0 and Up from 0 goes
                        // to n-1.
                        if (menuIndex < GameAssets.mainMenuItems.length - 1) {
                            menuIndex++;
                        } else {
                            menuIndex = 0;
                        }
                        break;
                    }
                    case -1: //Up
                    case 50: {
                        if (menuIndex > 0) {
                            menuIndex--;
                        } else {
                            menuIndex = GameAssets.mainMenuItems.length - 1;
                        }
                        break;
                    }
                    case -6:
                    case -5: //Select
                    {
                        switch (menuIndex) {
                            case 0:
                            { //Start new game
                                hasSavedRole = false;
                                startGame();
                                break;
                            }
                            case 1:
                            { //Continue game
                                RecordManager store = new RecordManager();
                                store.open("Sword&Rose1.2Role");
                                // Continue still calls startGame when no role is saved;
                                // hasSavedRole is then false, the same value New Game passes.
                                if (store.getRecordCount() <= 0) {
                                    hasSavedRole = false;
                                } else {
                                    hasSavedRole = true;
                                }
                                store.close();
                                startGame();
                                break;
                            }
                            case 2:
                            { //Story
                                // The text is wrapped to 20 pixels less than the screen width,
                                // then shown as a 12-row, single-column list.
                                String[] gameStory = TextUtil.wrapText("        - Sword&Rose -\n\n      Once upon a time, there is an old story. A brave knight searches for sacred love. He faces evil magic and horror but never looks back. With encourage from her love, he fights with sacred swords that are always accompanied by roses.\n\n - Key instructions -\n \nMove:\n    direction keys or 2,4,6,8\n\nConfirm:\n    left function key or 5\n\nCancel and menu:\n    right function key\n", (iApp.screenWidth - 20));
                                gameStory[gameStory.length - 1] = gameStory[gameStory.length - 1].trim();
                                storyMenu = new ListMenu(
                                        gameStory,
                                        -2, //Left corner X

                                        5, //Left corner Y

                                        12, //Items count vertically
                                        1);//Items count horizontally
                                // Unfocused, so handleKey only scrolls and draw shows no highlight
                                // or cursor; scrolling makes tick advance the text on its own.
                                storyMenu.focused = false;
                                storyMenu.drawBox = false;
                                storyMenu.cellWidth = iApp.screenWidth;
                                storyMenu.scrolling = true;
                                gameState = 3;
                                break;
                            }
                            case 3:
                            { //Credits
                                String[] gameCredits = TextUtil.wrapText("    - Sword&Rose -\n \nVersion:1.2.0\nDeveloper: DevStudio\nPublisher: Sample Publishing Ltd.\nwww.publisher.example\nEmail:\nhelp@publisher.example\n\n        - Credits -\n\nEngine:\nAlexDoe\n\nScript:\nSamRoe\n\nGraphics:\nKimPoe\n\nTest:\nLeeMoe\n\nDesign:\nAlexDoe\n", (iApp.screenWidth - 20));
                                gameCredits[gameCredits.length - 1] = gameCredits[gameCredits.length - 1].trim();
                                creditsMenu = new ListMenu(
                                        gameCredits,
                                        -2,
                                        5,
                                        12,
                                        1);
                                creditsMenu.focused = false;
                                creditsMenu.drawBox = false;
                                creditsMenu.cellWidth = iApp.screenWidth;
                                creditsMenu.scrolling = true;
                                gameState = 4;
                                break;
                            }
                            case 4:
                            { //Exit
                                // Setting stopped ends the loop thread at its next frame; return
                                // skips the repaint below.
                                stopped = true;
                                iApp.exit();
                                return;
                            }
                        }
                        // serviceRepaints blocks until paint has run, so the screen for the new
                        // state is drawn before the handler returns.
                        repaint();
                        serviceRepaints();
                        break;
                    }
                }//End Menu KeyPressed
                break;
            }
            case 2:
            { //In game
                gameScene.onKeyPressed(keyCode);
                break;
            }
            case 3:
            { //Story
                storyMenu.handleKey(keyCode);
                // handleKey runs first, so the soft key also reaches the list before leaving; the
                // list is rebuilt the next time Story is chosen.
                if (keyCode == -7 || keyCode == -6) { //Either soft key returns to the menu
                    gameState = 1;
                }
                repaint();
                break;
            }
            case 4:
            { //Credits
                creditsMenu.handleKey(keyCode);
                if (keyCode == -7 || keyCode == -6) { //Either soft key returns to the menu
                    gameState = 1;
                }
                repaint();
                break;
            }
        }
    }

    /**
     * Only the game scene receives key releases; the other states ignore them.
     */
    public void keyReleased(int keyCode) {
        switch (gameState) {
            case 2:
            {
                gameScene.onKeyReleased(keyCode);
                break;
            }
        }
    }

    public void update() {
        switch (gameState) {
            case 0:
            { //Splash
                // splashTimer is compared before it is incremented, so the 27th update (value 26)
                // switches to the title; at the 50 ms frame delay that is about 1.35 seconds.
                if (splashTimer++ > 25) {
                    showTitle();
                }
                // repaint still runs in the frame that calls showTitle, so the menu is drawn right
                // away.
                repaint();
                break;
            }
            case 1:
            { //Menu
                // serviceRepaints makes the menu paint each frame, and each paint advances the
                // arrow animation.
                repaint();	
                serviceRepaints();
                break;
            }
            case 2:
            { //In game
                // No repaint is requested here; that is left to the scene's update.
                gameScene.update();
                break;
            }
            case 3:
            { //Story
                storyMenu.tick();
                repaint();
                break;
            }
            case 4:
            { //Credits
                creditsMenu.tick();
                repaint();
                break;
            }
        }
    }

    public void paint(Graphics g) {
        // Every state starts from the small font; the story and credits lists set it again in
        // draw.
        g.setFont(smallFont);
        switch (gameState) {
            case 0:
            { //Splash
                // Skipped while splashImage is null, since the loop thread can paint before
                // showSplash loads it, and showTitle nulls it before gameState changes.
                if (splashImage != null) {
                    g.setColor(0);
                    g.fillRect(0, 0, iApp.screenWidth, iApp.screenHeight);
                    g.drawImage(splashImage, (iApp.screenWidth / 2), (iApp.screenHeight / 2), Graphics.VCENTER | Graphics.HCENTER);
                }
                break;
            }
            case 1:
            { //Menu
                g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                // Centres the label, for example with a 176-pixel screen and a 40-pixel label x =
                // (176 - 40) / 2 + 3 = 71, at a fixed y of 148.
                int textWidth = TextUtil.measureSmall(GameAssets.mainMenuItems[menuIndex]);
                g.setColor(255, 255, 255);
                g.drawString(GameAssets.mainMenuItems[menuIndex], ((iApp.screenWidth - textWidth) / 2) + 3, 148, Graphics.TOP | Graphics.LEFT);
                // The check before the increment gives 1, 2, 3, 0 and repeats, so arrowFrame stays
                // within 0 to 3 and advances once per paint.
                if (arrowFrame++ >= 3) {
                    arrowFrame = 0;
                }
                if (arrowTopImage != null) {
                    // The top arrow moves down from y 140 to 143 while the bottom one moves up
                    // from 165 to 162, so the two bob toward each other around the label.
                    g.drawImage(arrowTopImage, (iApp.screenWidth - 9) / 2 + 3, 140 + arrowFrame, Graphics.TOP | Graphics.LEFT);
                }
                if (arrowBottomImage != null) {
                    g.drawImage(arrowBottomImage, (iApp.screenWidth - 9) / 2 + 3, 165 - arrowFrame, Graphics.TOP | Graphics.LEFT);
                }
                break;
            }
            case 2:
            { //In game
                gameScene.paint(g);
                break;
            }
            case 3:
            { //Story
                // The list is drawn without a box and only draws its strings, so the screen is
                // cleared to black first.
                g.setColor(0);
                g.fillRect(0, 0, iApp.screenWidth, iApp.screenHeight);
                storyMenu.draw(g);
                break;
            }
            case 4:
            { //Credits
                g.setColor(0);
                g.fillRect(0, 0, iApp.screenWidth, iApp.screenHeight);
                creditsMenu.draw(g);
                break;
            }
        }
    }

    public static void refreshSound() {
        if (effectsOn == 0) {
            return;
        }
    }

    public synchronized void soundStateChanged(Sound sound, int state) {
        //Replay the music when it stops while music is enabled.
        if (state == Sound.SOUND_STOPPED && musicOn == 1) {
            // When the current track ends it is replayed, which loops it; playMusic clears musicOn
            // while stopping an old Sound, so this handler does not restart the track being
            // replaced.
            playMusic(currentMusic);
        }
    }

    public void playMusic(String musicName) {
        //Check if music is disabled
        if (musicOn == 0) {
            return;
        }        
        // A new name loads the resource; the same name just replays the loaded Sound.
        if (musicName.compareTo(currentMusic) != 0) {
            byte[] data = GameAssets.resources.loadBytes(musicName);
            // Cleared while the old Sound stops, so its SOUND_STOPPED event does not make
            // soundStateChanged replay it; it is set back to 1 once the new Sound is ready.
            musicOn = 0;
            if (music != null) {
                music.stop();
            }
            music = null;
            // The old Sound is dropped and a collection is requested before the new one is built,
            // so both need not sit in memory at once.
            System.gc();			
            music = new Sound(data, 1);
            music.setSoundListener(this);
            musicOn = 1;
        }
        currentMusic = musicName;
        // Any exception from play is ignored, leaving the track silent.
        try {
            music.play(1);
        } catch (Exception ex) {
        }
    }

    /**
     * Stops playback but keeps the Sound and currentMusic, so setMusicOn(true) can restart the
     * same track.
     */
    public static void stopMusic() {
        if (music != null) {
            music.stop();
        }
    }

    public void showSplash() {
        splashImage = GameAssets.createImage("/Move2008.i");
        gameState = 0;
    }

    public void showTitle() {
        // The splash image is released before the menu images load, so its memory can be reclaimed
        // first.
        splashImage = null;
        System.gc();
        backgroundImage = GameAssets.createImage("/s.i");
        arrowBottomImage = GameAssets.loadImage("/ad.i");
        arrowTopImage = GameAssets.loadImage("/au.i");
        menuIndex = 0;
        gameState = 1;
    }

    public void startGame() {
        backgroundImage = null;
        arrowBottomImage = null;
        arrowTopImage = null;
        System.gc();
        // -1 matches no case in update, paint or keyPressed, so while the GameScreen constructor
        // runs, the loop thread and key events leave gameScene alone; state 2 is set only after it
        // is assigned.
        gameState = -1;
        gameScene = new GameScreen(hasSavedRole);
        gameState = 2;
    }
}

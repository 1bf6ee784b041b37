/*
 * Runs the play screen of a tile-based game as a state machine: the int field state decides how
 * onKeyPressed, update and paint behave, from walking the map to menus, shops, messages and
 * battles. A small line-by-line script interpreter drives the story, and update runs one script
 * line per call. Commands that open a message, a speech box or a camera pan set scriptMode to 4,
 * so the script waits until that screen ends and sets the mode back to 3. Maps are read from the
 * shared PackedResources.data array as two byte layers per cell, and a negative byte marks a cell
 * that blocks movement. Battles are a chain of animations: startAnimation begins each one,
 * endAnimation starts the next, and damage is applied when a hurt animation ends. The static
 * objects vector holds the hero at position 0 followed by the map's actors, and saveGame and
 * loadGame move the script variables, itemBag, map position and hero fields to and from record
 * stores.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Menu selections arrive through handleEvent because the constructor registers this object as
 * listener on each fixed ListMenu. The item list built from the main menu is not registered, so
 * onKeyPressed drives it directly.
 */
public class GameScreen implements EventListener {

    // ========== 状态常量 ==========
    private static final int STATE_MAP = 101;
    /**
     * The STATE values only need to be distinct. STATE_LOADING is 103 and is declared last, yet it
     * is the starting value of state.
     */
    private static final int STATE_TEXT = 102;
    private static final int STATE_FADE = 104;
    private static final int STATE_MOVE = 105;
    private static final int STATE_MENU = 106;
    private static final int STATE_STATUS = 107;
    private static final int STATE_SAVE = 108;
    private static final int STATE_BATTLE = 109;
    private static final int STATE_SHOP = 110;      // 商店主菜单（买/卖选择）
    private static final int STATE_BUY = 111;       // 购买列表
    private static final int STATE_SELL = 112;      // 出售列表
    private static final int STATE_DIALOG = 113;    // 确认对话框
    private static final int STATE_ITEM = 114;      // 物品使用列表（非战斗）
    private static final int STATE_BATTLE_ITEM = 115; // 物品列表（战斗中）
    private static final int STATE_BATTLE_DIALOG = 116; // 战斗中的确认对话框
    private static final int STATE_LOADING = 103;
    /**
     * This is the switch key in onKeyPressed, update and paint. Any new state needs handling in
     * all three. A state that should keep the map visible underneath must also appear in paint's
     * first switch.
     */
    public int state = STATE_LOADING;
    /**
     * Records where the item list was opened from: STATE_ITEM when opened from the main menu,
     * STATE_BATTLE when opened from the battle bar. useItem, the dialog handlers and the Use?
     * confirmation read it to refuse battle-only items and to pick the state to return to.
     */
    public int returnState;

    // ========== 动画状态 ==========
    private static final int ANIM_MOVEMAP = 150;    // 地图移动
    /**
     * Only one animation runs at a time. animState holds the current one, updateAnimation advances
     * it once per update, and endAnimation clears it and usually starts the next.
     */
    private static final int ANIM_BATTLEON = 151;   // 战斗菜单入场
    private static final int ANIM_BATTLE_ATTACK = 152; // 英雄攻击
    private static final int ANIM_BATTLE_HURT = 153;   // 敌人受击
    private static final int ANIM_BATTLE_FLASH = 154;  // 敌人出击
    private static final int ANIM_BATTLE_HERO_HIT = 155;  // 敌人攻击英雄
    private static final int ANIM_MAGIC = 156;         // 魔法效果
    private static final int ANIM_BATTLEOFF = 157;     // 战斗结束退场
    /**
     * This is set to -1 by endAnimation. Chained cases set it again at once through
     * startAnimation.
     */
    public static int animState;
    // 地图Actor列表
    public static Vector objects = new Vector();
    public final int baseSpeed = 2;
    /**
     * Counts updates since the current animation began; startAnimation and endAnimation both reset
     * it to 0.
     */
    public int animTick;
    /**
     * While true, update calls updateAnimation and skips its own full repaint, because each
     * animation case repaints for itself.
     */
    public boolean isAnimating;
    /**
     * Grows from 0 to 20 in steps of 5 while the battle panel enters. drawBattle draws the
     * fighters and life lines only once it has reached 20, and resetPanel puts it back to 0 before
     * a new fight.
     */
    public int panelY;            // 战斗面板Y坐标
    /**
     * Each frame counter belongs to one animation type: it is advanced in updateAnimation
     * (effectFrame in drawBattle instead) and cleared when that animation ends. drawBattle reads
     * them to shake sprites and to lift damage numbers by 2 px per frame.
     */
    public int attackFrame;       // 英雄攻击帧
    public int hurtFrame;         // 敌人受击帧
    public int flashFrame;        // 敌人出击帧
    public int heroHitFrame;        // 敌人攻击帧
    public int effectFrame;       // 魔法特效帧
    /**
     * Advanced during ANIM_BATTLEOFF. A beaten enemy whose life is below zero is drawn only on odd
     * values, which makes it blink.
     */
    public int blinkFrame;        // 闪烁帧
    /**
     * These flags tell drawBattle which pose to draw. startAnimation sets them and endAnimation
     * clears them, so a paint between two updates still sees the current pose.
     */
    public boolean isAttacking;
    public boolean isEnemyHurt;
    public boolean isEnemyFlash;
    public boolean isHeroHit;     // 英雄受击
    public boolean isSpellEffect; // 魔法特效
    /**
     * These hold the rolled values for the current exchange, filled by prepareBattle. Only the two
     * damage totals are applied later: damageToEnemy when ANIM_BATTLE_HURT ends and damageToHero
     * when ANIM_BATTLE_HERO_HIT ends.
     */
    public int heroAttack;
    public int heroDefense;
    public int enemyAttack;
    public int enemyDefense;
    public int damageToHero;
    public int damageToEnemy;
    /**
     * Holds the item id 5 to 9 chosen in the Use? dialog during a fight. drawBattle switches on it
     * to choose the spell drawing.
     */
    public int effectType;        // 魔法类型
    /**
     * paint and drawTile treat this sheet as 4 tiles wide, and a layer value v selects frame v -
     * 1.
     */
    public static Image mapImage;
    /**
     * Created in the constructor with index 0. loadMap always re-adds it first, and update,
     * canMove and the save code rely on it sitting at position 0 of objects.
     */
    public static Actor hero;

    /**
     * loadMap compares this with the requested tile image and loads the sheet again only when they
     * differ.
     */
    public static String currentMap = "";
    /**
     * Holds the pixel shift of the map on screen, which is 0 or negative once scrolled. firstCol,
     * firstRow and isVisible use its absolute value, and save and load keep it.
     */
    public int mapOffsetX;        // 地图X偏移
    public int mapOffsetY;        // 地图Y偏移
    /**
     * Set by loadMap to the scriptPath that was running, so it names the script that loaded the
     * current map. saveGame stores it so loadGame can replay that script.
     */
    public static String loadedMap;
    /**
     * Index of the first layer byte in PackedResources.data. Each cell owns two consecutive bytes,
     * layer 0 then layer 1, and cellValue, isCellPassable and setCell all index from here.
     */
    public int mapDataOffset;     // 地图数据在data中的偏移
    public static String[] cellScripts;   // 格子脚本触发点
    /**
     * loadMap reads these from single signed bytes, so only values 0 to 127 come out unchanged.
     */
    public int mapCols;          // 地图列数
    public int mapRows;          // 地图行数
    public int tileW;         // 格子宽度
    public int tileH;        // 格子高度
    // 可视区域
    public int viewCols;         // 可视列数
    public int viewRows;          // 可视行数
    // 按键状态
    public boolean upHeld;
    public boolean downHeld;
    public boolean leftHeld;
    public boolean rightHeld;
    /**
     * Set while ANIM_MOVEMAP pans the camera. Both key handlers return at once until endAnimation
     * clears it.
     */
    public boolean inputLocked;
    /**
     * While the star key is held, handleKeys adds one to holdTicks on each call.
     */
    public boolean actionHeld;
    public static Graphics paintGraphics;
    // NPC交互
    public int currentNpcId;      // 当前交互的NPC ID
    /**
     * Holds the cell of the last sample point canMove tested. When a map cell blocked the move it
     * is that cell, so the action key can run the cell's script.
     */
    public int hitCell;           // 碰撞格子
    /**
     * True only when a map cell stopped the move. A map edge or another actor leaves it false.
     */
    public boolean blocked;       // 是否被地图格子阻挡
    // 法术位图
    public static Image imgSpark;
    public static Image imgSlash;
    public static Image imgRay;
    public static Image imgBolt;
    public static Image imgMagicUp;
    public static Image imgArrowDown;
    public static Image imgHeart;
    public static Image imgHint;
    // 读取地图数据的位置
    public int dataPos;
    // 加载中
    public static String titleText = "Game";  // 窗口标题
    /**
     * STATE_LOADING adds one dot every 5 updates, and setTitle clears it.
     */
    public static String loadingDots;
    public int dotTimer;
    /**
     * Counts updates while the star key is held; a press of the 0 key on the map reads it before
     * it is reset.
     */
    public int holdTicks;         // 按键按住计数
    /**
     * While true, update does not step the script, so loadGame can run the map script itself
     * without the two competing.
     */
    public boolean isLoadingSave;    // 正在加载存档
    /**
     * Item ids are kept as decimal strings, e.g. "3", which itemIdAt parses back. saveGame writes
     * them as they are, and addItem stops adding at 30 entries.
     */
    public static Vector itemBag = new Vector();
    // 英雄属性
    public int expNeeded;      // 升级经验上限
    /**
     * Index into GameAssets.weaponAttacks, weaponDefenses and weaponNames.
     */
    public int weaponLevel;       // 武器等级
    public ListMenu menuMain;        // 主菜单
    public ListMenu menuStatus;      // 状态列表
    public ListMenu itemMenu;        // 物品列表
    public ListMenu menuSystem;      // 系统菜单（存档/读档/音乐/效果）
    /**
     * showMessage builds a new one for every message, sized to the wrapped text.
     */
    public ListMenu textPage;        // 短信息框（水泡文字）
    public ListMenu battleBar;       // 战斗指令
    public ListMenu menuShop;        // 商品列表
    public ListMenu sellMenu;        // 出售列表
    public ListMenu menuTrade;      // 买卖菜单
    public ListMenu dialogBox;       // 确认菜单
    // 文字滚动相关
    public static String[] textLines;           // 换行后的文字行
    /**
     * paint also uses this name to find an actor whose sprite serves as the speaker's portrait.
     */
    public static String speakerName;            // 说话人名字
    /**
     * A value of 1 draws the whole speech block 70 px higher; any other value keeps it at the
     * bottom.
     */
    public int speakerSide; // 显示位置(1=上移)
    /**
     * update cycles it from 0 to 4 so the down arrow under the speech text bobs by up to 4 px.
     */
    public int scrollTick; // 提示箭头动画计数
    /**
     * Set from the showMessage duration; update compares fadeTimer against it.
     */
    public int textDuration; // 文字显示时长
    public int fadeTimer; // 消息显示计时
    // 移动相关
    public int moveTargetX; // 移动目标X
    /**
     * These hold the pixels still to pan. updateAnimation moves them toward zero by at most
     * moveSpeed per update, and moves the map offset by the same amount.
     */
    public int moveTargetY; // 移动目标Y
    public int moveSpeed; // 移动速度
    /**
     * Index of the first of the two speech lines shown; each confirm key adds one.
     */
    public int textIndex = 0;
    /**
     * startFight stores its argument here.
     */
    public static String pendingScene;
    public static String[] wrappedText;
    /**
     * Index of the next line stepScript runs. Jumping commands set it one below the wanted line,
     * because stepScript adds 1 after each command.
     */
    private static int scriptLine;
    /**
     * Holds the running script's lines. loadScript replaces the contents, and queueCommand appends
     * to the end of the same list.
     */
    private static Vector scriptLines;
    /**
     * Holds Holder entries: a name in text and an int value. Their order comes from Variable.spt
     * plus SelectDialog, and save files store only the values by position, so that order must not
     * change between saving and loading.
     */
    public static Vector variables;
    /**
     * Only 3 lets stepScript run a line. 4 pauses the script while a screen waits for the player
     * or a timer. 5 means the script ran past its end or was ended by call or return.
     */
    public static int scriptMode;
    /**
     * loadScript records the last path it accepted here.
     */
    public static String scriptPath;

    // ================================================================
    // 构造函数
    // ================================================================
    public GameScreen(boolean isContinue) {
        // Setup order matters: the hero must exist before resetItems reads its experience, and
        // initScript must build variables before loadGame writes saved values into them.
        System.out.println("free 1:" + Runtime.getRuntime().freeMemory());
        System.out.println("free2:" + Runtime.getRuntime().freeMemory());
        // 初始化主角
        setTitle("Game");
        // Index 0 marks the hero; addNpc numbers later actors from the last index upward.
        hero = new Actor("/rl.r", 0);
        hero.side = 1;
        // Sets the first level threshold to four times the hero's starting experience and empties
        // the bag.
        resetItems();
        // 加载全局图片
        imgSpark = GameAssets.loadImage("/rf.i");
        imgSlash = GameAssets.loadImage("/s.i");
        imgRay = GameAssets.loadImage("/r.i");
        imgBolt = GameAssets.loadImage("/md.i");
        imgMagicUp = GameAssets.loadImage("/mu.i");
        imgArrowDown = GameAssets.loadImage("/ad.i");
        imgHeart = GameAssets.loadImage("/hp.i");
        imgHint = GameAssets.loadImage("/h.i");
        // 初始化菜单
        menuMain = new ListMenu(GameAssets.gameMenuItems, 114, 150, 3, 1);
        menuMain.cellWidth = 54;
        menuMain.setListener(this);
        // 状态列表
        String[] statusCopy = new String[GameAssets.statusLabels.length];
        for (int i = 0; i < GameAssets.statusLabels.length; i++) {
            statusCopy[i] = GameAssets.statusLabels[i];
        }
        menuStatus = new ListMenu(statusCopy, 25, 30, 7, 1);
        menuStatus.setListener(this);
        menuStatus.focused = false;
        menuStatus.cellWidth = 135;
        // 系统菜单
        String[] saveCopy = new String[GameAssets.saveMenuItems.length];
        for (int i = 0; i < GameAssets.saveMenuItems.length; i++) {
            saveCopy[i] = GameAssets.saveMenuItems[i];
        }
        menuSystem = new ListMenu(saveCopy, 50, 43, 5, 1);
        menuSystem.setListener(this);
        menuSystem.cellWidth = 88;
        // 战斗指令条
        battleBar = new ListMenu(GameAssets.battleMenuItems, 2, iApp.lastHeight, 1, 4);
        battleBar.setListener(this);
        battleBar.cellWidth = 41;
        battleBar.translucent = false;
        battleBar.textOffsetX = -7;
        // 商店菜单
        menuShop = new ListMenu(GameAssets.shopDescriptions, 6, 40, 5, 1);
        menuShop.cellWidth = 162;
        menuShop.title = " ";
        menuShop.setListener(this);
        // 买卖选择
        menuTrade = new ListMenu(GameAssets.buySellOptions, 50, 70, 2, 1);
        menuTrade.cellWidth = 70;
        menuTrade.setListener(this);
        // 确认菜单
        dialogBox = new ListMenu(GameAssets.yesNoOptions, 60, 50, 2, 1);
        dialogBox.title = " ";
        dialogBox.cellWidth = 52;
        dialogBox.setListener(this);
        dialogBox.translucent = false;
        // 初始化地图偏移
        resetMapOffset();
        // 初始化脚本系统
        initScript();
        // 加载初始脚本
        if (!isContinue) {
            // A new game runs Start.spt from its first line; mode 3 lets update start stepping it.
            loadScript("/Start.spt");
            setScriptMode(3);
        } else {
            // Loading a save runs after initScript, so saved values replace the defaults that
            // Variable.spt set.
            loadGame();
        }
        iApp.gameCanvas.playMusic("/start.o");   // 播放背景音乐
    }

    // ================================================================
    // 存档/读档
    // ================================================================
    public void saveGame() {
        // Four record stores share one prefix. Each is deleted first so its records start again at
        // number 1, letting loadGame read them by fixed position. The Role store's fourteen
        // values, for instance, must stay in the order loadGame reads them.
        String prefix = "Sword&Rose1.2";
        RecordManager.deleteStore(prefix + "Var");
        RecordManager.deleteStore(prefix + "Map");
        RecordManager.deleteStore(prefix + "Role");
        RecordManager.deleteStore(prefix + "Goods");
        RecordManager rs = new RecordManager();
        // 保存脚本变量
        rs.open(prefix + "Var");
        for (int i = 0; i < variables.size(); i++) {
            // Only values are written, one record per variable in list order, with no names.
            rs.addString(intToString(((Holder) variables.elementAt(i)).value));
        }
        rs.close();
        // 保存地图信息
        rs.open(prefix + "Map");
        // This stores the path of the script that loaded the map, not the map file, so loading
        // replays that script to rebuild the map and its actors.
        rs.addString(loadedMap);
        rs.addString(intToString(mapOffsetX));
        rs.addString(intToString(mapOffsetY));
        rs.close();
        // 保存主角信息
        rs.open(prefix + "Role");
        rs.addString(intToString(hero.level));
        rs.addString(intToString(hero.experience));
        rs.addString(intToString(hero.money));
        rs.addString(intToString(expNeeded));
        rs.addString(intToString(hero.life));
        rs.addString(intToString(hero.maxLife));
        rs.addString(intToString(hero.attack));
        rs.addString(intToString(hero.defense));
        rs.addString(intToString(hero.x));
        rs.addString(intToString(hero.y));
        rs.addString(intToString(hero.screenX));
        rs.addString(intToString(hero.screenY));
        rs.addString(intToString(hero.direction));
        rs.addString(intToString(weaponLevel));
        rs.close();
        // 保存物品
        rs.open(prefix + "Goods");
        for (int i = 0; i < itemBag.size(); i++) {
            rs.addString((String) itemBag.elementAt(i));
        }
        rs.close();
        // showMessage switches to STATE_FADE and pauses the script for 800 units of frameDelay
        // time.
        showMessage("Game Saved", 800);
    }

    /**
     * Only the Var store is checked for records; the other three are read on the assumption that
     * saveGame wrote all four together.
     */
    public void loadGame() {
        String prefix = "Sword&Rose1.2";
        RecordManager rs = new RecordManager();
        // 加载脚本变量
        rs.open(prefix + "Var");
        if (rs.getRecordCount() <= 0) {
            // The message is appended after the lines already run, and mode 3 lets stepScript
            // reach it on the next update.
            queueCommand("showMessage(There is no saved data! ,2000)");
            setScriptMode(3);
            rs.close();
            return;
        }
        // setTitle switches to STATE_LOADING, and refresh paints the loading screen synchronously
        // before the slower work begins.
        setTitle("Game");
        refresh();
        // Record numbers start at 1, so variable i is record i + 1.
        for (int i = 0; i < variables.size(); i++) {
            ((Holder) variables.elementAt(i)).value = parseInt(rs.readString(i + 1));
        }
        rs.close();
        // 加载地图信息
        rs.open(prefix + "Map");
        // Replaying the saved map script re-runs its lm and an commands, which reload the map and
        // re-create its actors.
        loadScript(rs.readString(1));
        // 恢复NPC状态
        isLoadingSave = true;
        // The script is stepped synchronously here while isLoadingSave keeps update from stepping
        // it too. The bound is re-read on each pass, and once a command sets mode 4 or the script
        // ends, the remaining calls do nothing.
        for (int i = 0; i < queueSize(); i++) {
            stepScript();
        }
        isLoadingSave = false;
        // Offsets are restored only after the replay, because loadMap inside the script resets
        // them to zero.
        mapOffsetX = parseInt(rs.readString(2));
        mapOffsetY = parseInt(rs.readString(3));
        rs.close();
        // 加载主角信息
        rs.open(prefix + "Role");
        // Hero fields are restored after the replay for the same reason: loadMap calls
        // hero.resetState and the script may move the hero.
        hero.level = parseInt(rs.readString(1));
        hero.experience = parseInt(rs.readString(2));
        hero.money = parseInt(rs.readString(3));
        expNeeded = parseInt(rs.readString(4));
        hero.life = parseInt(rs.readString(5));
        hero.maxLife = parseInt(rs.readString(6));
        hero.attack = parseInt(rs.readString(7));
        hero.defense = parseInt(rs.readString(8));
        hero.x = parseInt(rs.readString(9));
        hero.y = parseInt(rs.readString(10));
        hero.screenX = parseInt(rs.readString(11));
        hero.screenY = parseInt(rs.readString(12));
        hero.direction = parseInt(rs.readString(13));
        weaponLevel = parseInt(rs.readString(14));
        rs.close();
        // 加载物品
        rs.open(prefix + "Goods");
        // The bag is emptied first so that loading twice in one session does not double the items.
        itemBag.removeAllElements();
        for (int i = 0; i < rs.getRecordCount(); i++) {
            itemBag.addElement(rs.readString(i + 1));
        }
        rs.close();
    }

    public int parseInt(String s) {
        return TextUtil.parseIntOrZero(s);
    }

    public String intToString(int i) {
        return String.valueOf(i);
    }

    // ================================================================
    // 游戏逻辑
    // ================================================================
    public void resetItems() {   // 重置主角信息
        expNeeded = hero.experience * 4;
        itemBag.removeAllElements();
    }

    /**
     * Returns the experience total at which the next level is reached, from expNeeded and the
     * current level. For example, with expNeeded 100 at level 1 the threshold is 100; after
     * levelUp it is 300 at level 2; then 600 at level 3; then 600 * 156 / 100 = 936 at level 4.
     */
    public int calcExpNeeded() {  // 计算升到下一级所需经验
        if (hero.level > 3) {
            return expNeeded * (160 - hero.level) / 100;
        }
        if (hero.level == 3) {
            return expNeeded * 2;
        } else if (hero.level == 2) {
            return expNeeded * 3;
        } else {
            return expNeeded;
        }
    }

    /**
     * calcExpNeeded runs before the level rises, so it uses the old level's multiplier. Experience
     * is not reset, so thresholds are cumulative. Stats grow by a fifth, truncated, e.g. attack 47
     * becomes 56, and life is refilled to the new maximum.
     */
    public void levelUp() {   // 升级
        expNeeded = calcExpNeeded();
        hero.level++;
        hero.maxLife = hero.maxLife * 120 / 100;
        hero.life = hero.maxLife;
        hero.attack = hero.attack * 120 / 100;
        hero.defense = hero.defense * 120 / 100;
    }

    /**
     * The new level's bonuses are added to the current stats without removing the previous
     * weapon's bonus, and level must be a valid index into the three weapon tables.
     */
    public void upgradeWeapon(int level) {    // 升级武器
        iApp.gameCanvas.playMusic("/levelup.o");
        weaponLevel = level;
        hero.attack += GameAssets.weaponAttacks[weaponLevel];
        hero.defense += GameAssets.weaponDefenses[weaponLevel];
        showMessage("Upgrade weapon to:\n         " + GameAssets.weaponNames[weaponLevel], 1000);
    }

    public final void resetMapOffset() {
        mapOffsetY = 0;
        mapOffsetX = 0;
    }

    /**
     * Returns the map column at the left screen edge. An offset of -40 with 16 px tiles gives
     * column 2. A zero tile width, before any map has loaded, returns 0 instead of dividing by
     * zero.
     */
    public final int firstCol() {   // 第一个可见列
        if (tileW <= 0) {
            return 0;
        }
        return Math.abs(mapOffsetX) / tileW;
    }

    /**
     * Returns the top visible row the same way from mapOffsetY and tileH, with the same zero
     * guard.
     */
    public final int firstRow() {   // 第一个可见行
        if (tileH <= 0) {
            return 0;
        }
        return Math.abs(mapOffsetY) / tileH;
    }

    /**
     * Returns viewCols only when the map's right edge lies exactly on the screen's right edge,
     * e.g. 20 columns * 16 - 144 = 176. Otherwise it returns one more, for the part column that
     * scrolling exposes.
     */
    public final int drawnCols() {   // 可见列数
        if (mapCols * tileW + mapOffsetX == iApp.lastWidth) {
            return viewCols;
        }
        return viewCols + 1;
    }

    /**
     * Works like drawnCols, but a map no taller than the view never gets the extra row; loadMap
     * has already capped viewRows at mapRows.
     */
    public final int drawnRows() {   // 可见行数
        if (mapRows * tileH + mapOffsetY == iApp.lastHeight) {
            return viewRows;
        }
        if (mapRows <= viewRows) {
            return viewRows;
        }
        return viewRows + 1;
    }

    /**
     * Returns the tile value of one layer with its sign removed, because the sign only marks a
     * blocking cell. For example, column 3, row 2 on a 20-column map reads bytes (40 + 3) * 2 = 86
     * for layer 0 and 87 for layer 1.
     */
    public final byte cellValue(int col, int row, int layer) {  // 读取地图数据
        return (byte) Math.abs(PackedResources.data[mapDataOffset + (mapCols * row + col) * 2 + layer]);
    }

    /**
     * Returns the signed byte at dataPos and moves dataPos past it; loadMap reads the map header
     * and script table through it.
     */
    public byte readByte() {
        byte b = PackedResources.data[dataPos];
        dataPos++;
        return b;
    }

    /**
     * Reads the map from packed data: four header bytes for columns, rows, tile width and tile
     * height, then two layer bytes per cell, then a count byte and that many cell-script entries.
     * Read errors are only logged, and the method returns true on every path.
     */
    public boolean loadMap(String mapFile, String tileImg) {
        // Mode 4 holds the script during the load, and the closing setScriptMode(3) lets the
        // calling script continue with its next line.
        setScriptMode(4);
        resetMapOffset();
        loadedMap = scriptPath;
        // 卸载旧地图
        cellScripts = null;
        // The actor list is emptied and the hero added back first, which keeps the hero at
        // position 0.
        objects.removeAllElements();
        System.gc();
        objects.addElement(hero);
        hero.resetState();
        GameAssets.clearCache();
        try {
            // 从打包文件读取地图数据
            int idx = GameAssets.resources.findEntry(mapFile);
            dataPos = PackedResources.dataOffsets[idx];
            mapCols = readByte();
            mapRows = readByte();
            tileW = readByte();
            tileH = readByte();
            mapDataOffset = dataPos;
            // Layer data is skipped here because cellValue reads it in place through
            // mapDataOffset; a 20 by 15 map skips 600 bytes.
            dataPos += mapCols * mapRows * 2;   // 跳过层数据
            // 读取格子脚本数量
            cellScripts = new String[mapCols * mapRows];
            byte scriptCount = readByte();
            for (int i = 0; i < scriptCount; i++) {
                // The cell index is a big-endian 16-bit value. The low byte is masked so that
                // bytes 0x01 and 0x2C give 300; the high byte is used signed.
                int cellIdx = (readByte() << 8 | (readByte() & 0xFF));
                byte len = readByte();
                // Each script name is a byte string of the given length, decoded with the platform
                // default charset. moveHero and the action key later load it with a leading slash.
                String s = new String(PackedResources.data, dataPos, len);
                dataPos += len;
                cellScripts[cellIdx] = s;
            }
        } catch (Exception e) {
            System.out.println("Load Map Error:" + e.getMessage());
        }
        // 加载瓦片图片
        if (currentMap.compareTo(tileImg) != 0) {
            mapImage = null;
            System.gc();
            mapImage = GameAssets.loadImage(tileImg);
        }
        // 计算可视区域
        viewCols = iApp.lastWidth / tileW;
        viewRows = iApp.lastHeight / tileH;
        // A map shorter than the screen draws only its own rows.
        if (mapRows < viewRows) {
            viewRows = mapRows;
        }
        setScriptMode(3);
        return true;
    }

    // ================================================================
    // 按键处理
    // ================================================================
    public void onKeyPressed(int keyCode) {
        // Key handling depends on state. 50, 52, 54 and 56 are the MIDP digit keys 2, 4, 6 and 8,
        // used alongside negative codes for direction; 53 (digit 5), -5 and -6 confirm; -7 backs
        // out of screens; 42 is the star key and 48 the 0 key.
        if (inputLocked) {
            return;
        }
        switch (state) {
            case STATE_FADE:
                // A key ends the wait at once by resuming the script. The box stays until update's
                // timer runs out, unless the next script command changes state first.
                setScriptMode(3);
                break;
            case STATE_TEXT:
                if (keyCode == -6 || keyCode == 53 || keyCode == -5 || keyCode == -2 || keyCode == 56) {
                    textIndex++;
                    if (textIndex >= textLines.length - 1) {
                        setScriptMode(3);
                        state = STATE_MAP;
                    }
                }
                break;
            case STATE_MAP:
                switch (keyCode) {
                    case -1:
                    case 50:
                        upHeld = true;
                        break;
                    case -2:
                    case 56:
                        downHeld = true;
                        break;
                    case -3:
                    case 52:
                        leftHeld = true;
                        break;
                    case -4:
                    case 54:
                        rightHeld = true;
                        break;
                    case -7:
                        // The main menu's cursor is reset each time it opens.
                        menuMain.reset();
                        state = STATE_MENU;
                        break;
                    case -6:
                    case -5:
                    case 53:
                        // canMove tests one step in the facing direction and records why it
                        // failed. A map block runs the script of the blocking cell; contact with
                        // an actor turns that actor toward the hero and runs its script.
                        if (!canMove(hero)) {
                            if (blocked) {
                                // hitCell is -1 when the failure came from the map edge; this
                                // range test keeps such values out of cellScripts.
                                if (hitCell >= 0 && hitCell < (mapCols * mapRows)) {
                                    if (cellScripts[hitCell] != null) {
                                        loadScript("/" + cellScripts[hitCell]);
                                        setScriptMode(3);
                                    }
                                }
                            } else {
                                if (getNpc(currentNpcId) != null) {
                                    getNpc(currentNpcId).setOppositeDirection(hero.direction);
                                    loadScript(getNpc(currentNpcId).scriptFile);
                                    setScriptMode(3);
                                }
                            }
                        }
                        break;
                    case 42:
                        // Pressing star starts a fresh count that grows while the key is held.
                        holdTicks = 0;
                        actionHeld = true;
                        break;
                    case 48:
                        // Pressing 0 after holding star for more than 1000 updates adds that many
                        // gold coins.
                        if (holdTicks > 1000) {
                            addGold(holdTicks, true);
                        }
                        break;
                    default:
                        break;
                }
                // handleKeys runs at once so the first step happens on the press itself. The count
                // is cleared after every map key, so only a 0 press that directly follows the hold
                // reads it.
                handleKeys();
                holdTicks = 0;
                break;
            case STATE_BUY:
                menuShop.handleKey(keyCode);
                // The title shows the description of the highlighted shop row, so shop rows and
                // itemDescriptions share the same indexes.
                menuShop.title = GameAssets.itemDescriptions[menuShop.getSelectedIndex()];
                if (keyCode == -7) {
                    state = STATE_SHOP;
                }
                if (keyCode == -6 || keyCode == 53 || keyCode == -5) {
                    dialogBox.title = "Buy? ";
                    dialogBox.reset();
                    state = STATE_DIALOG;
                }
                break;
            case STATE_SELL:
                sellMenu.handleKey(keyCode);
                // Backing out of the sell list goes straight to the map; the buy list instead
                // returns to the shop menu.
                if (keyCode == -7) {
                    state = STATE_MAP;
                }
                // Selling needs at least one item, so an empty list never opens the Sell? dialog.
                if ((keyCode == 53 || keyCode == -5 || keyCode == -6) && itemBag.size() > 0) {
                    dialogBox.title = "Sell? ";
                    dialogBox.reset();
                    state = STATE_DIALOG;
                }
                break;
            case STATE_DIALOG:
            case STATE_BATTLE_DIALOG:
                // The dialog's title text serves as its mode and must match these literals
                // exactly, here, in handleEvent and in paint. Backing out returns to the list that
                // opened it; a yes or no arrives through handleEvent.
                dialogBox.handleKey(keyCode);
                if (keyCode == -7) {
                    if (dialogBox.title.compareTo("Buy? ") == 0) {
                        state = STATE_BUY;
                    } else if (dialogBox.title.compareTo("Sell? ") == 0) {
                        state = STATE_SELL;
                    } else if (dialogBox.title.compareTo("Use? ") == 0) {
                        if (returnState == STATE_BATTLE) {
                            state = STATE_BATTLE_ITEM;
                        } else {
                            state = STATE_ITEM;
                        }
                    }
                }
                break;
            case STATE_SHOP:
                // Buy or sell choices reach handleEvent through menuTrade's listener.
                menuTrade.handleKey(keyCode);
                if (keyCode == -7) {
                    state = STATE_MAP;
                }
                break;
            case STATE_ITEM:
            case STATE_BATTLE_ITEM:
                itemMenu.handleKey(keyCode);
                // The description follows the cursor only outside battle, since the battle item
                // list keeps its opaque look without a changing title.
                if (itemMenu.getSelectedIndex() >= 0) {
                    if (returnState != STATE_BATTLE) {
                        itemMenu.title = GameAssets.itemDescriptions[itemIdAt(itemMenu.getSelectedIndex())];
                    }
                }
                if (keyCode == -7) {
                    if (returnState == STATE_BATTLE) {
                        state = STATE_BATTLE;
                    } else {
                        state = STATE_MAP;
                    }
                }
                // A confirm key opens the Use? dialog only if the list has entries and a row is
                // selected. The battle variant keeps drawing the battle scene behind it.
                if ((keyCode == 53 || keyCode == -5 || keyCode == -6)
                        && itemMenu.items.length > 0
                        && itemMenu.getSelectedIndex() >= 0) {
                    dialogBox.title = "Use? ";
                    dialogBox.reset();
                    if (returnState == STATE_BATTLE) {
                        state = STATE_BATTLE_DIALOG;
                    } else {
                        state = STATE_DIALOG;
                    }
                }
                break;
            case STATE_BATTLE:
                // The battle bar takes keys only while focused, which endAnimation grants between
                // animations.
                if (battleBar.focused) {
                    battleBar.handleKey(keyCode);
                }
                break;
            case STATE_MENU:
                menuMain.handleKey(keyCode);
                if (keyCode == -7) {
                    state = STATE_MAP;
                }
                break;
            case STATE_SAVE:
                menuSystem.handleKey(keyCode);
                if (keyCode == -7) {
                    state = STATE_MAP;
                }
                break;
            case STATE_STATUS:
                // Any of the back or confirm keys closes the status page.
                if (keyCode == -7 || keyCode == -6 || keyCode == 53 || keyCode == -5) {
                    state = STATE_MAP;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Releases clear the held flags in every state, so a direction held while a menu opens does
     * not keep walking after it closes.
     */
    public void onKeyReleased(int keyCode) {
        if (inputLocked) {
            return;
        }
        switch (keyCode) {
            case -4:
            case 54:
                rightHeld = false;
                break;
            case -3:
            case 52:
                leftHeld = false;
                break;
            case -2:
            case 56:
                downHeld = false;
                break;
            case -1:
            case 50:
                upHeld = false;
                break;
            case 42:
                actionHeld = false;
                break;
            default:
                break;
        }
    }

    // 构建物品列表菜单
    public ListMenu buildItemMenu(int shopMode) {
        // Builds a new item list from itemBag. Mode 1 is the sell list, which shows shopItemNames
        // with half the shop price, e.g. price 25 shows " $12". Mode 2 is the opaque battle list.
        // Mode 0 is the list opened from the main menu.
        String[] names = new String[itemBag.size()];
        int minCount = 0;
        for (int i = 0; i < names.length; i++) {
            int idx = itemIdAt(i);
            names[i] = TextUtil.getField(GameAssets.shopDescriptions[idx], 1, "-").trim();
            if (shopMode == 1) {
                names[i] = TextUtil.getField(GameAssets.shopItemNames[idx], 1, "-").trim();
                names[i] = names[i] + " $" + (itemPrice(idx) / 2);
            }
        }
        // At most 5 rows show at once; longer bags scroll inside the ListMenu.
        int menuHeight = names.length;
        if (menuHeight > 5) {
            menuHeight = 5;
        }
        ListMenu menu;
        if (shopMode == 2) {
            // The battle list is opaque and its text is shifted 9 px left; its title is the first
            // item's description or No item.
            menu = new ListMenu(names, 6, 40, menuHeight, 1);
            menu.cellWidth = 160;
            menu.title = "No item";
            if (names.length > 0) {
                menu.title = GameAssets.itemDescriptions[itemIdAt(0)];
            }
            menu.translucent = false;
            menu.textOffsetX = -9;
        } else {
            menu = new ListMenu(names, 6, 40, menuHeight, 1);
            menu.cellWidth = 160;
            menu.title = "No item";
            if (names.length > 0 && shopMode != 2) {
                menu.title = GameAssets.itemDescriptions[itemIdAt(0)];
            }
        }
        // The returned menu starts with its cursor reset. Callers that rebuild it after a removal
        // set selectedIndex themselves.
        menu.reset();
        return menu;
    }

    /**
     * Dispatches on which menu sent the event; eventParameter is the chosen row.
     */
    public void handleEvent(Object sender, int eventType, int eventParameter) {
        if (sender == menuMain) {
            switch (eventParameter) {
                case 0:
                    // Each status row is written fresh as its fixed label followed by the current
                    // value.
                    menuStatus.items[0] = GameAssets.statusLabels[0] + hero.level;
                    menuStatus.items[1] = GameAssets.statusLabels[1] + hero.life;
                    menuStatus.items[2] = GameAssets.statusLabels[2] + hero.money;
                    menuStatus.items[3] = GameAssets.statusLabels[3] + hero.experience;
                    menuStatus.items[4] = GameAssets.statusLabels[4] + GameAssets.weaponNames[weaponLevel];
                    menuStatus.items[5] = GameAssets.statusLabels[5] + hero.attack;
                    menuStatus.items[6] = GameAssets.statusLabels[6] + hero.defense;
                    state = STATE_STATUS;
                    break;
                case 1:
                    // returnState STATE_ITEM makes useItem refuse battle-only items and makes
                    // backing out return to the map.
                    itemMenu = buildItemMenu(0);
                    returnState = STATE_ITEM;
                    state = STATE_ITEM;
                    break;
                case 2:
                    menuSystem.reset();
                    refreshOptionLabels();
                    state = STATE_SAVE;
                    break;
                default:
                    break;
            }
        } else if (sender == menuSystem) {
            switch (eventParameter) {
                case 0:
                    saveGame();
                    break;
                case 1:
                    loadGame();
                    break;
                case 2:
                    // Each toggle reads the current flag from GameScreen2, switches the canvas the
                    // other way, and rewrites the menu label.
                    if (GameScreen2.musicOn == 1) {
                        iApp.gameCanvas.setMusicOn(false);
                    } else {
                        iApp.gameCanvas.setMusicOn(true);
                    }
                    refreshOptionLabels();
                    break;
                case 3:
                    if (GameScreen2.effectsOn == 1) {
                        iApp.gameCanvas.setEffectsOn(false);
                    } else {
                        iApp.gameCanvas.setEffectsOn(true);
                    }
                    refreshOptionLabels();
                    break;
                case 4:
                    // Frees map resources and returns to the title screen.
                    unloadResources();
                    break;
                default:
                    break;
            }
        } else if (sender == battleBar) {
            switch (eventParameter) {
                case 0:
                    // Attack rolls full attack and half defence, then plays the hero's strike.
                    prepareBattle(0);
                    startAnimation(ANIM_BATTLE_ATTACK);
                    break;
                case 1:
                    // Defend rolls zero attack and stronger defence, then goes straight to the
                    // enemy's strike.
                    prepareBattle(1);
                    startAnimation(ANIM_BATTLE_FLASH);
                    break;
                case 2:
                    // The item choice rolls defensively first; a spell used later only replaces
                    // damageToEnemy, and the enemy's counter uses damageToHero from this roll.
                    prepareBattle(1);
                    if (state == STATE_BATTLE) {
                        itemMenu = buildItemMenu(2);
                    } else {
                        itemMenu = buildItemMenu(0);
                    }
                    returnState = STATE_BATTLE;
                    state = STATE_BATTLE_ITEM;
                    break;
                case 3:
                    // Option 3 turns the current actor around relative to the hero and returns to
                    // the map without a winner.
                    if (getNpc(currentNpcId).direction == hero.direction) {
                        getNpc(currentNpcId).setOppositeDirection(hero.direction);
                    } else {
                        getNpc(currentNpcId).setDirection(hero.direction);
                    }
                    state = STATE_MAP;
                    break;
                default:
                    break;
            }
        } else if (sender == menuTrade) {
            switch (eventParameter) {
                case 0:
                    menuShop.reset();   // 商店菜单
                    // The buy list always opens with item 0's description, matching the reset
                    // cursor.
                    menuShop.title = GameAssets.itemDescriptions[0];
                    state = STATE_BUY;
                    break;
                case 1:
                    sellMenu = buildItemMenu(1); // 构建出售列表
                    // The sell list is a new object each time, so the listener must be registered
                    // again.
                    sellMenu.setListener(this);
                    sellMenu.title = "Items sold";
                    state = STATE_SELL;
                    break;
                default:
                    break;
            }
        } else if (sender == dialogBox) {
            if (dialogBox.title.compareTo("Buy? ") == 0) {
                // state is set to STATE_BUY before addItem runs, because addItem charges money
                // only in that state; answering no simply returns to the list.
                state = STATE_BUY;
                if (eventParameter == 0) {
                    addItem(menuShop.getSelectedIndex(), false);
                }
            } else if (dialogBox.title.compareTo("Sell? ") == 0) {
                if (eventParameter == 0) {
                    // Selling removes the bag entry, rebuilds the list, keeps the cursor in range,
                    // and pays half the price rounded down.
                    int sellIdx = sellMenu.getSelectedIndex();
                    int itemId = itemIdAt(sellIdx);
                    if (itemId >= 0) {
                        int oldPage = sellMenu.pageIndex;
                        itemBag.removeElementAt(sellIdx);
                        int oldSelected = sellMenu.selectedIndex;
                        sellMenu = buildItemMenu(1);// 重新构建物品列表
                        // When the last row was sold the cursor steps back one. With three items
                        // and row 2 sold, two remain, and 2 > 1 moves the cursor to 1.
                        if (oldSelected > sellMenu.items.length - 1) {
                            sellMenu.selectedIndex = oldSelected - 1;
                        } else {
                            sellMenu.selectedIndex = oldSelected;
                        }
                        sellMenu.setListener(this);
                        sellMenu.title = "Items sold";
                        // itemId was read before the removal, so the price is the sold item's.
                        hero.money += itemPrice(itemId) / 2;
                    }
                }
                state = STATE_SELL;
            } else if (dialogBox.title.compareTo("Use? ") == 0) {
                // itemId stays -1 when the player answers no, which later skips the battle
                // follow-up.
                int itemId = -1;
                if (eventParameter == 0) {
                    int selected = itemMenu.getSelectedIndex();
                    if (selected >= 0) {
                        itemId = itemIdAt(selected);
                        // useItem returns false only for a battle-only item used outside battle.
                        // The warning message it showed stays, and the item is kept.
                        if (!useItem(itemId)) {
                            return;
                        }
                        // The item is removed only after useItem succeeded.
                        itemBag.removeElementAt(selected);
                        int oldSelected = itemMenu.selectedIndex;
                        itemMenu = buildItemMenu(0); // 重新构建物品列表
                        if (oldSelected > itemMenu.items.length - 1) {
                            itemMenu.selectedIndex = oldSelected - 1;
                        } else {
                            itemMenu.selectedIndex = oldSelected;
                        }
                        itemMenu.setListener(this);
                        if (itemBag.size() > 0) {
                            itemMenu.title = GameAssets.itemDescriptions[itemIdAt(0)];
                        } else {
                            itemMenu.title = "No item";
                        }
                    }
                }
                // Returns to the map-side list or to the battle, depending on where the list was
                // opened.
                state = returnState;
                if (state == STATE_BATTLE && itemId > -1) {
                    // After a healing item (0 to 3) the enemy strikes. Item 4 runs its return
                    // script with no animation. Items 5 to 9 play their spell, and hurt follows.
                    if (itemId < 4) {
                        startAnimation(ANIM_BATTLE_FLASH);
                    } else if (itemId > 4) {
                        effectType = itemId;
                        startAnimation(ANIM_MAGIC);
                    }
                }
            }
        }
    }

    /**
     * Adds life and caps it at maxLife; e.g. life 80, max 100, heal 30 gives 100.
     */
    public void healHp(int amount) {
        hero.life += amount;
        if (hero.life > hero.maxLife) {
            hero.life = hero.maxLife;
        }
    }

    /**
     * Rolls this turn's stats. Mode 0 is an attack: attack at 80 to 119 percent and defence at 40
     * to 59 percent. Mode 1 is defending: attack 0 and defence at 80 to 99 percent. For example,
     * attack 50 at 100 percent against enemy defence 30 at 50 percent deals 50 - 15 = 35.
     */
    public void prepareBattle(int mode) {
        if (mode == 1) {
            heroAttack = 0;
            heroDefense = hero.defense * (80 + Math.abs(iApp.random.nextInt()) % 20) / 100;
        } else {
            heroAttack = hero.attack * (80 + Math.abs(iApp.random.nextInt()) % 40) / 100;
            heroDefense = hero.defense * (40 + Math.abs(iApp.random.nextInt()) % 20) / 100;
        }
        enemyAttack = getNpc(currentNpcId).attack * (80 + Math.abs(iApp.random.nextInt()) % 50) / 100;
        enemyDefense = getNpc(currentNpcId).defense * (40 + Math.abs(iApp.random.nextInt()) % 20) / 100;
        damageToEnemy = heroAttack - enemyDefense;
        damageToHero = enemyAttack - heroDefense;
        // A roll that leaves damage negative becomes a small random 0 to 9 instead, so every hit
        // does something or nothing, never healing.
        if (damageToEnemy < 0) {
            damageToEnemy = Math.abs(iApp.random.nextInt() % 10);
        }
        if (damageToHero < 0) {
            damageToHero = Math.abs(iApp.random.nextInt() % 10);
        }
    }

    /**
     * Applies an item by id and returns whether it was used. Ids 0 to 3 heal, 4 runs /Return.spt,
     * and 5 to 9 set a fixed spell damage that the hurt animation applies later.
     */
    public boolean useItem(int itemId) {
        // 编号大于4的物品只能在战斗中使用
        if (returnState == STATE_ITEM && itemId > 4) {
            showMessage("It must be used during fighting! ", 1500);
            return false;
        }
        switch (itemId) {
            case 0:
                healHp(30);
                break;
            case 1:
                healHp(60);
                break;
            case 2:
                healHp(100);
                break;
            case 3:
                healHp(hero.maxLife);
                break;
            case 4:
                loadScript("/Return.spt");
                setScriptMode(3);
                break;
            case 5:
                // Spell damage replaces the value prepareBattle rolled, independent of the enemy's
                // defence.
                damageToEnemy = 300;
                break;
            case 6:
                damageToEnemy = 400;
                break;
            case 7:
                damageToEnemy = 500;
                break;
            case 8:
                damageToEnemy = 650;
                break;
            case 9:
                damageToEnemy = 999;
                break;
            default:
                break;
        }
        return true;
    }

    // ================================================================
    // 动画
    // ================================================================
    public void startAnimation(int animType) {
        // Repaints synchronously before the new animation's fields change, so the previous frame
        // is shown complete.
        refresh();
        animState = animType;
        animTick = 0;
        isAnimating = true;
        switch (animType) {
            case ANIM_MOVEMAP:
                inputLocked = true;
                break;
            case ANIM_BATTLEON:             // 动画开始时
                // The panel restarts from the top and the bar from below the screen, and the bar
                // takes no keys until the entry ends.
                panelY = 0;
                battleBar.originY = iApp.lastHeight;
                battleBar.focused = false;
                break;
            case ANIM_BATTLE_ATTACK:
                iApp.gameCanvas.playMusic("/fight.o");
                battleBar.focused = false;
                isAttacking = true;
                break;
            case ANIM_BATTLE_HURT:
                hurtFrame = 0;
                isEnemyHurt = true;
                GameScreen2.refreshSound();
                break;
            case ANIM_BATTLE_FLASH:
                isEnemyHurt = false;
                isAttacking = false;
                battleBar.focused = false;
                flashFrame = 0;
                isEnemyFlash = true;
                break;
            case ANIM_BATTLE_HERO_HIT:
                iApp.gameCanvas.playMusic("/fight.o");
                heroHitFrame = 0;
                isHeroHit = true;
                GameScreen2.refreshSound();
                break;
            case ANIM_MAGIC:
                // A spell first plays the hero's strike by starting ANIM_BATTLE_ATTACK, which
                // overwrites animState. ANIM_MAGIC itself never runs in updateAnimation:
                // drawBattle advances effectFrame and calls endAnimation(ANIM_MAGIC).
                isSpellEffect = true;
                effectFrame = 0;
                startAnimation(ANIM_BATTLE_ATTACK);
                break;
            case ANIM_BATTLEOFF:
                blinkFrame = 0;
                battleBar.focused = false;
                break;
            default:
                break;
        }
    }

    /**
     * serviceRepaints blocks until the pending paint has run, so callers see the frame drawn
     * before they continue.
     */
    public void refresh() {
        iApp.gameCanvas.repaint();
        iApp.gameCanvas.serviceRepaints();
    }

    /**
     * The rectangle is ignored and the whole canvas is repainted.
     */
    public void repaintArea(int x, int y, int w, int h) {
        iApp.gameCanvas.repaint();
        iApp.gameCanvas.serviceRepaints();
    }

    /**
     * Advances the current animation by one update and repaints the area it touches.
     */
    public void updateAnimation() {
        animTick++;
        switch (animState) {
            case ANIM_MOVEMAP: {     // 地图移动动画
                // the last step stops on the target; a speed of zero or less goes there at once
                int stepX = moveSpeed > 0 ? Math.min(moveSpeed, Math.abs(moveTargetX)) : Math.abs(moveTargetX);
                int stepY = moveSpeed > 0 ? Math.min(moveSpeed, Math.abs(moveTargetY)) : Math.abs(moveTargetY);
                // A positive target scrolls the map left or up. With target 20 and speed 6 the
                // steps are 6, 6, 6, 2, ending exactly on zero.
                if (moveTargetX > 0) {
                    moveTargetX -= stepX;
                    mapOffsetX -= stepX;
                }
                if (moveTargetX < 0) {
                    moveTargetX += stepX;
                    mapOffsetX += stepX;
                }
                if (moveTargetY > 0) {
                    moveTargetY -= stepY;
                    mapOffsetY -= stepY;
                }
                if (moveTargetY < 0) {
                    moveTargetY += stepY;
                    mapOffsetY += stepY;
                }
                if (moveTargetX == 0 && moveTargetY == 0) {
                    endAnimation(ANIM_MOVEMAP);
                }
                refresh();
                break;
            }
            case ANIM_BATTLEON: {    // 战斗菜单入场
                // The panel first drops 5 px per update until it reaches 20. Then the bar rises 8
                // px per update; with a height of 208 it goes 208, 200, 192, 184, 176 and stops
                // below 180.
                if (panelY < 20) {
                    panelY += 5;
                    repaintArea(4, 0, 120, 90);
                } else {
                    if (battleBar.originY < iApp.lastHeight - 28) {
                        endAnimation(ANIM_BATTLEON);
                    } else {
                        battleBar.originY -= 8;
                    }
                    repaintArea(0, 90, iApp.lastWidth, 38);
                }
                break;
            }
            case ANIM_BATTLE_ATTACK: {     // 英雄攻击动画
                // Post-increment makes the strike last four updates, ending at frame value 3.
                if (attackFrame++ > 2) {
                    endAnimation(ANIM_BATTLE_ATTACK);
                }
                if (isSpellEffect) {
                    refresh();
                } else {
                    repaintArea(70, 40, 48, 50);
                }
                break;
            }
            case ANIM_BATTLE_HURT: {   // 敌人受击动画
                // Ends on the fourth update; the enemy's shake and damage number are drawn from
                // hurtFrame meanwhile.
                if (hurtFrame++ >= 3) {
                    endAnimation(ANIM_BATTLE_HURT);
                }
                repaintArea(20, 40, 50, 50);
                break;
            }
            case ANIM_BATTLE_FLASH: {    // 敌人出击
                // Ends on the ninth update; the enemy lunges only from frame 6 on.
                if (flashFrame++ >= 8) {
                    endAnimation(ANIM_BATTLE_FLASH);
                }
                repaintArea(20, 40, 80, 50);
                break;
            }
            case ANIM_BATTLE_HERO_HIT: {    // 敌人攻击
                if (heroHitFrame++ >= 3) {
                    endAnimation(ANIM_BATTLE_HERO_HIT);
                }
                repaintArea(80, 40, 35, 50);
                break;
            }
            case ANIM_BATTLEOFF: {   // 战斗结束退场
                // The bar slides down 8 px per update and the animation ends once it is fully
                // below the screen.
                blinkFrame++;
                battleBar.originY += 8;
                if (battleBar.originY >= iApp.lastHeight) {
                    endAnimation(ANIM_BATTLEOFF);
                }
                repaintArea(0, 40, iApp.lastWidth, 88);
                break;
            }
            default:
                break;
        }
    }

    public void endAnimation(int animType) {
        // The animation is cleared before the switch, so any case that chains startAnimation
        // begins from a clean state.
        isAnimating = false;
        animState = -1;
        animTick = 0;
        switch (animType) {
            case ANIM_MOVEMAP:
                // Ending a camera pan unlocks input, returns to the map and resumes the script
                // that started it.
                inputLocked = false;
                state = STATE_MAP;
                setScriptMode(3);
                break;
            case ANIM_BATTLEON: // 动画结束时
                battleBar.focused = true;
                break;
            case ANIM_BATTLE_ATTACK: {    // 英雄攻击结束
                isAttacking = false;
                attackFrame = 0;
                // With a spell, hurt is started by ANIM_MAGIC's end instead, once drawBattle
                // finishes the effect.
                if (!isSpellEffect) {
                    startAnimation(ANIM_BATTLE_HURT);
                }
                break;
            }
            case ANIM_BATTLE_HURT: {  // 敌人受击结束
                isEnemyHurt = false;
                hurtFrame = 0;
                // Enemy damage is applied only here, after the hurt animation has shown the
                // number.
                getNpc(currentNpcId).life -= damageToEnemy;
                if (getNpc(currentNpcId).life <= 0) {
                    startAnimation(ANIM_BATTLEOFF);
                    break;
                }
                // A surviving enemy counterattacks.
                startAnimation(ANIM_BATTLE_FLASH);
                break;
            }
            case ANIM_BATTLE_FLASH:   // 敌人出击结束
                flashFrame = 0;
                isEnemyFlash = false;
                startAnimation(ANIM_BATTLE_HERO_HIT);
                break;
            case ANIM_BATTLE_HERO_HIT:    // 英雄受击结束
                heroHitFrame = 0;
                isHeroHit = false;
                // The bar regains focus before the death check; ANIM_BATTLEOFF takes focus away
                // again when the hero has died.
                battleBar.focused = true;
                hero.life -= damageToHero;
                if (hero.life <= 0) {
                    startAnimation(ANIM_BATTLEOFF);
                }
                break;
            case ANIM_MAGIC:    // 魔法特效结束
                isSpellEffect = false;
                effectFrame = 0;
                startAnimation(ANIM_BATTLE_HURT);
                break;
            case ANIM_BATTLEOFF:   // 战斗面板撤出结束
                // Victory rewards are computed from the enemy's attack stat.
                if (hero.life > 0) { // 获胜
                    iApp.gameCanvas.playMusic("/win.o");
                    int enemyValue = getNpc(currentNpcId).attack;
                    // Experience is six tenths of the enemy's attack plus a random part below four
                    // tenths; attack 50 gives 30 plus 0 to 19. Math.max keeps the modulus at least
                    // 1 for weak enemies.
                    int expValue = enemyValue / 10 * 6
                            + (Math.abs(iApp.random.nextInt()) % Math.max(1, enemyValue / 10 * 4));
                    hero.experience = hero.experience + expValue;

                    // Queued messages are appended to the current script and run one per update
                    // after the setScriptMode(3) below, each pausing the script until it ends.
                    queueCommand("ShowMessage(Experience value added: " + expValue + ",800)");
                    if (hero.experience >= calcExpNeeded()) {
                        levelUp();
                        queueCommand("ShowMessage(Upgrade to: " + hero.level + ",800)");
                    }
                    // 随机获得金币或物品
                    if (Math.abs(iApp.random.nextInt()) % 2 == 1) {
                        int goldAmount = enemyValue + Math.abs(iApp.random.nextInt() % Math.max(1, enemyValue / 2));
                        addGold(goldAmount, false);
                        queueCommand("ShowMessage(Get: " + goldAmount + " gold coins" + ",800)");
                    } else {
                        if (Math.abs(iApp.random.nextInt()) % 2 == 1) {
                            // Otherwise a quarter of wins drop an item: ids 0 to 3, or 0 to 8 when
                            // a second coin flip allows, so id 9 never drops. addItem adds it free
                            // because state is not STATE_BUY.
                            int itemCount = 4;
                            if (Math.abs(iApp.random.nextInt()) % 2 == 1) {
                                itemCount = 9;
                            }
                            int itemId = Math.abs(iApp.random.nextInt()) % itemCount;
                            queueCommand("ShowMessage(Get: " + GameAssets.shopItemNames[itemId] + ",800)");
                            addItem(itemId, false);
                        }
                    }
                    // An enemy with a defeat script runs that script; otherwise it is removed from
                    // the map.
                    if (getNpc(currentNpcId).life <= 0) {
                        if (getNpc(currentNpcId).defeatScript != null) {     // 怪物被打死剧情
                            loadScript(getNpc(currentNpcId).defeatScript);
                        } else {
                            removeCurrentNpc();
                        }
                    }
                } else { // 游戏结束
                    iApp.gameCanvas.playMusic("/gameover.o");
                    // Game over queues its message and then exit(), which unloads resources and
                    // shows the title.
                    queueCommand("showMessage(     Game Over,2000)");
                    queueCommand("exit()");
                }
                // Every battle ends back on the map with the script resumed.
                state = STATE_MAP;
                setScriptMode(3);
                break;
            default:
                break;
        }
    }

    public void removeCurrentNpc() {
        removeNpc(currentNpcId);
    }

    /**
     * Moves the hero once for each held direction, in the order down, up, right, left. These are
     * key directions: 1 up, 2 right, 3 down, 4 left.
     */
    public void handleKeys() {
        if (downHeld) {
            moveHero(3);
        }
        if (upHeld) {
            moveHero(1);
        }
        if (rightHeld) {
            moveHero(2);
        }
        if (leftHeld) {
            moveHero(4);
        }
        if (actionHeld) {
            holdTicks++;
        }
    }

    /**
     * Runs once per frame: one script line, then per-state work, then the animation step or a full
     * repaint.
     */
    public void update() {
        if (!isLoadingSave) {
            stepScript();
        }
        switch (state) {
            case STATE_LOADING:
                dotTimer++;
                if (dotTimer % 5 == 0) {
                    loadingDots = loadingDots + ".";
                }
                break;
            case STATE_MAP:
                handleKeys();
                // Starts at 1 to skip the hero at position 0.
                for (int i = 1; i < objects.size(); i++) {
                    Actor npc = (Actor) objects.elementAt(i);
                    if (isVisible(npc)) {
                        // canMove also starts an armed actor's script when that actor walks into
                        // the hero.
                        if (canMove(npc)) { // 判断是否会碰撞
                            walkNpc(npc);
                        } else if (npc.visible) {
                            // A blocked actor rolls with chance 1, so it tries a new direction on
                            // every update.
                            turnNpcAtRandom(npc, 1);
                        }
                        if (npc.visible) {
                            // A visible actor also tries a random turn with odds of about 1 in 30
                            // per update, even while walking.
                            turnNpcAtRandom(npc, 30);
                        }
                    }
                }
                break;
            case STATE_TEXT:
                // Cycles 0, 1, 2, 3, 4 and back to 0.
                if (scrollTick++ > 3) {
                    scrollTick = 0;
                }
                break;
            case STATE_FADE:
                // The timer adds frameDelay per update until it reaches the duration; e.g.
                // frameDelay 100 with duration 800 ends on the eighth update.
                fadeTimer += (iApp.gameCanvas.frameDelay);
                if (fadeTimer >= textDuration) {
                    fadeTimer = 0;
                    setScriptMode(3);
                    state = STATE_MAP;
                }
                break;
            default:
                break;
        }
        // Animations repaint through their own calls, so the full refresh runs only when none is
        // active.
        if (isAnimating) {
            updateAnimation();
        }
        if (!isAnimating) {
            refresh();
        }
    }

    // ================================================================
    // 绘图
    // ================================================================
    public static void drawTile(Graphics g, Image img, int x, int y, int frameIndex, int tileW, int tileH, int columns) {
        // The clip shows one cell, and the sheet is shifted so the wanted frame lands in it. Frame
        // 5 on a 4-wide sheet with 16 px tiles is column 1, row 1, so the sheet is drawn 16 px
        // left and 16 px up.
        g.setClip(x, y, tileW, tileH);
        g.drawImage(img, x - (frameIndex % columns) * tileW, y - (frameIndex / columns) * tileH, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, iApp.lastWidth, iApp.lastHeight);
    }

    /**
     * Draws the ground layer, the actors that belong under the overlay, the overlay layer, and the
     * actors that stand over it. Separate switches then stack the UI for the current state on top.
     */
    public void paint(Graphics g) {
        paintGraphics = g;
        switch (state) {
            case STATE_MAP:
            case STATE_TEXT:
            case STATE_FADE:
            case STATE_MOVE:
            case STATE_MENU:
            case STATE_STATUS:
            case STATE_SAVE:
            case STATE_BATTLE:
            case STATE_SHOP:
            case STATE_BUY:
            case STATE_SELL:
            case STATE_DIALOG:
            case STATE_ITEM:
            case STATE_BATTLE_ITEM:
            case STATE_BATTLE_DIALOG:
                try {
                    // A zero tile size means no map has loaded yet, so the map part is skipped.
                    if (tileW != 0 && tileH != 0 && state != STATE_LOADING) {
                        g.setColor(0);
                        // The bottom 16 px strip is cleared to black first. Black stays the
                        // colour, so empty layer-0 cells below also fill black.
                        g.fillRect(0, iApp.lastHeight - 16, iApp.lastWidth, iApp.lastHeight);
                        for (int row = firstRow(); row < firstRow() + drawnRows(); row++) {
                            for (int col = firstCol(); col < firstCol() + drawnCols(); col++) {
                                if (cellValue(col, row, 0) != 0) {
                                    drawTile(g, mapImage,
                                            col * tileW + mapOffsetX, row * tileH + mapOffsetY,
                                            cellValue(col, row, 0) - 1, tileW, tileH, 4);
                                } else {
                                    g.fillRect(col * tileW + mapOffsetX, row * tileH + mapOffsetY, tileW, tileH);
                                }
                            }
                        }
                        // Outside battle, actors are drawn in depth order; battle states draw only
                        // the map here and leave the fighters to drawBattle.
                        int[] footY = new int[objects.size()];
                        int[] drawOrder = new int[objects.size()];
                        if (state != STATE_BATTLE && state != STATE_BATTLE_ITEM && state != STATE_BATTLE_DIALOG) {
                            for (int i = 0; i < footY.length; i++) {
                                footY[i] = ((Actor) objects.elementAt(i)).y + ((Actor) objects.elementAt(i)).imageHeight;
                                drawOrder[i] = i;
                            }
                            // 按脚底Y坐标排序
                            for (int i = 0; i < objects.size() - 1; i++) {
                                int minFootY = footY[i];
                                int minOrder = drawOrder[i];
                                int minIndex = i;
                                for (int j = i + 1; j < objects.size(); j++) {
                                    if (footY[j] < minFootY) {
                                        minFootY = footY[j];
                                        minOrder = drawOrder[j];
                                        minIndex = j;
                                    }
                                }
                                footY[minIndex] = footY[i];
                                footY[i] = minFootY;
                                drawOrder[minIndex] = drawOrder[i];
                                drawOrder[i] = minOrder;
                            }
                            for (int i = 0; i < drawOrder.length; i++) {
                                Actor npc = (Actor) objects.elementAt(drawOrder[i]);
                                if (isVisible(npc)) {
                                    // upperLeft 左上角 upperRight 右上角 lowerLeft 左下角
                                    byte upperLeft = cellValue((npc.x + npc.hitOffsetX) / tileW, (npc.y) / tileH, 1);
                                    byte upperRight = 0;
                                    // The top-right cell is tested only when the hitbox's left
                                    // edge is not on a tile boundary, i.e. when the actor
                                    // straddles two columns.
                                    if ((npc.x + npc.hitOffsetX) / tileW * tileW != npc.x + npc.hitOffsetX) {
                                        upperRight = cellValue((npc.x + npc.hitOffsetX + npc.hitWidth) / tileW, (npc.y) / tileH, 1);
                                    }
                                    byte lowerLeft = cellValue((npc.x + npc.hitOffsetX) / tileW, (npc.y) / tileH + 1, 1);
                                    if ((upperLeft == 0 && upperRight == 0) || lowerLeft != 0) {
                                        npc.drawAt(g, mapOffsetX, mapOffsetY);
                                    }
                                }
                            }
                        }
                        for (int row = firstRow(); row < firstRow() + drawnRows(); row++) {
                            for (int col = firstCol(); col < firstCol() + drawnCols(); col++) {
                                // Overlay tiles go over the first-pass actors, covering actors
                                // that stand behind them.
                                if (cellValue(col, row, 1) != 0) {
                                    drawTile(g, mapImage,
                                            col * tileW + mapOffsetX, row * tileH + mapOffsetY,
                                            cellValue(col, row, 1) - 1, tileW, tileH, 4);
                                }
                            }
                        }
                        // 上方被上层遮挡而下方没有上层格子的角色画在上层之后
                        if (state != STATE_BATTLE && state != STATE_BATTLE_ITEM && state != STATE_BATTLE_DIALOG) {
                            for (int i = 0; i < drawOrder.length; i++) {
                                Actor npc = (Actor) objects.elementAt(drawOrder[i]);
                                if (isVisible(npc)) {
                                    byte upperLeft = cellValue((npc.x + npc.hitOffsetX) / tileW, (npc.y) / tileH, 1);
                                    byte upperRight = 0;
                                    if ((npc.x + npc.hitOffsetX) / tileW * tileW != npc.x + npc.hitOffsetX) {
                                        upperRight = cellValue((npc.x + npc.hitOffsetX + npc.hitWidth) / tileW, (npc.y) / tileH, 1);
                                    }
                                    byte lowerLeft = cellValue((npc.x + npc.hitOffsetX) / tileW, (npc.y) / tileH + 1, 1);
                                    if ((upperLeft != 0 || upperRight != 0) && lowerLeft == 0) {
                                        npc.drawAt(g, mapOffsetX, mapOffsetY);
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // A map drawing error is only logged, and the UI layers below still draw.
                    System.out.println("Exception:Map.draw() " + e.getMessage());
                }
                break;
            default:
                break;
        }
        // Each UI layer sits in its own switch so several can stack, such as the battle scene,
        // then the item list, then the dialog.
        switch (state) {
            case STATE_MENU:
                menuMain.draw(g);
                break;
            default:
                break;
        }
        switch (state) {
            case STATE_SHOP:
                menuTrade.draw(g);
                break;
            default:
                break;
        }
        switch (state) {
            case STATE_TEXT:
                int yMove = 0;
                if (speakerSide == 1) {
                    // With speakerSide 1 the whole block moves 70 px up.
                    yMove = -70;
                }
                TextUtil.drawOutlinedText(g, speakerName, 25, 153 + yMove,
                        255, 255, 255, 0, 0, 0);
                // When the speaker's name matches an actor, that actor's sprite is shown clipped
                // into a 16 px framed box as a portrait.
                int npcid = findNpcByName(speakerName);
                if (npcid >= 0) {
                    Actor nextnpc = getNpc(npcid);
                    g.setColor(0);
                    g.drawRect(3, 150 + yMove, 17, 17);
                    g.setColor(255, 255, 255);
                    g.fillRect(4, 151 + yMove, 16, 16);
                    g.setClip(4, 151 + yMove, 16, 16);
                    TextUtil.drawImageTopLeft(g, nextnpc.sprite, 4, 151 + yMove);
                    g.setClip(0, 0, iApp.lastWidth, iApp.lastHeight);
                }
                // At most two lines show, starting at textIndex, 15 px apart.
                int i = 0;
                for (int row = textIndex; row < textLines.length; row++) {
                    TextUtil.drawOutlinedText(g, textLines[row], 5, 170 + (row - textIndex) * 15 + yMove,
                            0, 0, 0, 255, 255, 255);
                    i++;
                    if (i >= 2) {
                        break;
                    }
                }
                // The arrow bobs down by scrollTick pixels.
                TextUtil.drawImageTopLeft(g, imgArrowDown, iApp.lastWidth / 2, 193 + yMove + scrollTick);
                break;
            case STATE_LOADING:
                g.setColor(0);
                g.fillRect(0, 0, iApp.lastWidth, iApp.lastHeight);
                g.setColor(255, 255, 255);
                g.setFont(GameScreen2.largeFont);
                // Both lines are centred by measuring their width with the matching font.
                int centerX = (iApp.lastWidth - TextUtil.measureLarge("Enter " + titleText)) / 2;
                g.drawString("Enter " + titleText, centerX, 50, Graphics.TOP | Graphics.LEFT);
                centerX = (iApp.lastWidth - TextUtil.measureSmall("Loading" + loadingDots)) / 2;
                g.setFont(GameScreen2.smallFont);
                g.drawString("Loading" + loadingDots, centerX, 90, Graphics.TOP | Graphics.LEFT);
                break;
            case STATE_FADE:
                textPage.draw(g);
                break;
            case STATE_STATUS:
                menuStatus.draw(g);
                break;
            case STATE_SAVE:
                menuSystem.draw(g);
                break;
            case STATE_BATTLE:
            case STATE_BATTLE_ITEM:
            case STATE_BATTLE_DIALOG:
                drawBattle(g);
                break;
            case STATE_BUY:
                menuShop.draw(g);
                TextUtil.drawOutlinedText(g, "Gold coins: " + hero.money, 2, 1,
                        255, 255, 255, 0, 0, 0);
                break;
            case STATE_SELL:
                sellMenu.draw(g);
                break;
            default:
                break;
        }
        switch (state) {
            case STATE_ITEM:
            case STATE_BATTLE_ITEM:
            case STATE_BATTLE_DIALOG:
                itemMenu.draw(g);
                break;
            default:
                break;
        }
        switch (state) {
            case STATE_DIALOG:
            case STATE_BATTLE_DIALOG:
                // The title picks which list to draw behind the dialog, so the list stays visible
                // under the question.
                if (dialogBox.title.compareTo("Buy? ") == 0) {
                    menuShop.draw(g);
                    TextUtil.drawOutlinedText(g, "Gold coins: " + hero.money, 2, 1,
                            255, 255, 255, 0, 0, 0);
                } else if (dialogBox.title.compareTo("Sell? ") == 0) {
                    sellMenu.draw(g);
                } else if (dialogBox.title.compareTo("Use? ") == 0) {
                    itemMenu.draw(g);
                }
                dialogBox.draw(g);
                break;
            default:
                break;
        }
    }

    /**
     * Draws the battle scene: ground, fighters posed by the animation flags, names, life lines,
     * any spell effect, and the command bar.
     */
    public void drawBattle(Graphics g) {
        int bgHeight = 55;
        int bgX = 20;
        int i;
        // The ground is 24 lines, each 1 px wider on both sides and a little darker; a black line
        // then closes the bottom.
        for (i = 0; i < 24; i++) {
            g.setColor(116 - i * 5, 165 - i * 2, 100 - i * 4);
            g.drawLine(27 - i + bgX, 62 + i + bgHeight, 100 + i + bgX, 62 + i + bgHeight);
        }
        g.setColor(0);
        g.drawLine(27 - i + bgX, 62 + i + bgHeight, 100 + i + bgX, 62 + i + bgHeight);
        // 绘制英雄和敌人（根据动画状态）
        if (panelY >= 20) {
            if (isAttacking) {
                TextUtil.drawImageTopLeft(g, imgSpark, 92, 52 + bgHeight);
            } else if (isHeroHit) {
                // The shake offset runs 3, -2, 1, 0 over frames 0 to 3, flipping sign on odd
                // frames.
                int shakeOffset = 3 - heroHitFrame;
                if (heroHitFrame % 2 == 1) {
                    shakeOffset = -shakeOffset;
                }
                hero.drawOnSide(g, shakeOffset, 0);
                TextUtil.drawOutlinedText(g, "-" + damageToHero, 110, 45 - heroHitFrame * 2 +
                        bgHeight, 0, 0, 0, 255, 255, 255);
            } else {
                hero.draw(g);
            }
            if (isEnemyHurt) {
                int shakeOffset = 3 - hurtFrame;
                if (hurtFrame % 2 == 1) {
                    shakeOffset = -shakeOffset;
                }
                getNpc(currentNpcId).drawOnSide(g, shakeOffset, 0);
                TextUtil.drawOutlinedText(g, "-" + damageToEnemy, 40, 45 - hurtFrame * 2 + bgHeight,
                        0, 0, 0, 255, 255, 255);
            } else if (isEnemyFlash && flashFrame >= 6) {
                if (getNpc(currentNpcId).life > 0) {
                    getNpc(currentNpcId).drawOnSide(g, (flashFrame - 5) * 20, 0);
                }
            } else if ((getNpc(currentNpcId).life < 0 && blinkFrame % 2 == 1)
                    || getNpc(currentNpcId).life > 0) {
                getNpc(currentNpcId).draw(g);
            }
        }
        // 绘制血条和信息
        TextUtil.drawOutlinedText(g, getNpc(currentNpcId).name, 5, panelY - 15,
                255, 255, 255, 0, 0, 0);
        TextUtil.drawOutlinedText(g, hero.name, 90, panelY - 15,
                255, 255, 255, 0, 0, 0);
        TextUtil.drawImageTopLeft(g, imgHeart, 3, panelY + 1);
        TextUtil.drawImageTopLeft(g, imgHeart, 88, panelY + 1);
        g.setColor(0);
        if (panelY >= 20) {
            // A black line covers the lost share of the life bar. Life is first cut to whole
            // tenths, so 70 of 100 gives 7 and a 30 - 21 = 9 px line, and zero life gives the full
            // 30 px.
            int enemyHpLoss = getNpc(currentNpcId).life * 10 / getNpc(currentNpcId).maxLife;
            if (enemyHpLoss < 0) {
                enemyHpLoss = 0;
            }
            int enemyHpDiff = 30 - enemyHpLoss * 3;
            int heroHpLoss = hero.life * 10 / hero.maxLife;
            if (heroHpLoss < 0) {
                heroHpLoss = 0;
            }
            int heroHpDiff = 30 - heroHpLoss * 3;
            g.drawLine(50 - enemyHpDiff, 24, 50, 24);
            g.drawLine(114 - heroHpDiff + 20, 24, 134, 24);
        }
        // 绘制魔法特效
        if (isSpellEffect) {
            switch (effectType) {
                case 5:
                    TextUtil.drawImageTopLeft(g, imgSlash, 80 - effectFrame * 10 + bgX, 40 + bgHeight);
                    TextUtil.drawImageTopLeft(g, imgSlash, 90 - effectFrame * 10 + bgX, 50 + bgHeight);
                    TextUtil.drawImageTopLeft(g, imgSlash, 80 - effectFrame * 10 + bgX, 60 + bgHeight);
                    TextUtil.drawImageTopLeft(g, imgSlash, 90 - effectFrame * 10 + bgX, 70 + bgHeight);
                    TextUtil.drawImageTopLeft(g, imgSlash, 80 - effectFrame * 10 + bgX, 80 + bgHeight);
                    // effectFrame advances here in paint, so the spell's speed follows the number
                    // of repaints, and its end is triggered from this method.
                    if (effectFrame++ > 10) {
                        endAnimation(ANIM_MAGIC);
                    }
                    break;
                case 6:
                    TextUtil.drawImageTopLeft(g, imgRay, 0 + bgX, (effectFrame * 8) + bgHeight);
                    TextUtil.drawImageTopLeft(g, imgRay, 15 + bgX, (effectFrame * 8) - 15 + bgHeight);
                    TextUtil.drawImageTopLeft(g, imgRay, 30 + bgX, (effectFrame * 8) + 10 + bgHeight);
                    if (effectFrame++ > 8) {
                        endAnimation(ANIM_MAGIC);
                    }
                    break;
                case 7:    // 上下交错（带偏移）
                {
                    // The ten fixed offsets stagger the bolts and rising sparks; odd slots fall
                    // and even slots rise.
                    int[] offsets = {23, 45, 49, 11, 54, 23, 26, 27, 8, 39};
                    for (int i2 = 0; i2 < 10; i2++) {
                        if (i2 % 2 == 1) {
                            TextUtil.drawImageTopLeft(g, imgBolt, -3 + i2 * 8 + bgX, effectFrame * 12 +
                                    offsets[i2] + bgHeight);
                        } else {
                            TextUtil.drawImageTopLeft(g, imgMagicUp, 1 + i2 * 8 + bgX, 80 - (effectFrame * 12) +
                                    offsets[i2] + bgHeight);
                        }
                    }
                    if (effectFrame++ > 10) {
                        endAnimation(ANIM_MAGIC);
                    }
                    break;
                }
                case 8: {  // 粒子效果
                    int[] flashX = {130, 150, 172, 155, 188, 128, 166, 196, 210, 150};
                    int[] flashY = {40, 50, 40, 65, 50, 70, 75, 62, 70, 75};
                    int[] colorValue = {0, 1, 1, 1, 0, 1, 1, 0, 0, 1};   // 0=白色 1=淡蓝色

                    for (int i2 = 0; i2 < 10; i2++) {
                        if (colorValue[i2] == 0) {
                            g.setColor(255, 255, 255);
                        } else {
                            g.setColor(126, 140, 245);
                        }
                        // The remainder of nextInt() by 10 lies from -9 to 9, so each particle
                        // jitters vertically on every paint.
                        g.fillArc(flashX[i2] - (effectFrame * 10) + bgX,
                                flashY[i2] + (iApp.random.nextInt() % 10) + bgHeight, 10, 10, 0, 360);
                    }
                    if (effectFrame++ > 19) {
                        endAnimation(ANIM_MAGIC);
                    }
                    break;
                }
                case 9:
                    for (int i2 = 0; i2 < 10; i2++) {
                        // Ten sparks sweep left 15 px per frame with up to 29 px of random
                        // sideways jitter, each row 25 px apart.
                        TextUtil.drawImageTopLeft(g, imgSpark, (10 - effectFrame) * 15 +
                                (iApp.random.nextInt() % 30) + bgX, ((12 - i2 - effectFrame) * 25) + bgHeight);
                    }
                    if (effectFrame++ > 12) {
                        endAnimation(ANIM_MAGIC);
                    }
                    break;
                default:
                    break;
            }
        }
        battleBar.draw(g); // 绘制战斗指令条
    }

    /**
     * Returns the matching actor's index field, not its list position, or -1 when no name matches;
     * getNpc accepts the result directly.
     */
    public int findNpcByName(String name) {        // 按名字查找NPC
        for (int i = 0; i < objects.size(); i++) {
            if (name.compareTo(((Actor) objects.elementAt(i)).name) == 0) {
                return ((Actor) objects.elementAt(i)).index;
            }
        }
        return -1;
    }

    /**
     * Moves the hero one step for a key direction. The cell under the hitbox centre runs its
     * script first, then the hero walks, or slides along the obstacle when canMove refuses.
     */
    public void moveHero(int direction) {    // 移动主角
        hero.setOppositeDirection(direction);
        // hero.setOppositeDirection converts the key direction into the facing that canMove reads,
        // where 1 is down, 2 left, 3 up and 4 right.
        int cell = cellIndex(hero.x + hero.hitOffsetX + hero.hitWidth / 2, hero.y + hero.hitOffsetY + hero.hitHeight / 2);
        if (cellScripts[cell] != null) {
            loadScript("/" + cellScripts[cell]);
            setScriptMode(3);
        }

        if (canMove(hero)) {
            moveHeroStep(direction);
        } else {
            slideAlongEdge(direction);   // 沿碰撞物边沿寻路
        }
    }

    public void slideAlongEdge(int direction) {     // 沿碰撞物边沿寻路
        // Only map blocks are slid around; an actor or the map edge simply stops the hero.
        if (!blocked) { // 未被地图格子阻挡时不处理
            return;
        }
        int heroLeft = hero.x + hero.hitOffsetX;
        int heroTop = hero.y + hero.hitOffsetY;
        int heroCenterX = heroLeft + hero.hitWidth / 2;
        int heroCenterY = heroTop + hero.hitHeight / 2;
        int heroRight = heroLeft + hero.hitWidth;
        int heroBottom = heroTop + hero.hitHeight;
        switch (direction) {
            case 1:   // 上
                if (isCellPassable(cellIndex(heroCenterX, heroTop - hero.step))) {
                    // If the tile straight ahead of the hitbox centre is open, the hero edges
                    // sideways toward that tile's left edge. With 16 px tiles, a centre at 40
                    // gives target 32, so hero.x 28 steps right and hero.x 34 steps left.
                    int targetX = heroCenterX / tileW * tileW;    // 左右摇摆行走
                    if (hero.x - targetX < 0) {
                        moveHeroStep(2);
                    } else {
                        moveHeroStep(4);
                    }
                }
                break;
            case 2:   // 右
                if (isCellPassable(cellIndex(heroRight + hero.step, heroCenterY))) {
                    // For sideways walking, the target is the row above the centre's row; with 16
                    // px tiles a centre at 40 gives 16, and the hero steps down if above it,
                    // otherwise up.
                    int targetY = (heroCenterY / tileH - 1) * tileH;     // 上下摇摆行走
                    if (hero.y - targetY < 0) {
                        moveHeroStep(3);
                    } else {
                        moveHeroStep(1);
                    }
                }
                break;
            case 3:   // 下
                if (isCellPassable(cellIndex(heroCenterX, heroBottom + hero.step * 2))) {
                    int targetX = heroCenterX / tileW * tileW;     // 左右摇摆行走
                    if (hero.x - targetX < 0) {
                        moveHeroStep(2);
                    } else {
                        moveHeroStep(4);
                    }
                }
                break;
            case 4:   // 左
                if (isCellPassable(cellIndex(heroLeft - hero.step, heroCenterY))) {
                    int targetY = (heroCenterY / tileH - 1) * tileH;     // 上下摇摆行走
                    if (hero.y - targetY < 0) {
                        moveHeroStep(3);
                    } else {
                        moveHeroStep(1);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Tests one step of the actor's current facing and returns whether it is free. It sets hitCell
     * and blocked for the caller and may start an armed actor's script on contact.
     */
    public boolean canMove(Actor npc) {    // 碰撞检测
        hitCell = -1;
        blocked = false;
        int actorLeft = npc.x + npc.hitOffsetX;
        int actorTop = npc.y + npc.hitOffsetY;
        int nextX = npc.x;
        int nextY = npc.y;
        switch (npc.direction) {
            case 1:
                actorTop += npc.step;
                nextY += npc.step;
                break;
            case 2:
                actorLeft -= npc.step;
                nextX -= npc.step;
                break;
            case 3:
                actorTop -= npc.step;
                nextY -= npc.step;
                break;
            case 4:
                actorLeft += npc.step;
                nextX += npc.step;
                break;
            default:
                break;
        }
        // The whole image must stay inside the map. With a 320 px wide map, nextX plus the image
        // width must stay below 320.
        if (nextX < 0 || nextY < 0
                || nextX + npc.imageWidth >= (mapCols * tileW)
                || nextY + npc.imageHeight >= (mapRows * tileH)) {
            return false;
        }
        // 检查地图碰撞（9个点）
        int c1 = cellIndex(actorLeft + npc.hitWidth / 2, actorTop);
        hitCell = c1;
        if (!isCellPassable(c1)) {
            blocked = true;
            return false;
        }
        int c2 = cellIndex(actorLeft + npc.hitWidth / 2, actorTop + npc.hitHeight);
        hitCell = c2;
        if (!isCellPassable(c2)) {
            blocked = true;
            return false;
        }
        int c3 = cellIndex(actorLeft, actorTop + npc.hitHeight / 2);
        hitCell = c3;
        if (!isCellPassable(c3)) {
            blocked = true;
            return false;
        }
        int c4 = cellIndex(actorLeft + npc.hitWidth, actorTop + npc.hitHeight / 2);
        hitCell = c4;
        if (!isCellPassable(c4)) {
            blocked = true;
            return false;
        }
        int c5 = cellIndex(actorLeft, actorTop);
        hitCell = c5;
        if (!isCellPassable(c5)) {
            blocked = true;
            return false;
        }
        int c6 = cellIndex(actorLeft + npc.hitWidth, actorTop);
        hitCell = c6;
        if (!isCellPassable(c6)) {
            blocked = true;
            return false;
        }
        int c7 = cellIndex(actorLeft + npc.hitWidth, actorTop + npc.hitHeight);
        hitCell = c7;
        if (!isCellPassable(c7)) {
            blocked = true;
            return false;
        }
        int c8 = cellIndex(actorLeft, actorTop + npc.hitHeight);
        hitCell = c8;
        if (!isCellPassable(c8)) {
            blocked = true;
            return false;
        }
        int c9 = cellIndex(actorLeft + npc.hitWidth / 2, actorTop + npc.hitHeight / 2);
        hitCell = c9;
        if (!isCellPassable(c9)) {
            blocked = true;
            return false;
        }
        // Actor contact is tested at the four hitbox corners and the centre against every other
        // actor's containsPoint.
        boolean clear = true;
        for (int i = 0; i < objects.size(); i++) {
            if (!((Actor) objects.elementAt(i)).equals(npc)) {
                if (((Actor) objects.elementAt(i)).containsPoint(actorLeft, actorTop)) {
                    clear = false;
                } else if (((Actor) objects.elementAt(i)).containsPoint(actorLeft + npc.hitWidth, actorTop)) {
                    clear = false;
                } else if (((Actor) objects.elementAt(i)).containsPoint(actorLeft, actorTop + npc.hitHeight)) {
                    clear = false;
                } else if (((Actor) objects.elementAt(i)).containsPoint(actorLeft + npc.hitWidth, actorTop + npc.hitHeight)) {
                    clear = false;
                } else if (((Actor) objects.elementAt(i)).containsPoint(actorLeft + npc.hitWidth / 2, actorTop + npc.hitHeight / 2)) {
                    clear = false;
                }
                if (!clear) {
                    // An armed, living actor that walks into the hero, who is always at position
                    // 0, becomes the current one and starts its script.
                    if (!npc.equals(hero) && i == 0 && npc.armed && npc.life > 0) {
                        currentNpcId = npc.index;
                        resetPanel();
                        loadScript(npc.scriptFile);
                        setScriptMode(3);
                    }
                    // When the hero bumps an actor, that actor becomes current even if unarmed, so
                    // the action key can talk to it. An armed one turns to face the hero and
                    // starts its script at once.
                    if (npc.equals(hero)) {
                        currentNpcId = ((Actor) objects.elementAt(i)).index;
                        if (getNpc(currentNpcId) != null && getNpc(currentNpcId).armed) {
                            resetPanel();
                            getNpc(currentNpcId).setOppositeDirection(hero.direction);
                            loadScript(getNpc(currentNpcId).scriptFile);
                            setScriptMode(3);
                        }
                    }
                    return false;
                }
            }
        }
        return true;
    }

    public void resetPanel() {
        // Puts the panel and bar back to their start positions before a fight script begins.
        panelY = 0;
        battleBar.originY = iApp.lastHeight;
    }

    /**
     * Rewrites the music and effects rows as their fixed labels plus open or close, from the flags
     * in GameScreen2.
     */
    public void refreshOptionLabels() {
        String musicLabel = "open";
        if (GameScreen2.musicOn == 0) {
            musicLabel = "close";
        }
        menuSystem.items[2] = GameAssets.saveMenuItems[2] + musicLabel;
        String effectsLabel = "open";
        if (GameScreen2.effectsOn == 0) {
            effectsLabel = "close";
        }
        menuSystem.items[3] = GameAssets.saveMenuItems[3] + effectsLabel;
    }

    /**
     * With odds 1 in chance, picks nextInt() % directionCount + 1. A negative remainder gives 0 or
     * less and matches no case, so only about half the successful rolls actually turn the actor.
     */
    public void turnNpcAtRandom(Actor npc, int chance) {
        int num = 0;
        if (iApp.random.nextInt() % chance == 0) {
            num = iApp.random.nextInt() % npc.directionCount + 1;
        }
        switch (num) {
            case 1:     // 向下
                npc.setDirection(1);
                break;
            case 2:     // 向左
                npc.setDirection(2);
                break;
            case 3:      // 向上
                npc.setDirection(3);
                break;
            case 4:     // 向右
                npc.setDirection(4);
                break;
            default:
                break;
        }
    }

    public void walkNpc(Actor npc) {
        // An actor moves only when visible and walking. It then cycles its animation frame,
        // wrapping to 0 at frameSize.
        if (npc.visible && npc.walking) {
            switch (npc.direction) {
                case 1:    // 下
                    npc.y += npc.step;
                    break;
                case 2:    // 左
                    npc.x -= npc.step;
                    break;
                case 3:  // 上
                    npc.y -= npc.step;
                    break;
                case 4:    // 右
                    npc.x += npc.step;
                    break;
                default:
                    break;
            }
            ++npc.frameIndex;
            if (npc.frameIndex >= npc.frameSize) {
                npc.frameIndex = 0;
            }
        }
    }

    /**
     * A cell blocks when either layer byte is negative. An out-of-range index is only logged and
     * counts as passable.
     */
    public boolean isCellPassable(int cellid) {
        try {
            for (int i = 0; i < 2; i++) {
                if (PackedResources.data[mapDataOffset + cellid * 2 + i] < 0) {
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
            System.out.println("isCellPass Error, cellid = " + cellid);
        }
        return true;
    }

    /**
     * Converts pixels to a row-major cell index, e.g. (40, 35) with 16 px tiles on a 20-column map
     * gives 2 * 20 + 2 = 42.
     */
    public int cellIndex(int x, int y) {
        return ((y / tileH) * mapCols + (x / tileW));
    }

    /**
     * Tests whether the actor's image rectangle overlaps the screen rectangle in map pixels, using
     * the positive scroll amounts.
     */
    public boolean isVisible(Actor m) {
        if (m.x + m.imageWidth > Math.abs(mapOffsetX)) {
            if (m.y + m.imageHeight > Math.abs(mapOffsetY)) {
                if (m.x < Math.abs(mapOffsetX) + iApp.lastWidth) {
                    if (m.y < Math.abs(mapOffsetY) + iApp.lastHeight) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns whether the hero's screen centre has reached the middle of the screen in the
     * direction of the key, so the camera should scroll instead of the hero moving on screen. With
     * a width of 176, moving right scrolls once the centre is at 88 or more.
     */
    public boolean isBeyondHalf(int direction) {
        int centerX = hero.screenX + hero.imageWidth / 2;
        int centerY = hero.screenY + hero.imageHeight / 2;
        int halfWidth = iApp.lastWidth / 2;
        int halfHeight = iApp.lastHeight / 2;
        if (direction == 2) {
            if (centerX < halfWidth) {
                return false;
            }
            return true;
        } else if (direction == 4) {
            if (centerX > halfWidth) {
                return false;
            }
            return true;
        } else if (direction == 3) {
            if (centerY < halfHeight) {
                return false;
            }
            return true;
        } else if (direction == 1) {
            if (centerY > halfHeight) {
                return false;
            }
            return true;
        }
        return true;
    }

    /**
     * Returns null when no actor has that index: findNpcIndex gives -1, elementAt throws, and the
     * exception is only logged.
     */
    public Actor getNpc(int index) {
        try {
            index = findNpcIndex(index);
            return (Actor) objects.elementAt(index);
        } catch (Exception e) {
            System.out.println("getNpc Error:" + index);
        }
        return null;
    }

    /**
     * Returns the list position of the actor with that index field, or -1.
     */
    public int findNpcIndex(int index) {
        for (int i = 0; i < objects.size(); i++) {
            if (((Actor) objects.elementAt(i)).index == index) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Scrolls when the map has room and returns whether it moved. Moving right keeps mapOffsetX
     * above width minus map width; with 176 and 320 the floor is -144, so -140 steps to -144 and
     * -144 stays.
     */
    public boolean moveCamera(int direction, int step) {
        switch (direction) {
            case 1:
                if (mapOffsetY < 0) {
                    mapOffsetY += step;
                    return true;
                }
                break;
            case 2:
                if (mapOffsetX - step > iApp.lastWidth - (mapCols * tileW) - step) {
                    mapOffsetX -= step;
                    return true;
                }
                break;
            case 3:
                if (mapOffsetY - step > iApp.lastHeight - (mapRows * tileH) - step) {
                    mapOffsetY -= step;
                    return true;
                }
                break;
            case 4:
                if (mapOffsetX < 0) {
                    mapOffsetX += step;
                    return true;
                }
                break;
            // An unknown direction reports success without moving.
            default:
                return true;
        }
        return false;
    }

    /**
     * When the camera scrolls, the hero only advances its walk frame because the map moved under
     * it. Otherwise, or at the map's edge, the hero steps on screen within the screen bounds.
     */
    private void moveHeroStep(int direction) {
        if (isBeyondHalf(direction)) {
            if (moveCamera(direction, hero.step)) {
                hero.advanceFrame(direction);
            } else {
                hero.stepOnScreen(direction, 0, 0, iApp.lastWidth, iApp.lastHeight);
            }
        } else {
            hero.stepOnScreen(direction, 0, 0, iApp.lastWidth, iApp.lastHeight);
        }
    }

    /**
     * Walks the hero right, then down, one step per loop, toward tile (x, y). The loops count from
     * the start position, so they need about (target - start) / step steps, and the hero never
     * moves left or up here.
     */
    public void walkTo(int x, int y) {    // 移动主角到指定位置
        for (int x1 = hero.x; x1 < x * tileW; x1 += hero.step) {
            moveHeroStep(2);
        }
        for (int y1 = hero.y; y1 < y * tileH; y1 += hero.step) {
            moveHeroStep(3);
        }
    }

    /**
     * The text is wrapped to the screen width minus 10. Mode 4 pauses the script until the player
     * has paged through it.
     */
    public void showSpeech(String name, String content, int side) { // 显示文字
        this.textIndex = 0;
        speakerName = name;
        this.speakerSide = side;
        textLines = TextUtil.wrapText(content, iApp.lastWidth - 10);
        state = STATE_TEXT;
        setScriptMode(4);
    }

    /**
     * The box is centred vertically at 17 px per line; three lines on a 208 px screen start at y
     * 78. The script pauses until the timer or a key resumes it.
     */
    public void showMessage(String content, int duration) {
        this.textDuration = duration;
        wrappedText = TextUtil.wrapText(content, iApp.lastWidth - 40);
        textPage = new ListMenu(wrappedText, 10,
                (iApp.lastHeight - wrappedText.length * 17) / 2,
                wrappedText.length, 1);
        textPage.cellWidth = iApp.lastWidth - 26;
        textPage.focused = false;
        textPage.textOffsetX = -5;
        state = STATE_FADE;
        setScriptMode(4);
    }

    /**
     * Drops the map image and scripts, clears the asset cache and returns to the title; the actor
     * list and hero are left as they are.
     */
    public void unloadResources() {
        // 释放所有资源
        mapImage = null;
        cellScripts = null;
        GameAssets.clearCache();
        System.gc();
        iApp.gameCanvas.showTitle();
    }

    /**
     * Adds gold and, if notify is set, shows a message that pauses the script.
     */
    public void addGold(int amount, boolean notify) {
        hero.money = hero.money + amount;
        if (notify) {
            showMessage("Get: " + String.valueOf(amount) + " gold coins", 800);
        }
    }

    /**
     * The new actor's index is one more than the last actor's, keeping indexes unique while the
     * list is only appended to. Tile coordinates are turned into pixels.
     */
    public void addNpc(String file, int direction, int x, int y) {    // 添加NPC
        setScriptMode(4);
        Actor npc = new Actor(file, ((Actor) objects.lastElement()).index + 1);
        npc.setDirection(direction);
        npc.x = x * tileW;
        npc.y = y * tileH;
        objects.addElement(npc);
        setScriptMode(3);
    }

    /**
     * Starts a camera pan of targetX and targetY pixels at speed per update, locking input and
     * pausing the script until endAnimation resumes it.
     */
    public void startCameraPan(int targetX, int targetY, int speed) {     // 初始化镜头移动动画
        moveTargetX = targetX;
        moveTargetY = targetY;
        moveSpeed = speed;
        state = STATE_MOVE;
        startAnimation(ANIM_MOVEMAP);
        setScriptMode(4);
    }

    /**
     * Writes straight into the shared packed data, so the change holds for the loaded map. A
     * negative value makes the cell block movement.
     */
    public void setCell(int layer, int x, int y, int value) {    // 修改地图格子
        int cellIdx = y * mapCols + x;
        PackedResources.data[mapDataOffset + cellIdx * 2 + layer] = (byte) value;
    }

    // ========== 进入战斗 ==========
    public void startFight(String scene) {
        // Enters the battle state and slides the panel in; the battle bar starts reset.
        pendingScene = scene;
        battleBar.reset();
        state = STATE_BATTLE;
        startAnimation(ANIM_BATTLEON);
    }

    /**
     * Clears the current actor and removes the actor with that index. The index must exist, since
     * removeElementAt(-1) would throw.
     */
    public void removeNpc(int index) {     // 删除NPC
        currentNpcId = -1;
        objects.removeElementAt(findNpcIndex(index));
        System.out.println("DelNpc:" + objects.size());
    }

    /**
     * Only option 1 opens the shop menu; other values are ignored.
     */
    public void openTrade(int option) {
        if (option == 1) {
            menuTrade.reset();
            state = STATE_SHOP;
        }
    }

    /**
     * Parses the bag entry at that list position back to an item id.
     */
    public int itemIdAt(int index) {
        return TextUtil.parseIntOrZero((String) itemBag.elementAt(index));
    }

    public int itemPrice(int itemId) {
        return GameAssets.shopPrices[itemId];
    }

    // 添加物品
    public void addItem(int itemId, boolean free) {
        // Adds an item unless the bag already holds 30. Outside STATE_BUY the item is free; in
        // STATE_BUY it needs enough gold and the price is deducted. The free flag only controls
        // the message shown, and the script is always resumed.
        int price = itemPrice(itemId);
        // 检查物品栏是否已满
        if (itemBag.size() >= 30) {
            queueCommand("ShowMessage(Item box is full! ,800)");
        } else if (state != STATE_BUY) {
            // 不是购买模式则直接添加
            itemBag.addElement(String.valueOf(itemId));
        } else {
            // 检查是否有足够金额（购买模式）
            if (hero.money - price < 0 && state == STATE_BUY) {
                queueCommand("ShowMessage(Not enough gold coins! , 800)");
            } else {
                itemBag.addElement(String.valueOf(itemId));
                hero.money -= price;
            }
        }
        if (free) {
            showMessage("Get: " + GameAssets.shopItemNames[itemId], 800);
        }
        // 重置脚本模式
        setScriptMode(3);
    }

    public void setTitle(String title) {
        // Also switches to STATE_LOADING and restarts the dots, so the loading screen shows the
        // new title.
        titleText = title;
        dotTimer = 0;
        loadingDots = "";
        state = STATE_LOADING;
    }

    public void finishScript() {
        System.out.println("Finish");
        // Returns to the map state; the script keeps running.
        state = STATE_MAP;
    }

    // ================================================================
    // 脚本系统
    // ================================================================
    // 指令名称数组
    private final String[] commandNames = new String[]{
            "mt", "say", "exit", "lm", "showMessage",
            "am", "call", "add", "set", "if",
            "goto", "return", "an", "ScrollScreen", "setDir",
            "setMapCell", "delNpc", "snd", "moveNpcTo", "setNpcShow",
            "sna", "", "", "fight", "dcn",
            "", "move", "startLoad", "", "",
            "", "", "", "openDealing", "ls",
            "lf", "swordLevelUp", "snffs", "sns",
    };

    // ========== 初始化 ==========
    public void initScript() {
        // Variable.spt runs to its end synchronously, so its commands must not pause the script or
        // this loop never ends. SelectDialog is then added directly.
        variables = new Vector();
        scriptLines = new Vector();
        loadScript("/Variable.spt");
        scriptMode = 3;
        while (scriptMode != 5) {
            stepScript();
        }
        runCommand("Add(SelectDialog,0)");
    }

    public final void queueCommand(String command) {
        // Appends to the running script; after a script has ended, resuming mode 3 runs the new
        // line next.
        scriptLines.addElement(command);
    }

    public int queueSize() {
        return scriptLines.size();
    }

    public final boolean loadScript(String path) {
        if (path == null) {
            return false;
        }
        if (path.trim().length() <= 0) {
            return false;
        }
        scriptPath = path;
        // 从资源文件加载脚本
        int idx = GameAssets.resources.findEntry(path);

        // A newline is appended after trimming so the last line is terminated and picked up by the
        // loop.
        String fileContent = new StringBuffer().append(TextUtil.decodeUtf8(PackedResources.data,
                PackedResources.dataOffsets[idx], PackedResources.entryLengths[idx]).trim()).append('\n').toString();

        int lastNewline = 0;
        scriptLine = 0;
        scriptLines.removeAllElements();

        for (int i = 0; i < fileContent.length(); i++) {
            if (fileContent.charAt(i) == '\n') {
                // Each slice starts at the previous newline itself, which trim removes.
                String line = fileContent.substring(lastNewline, i).trim();
                lastNewline = i;
                // 跳过空行和注释行
                if (line.trim().length() > 0 && !line.trim().startsWith("//")) {
                    scriptLines.addElement(line);
                }
            }
        }
        scriptMode = 3;    // 等待运行
        return true;
    }

    // ========== 指令执行 ==========
    // 获取指令索引
    public final int commandIndex(String commandName) {
        // Matches case-insensitively against commandNames; the position found is the case number
        // in runCommand. Empty slots only keep later positions aligned, and names with no case do
        // nothing.
        for (int i = 0; i < commandNames.length; i++) {
            if (commandNames[i].toUpperCase().compareTo(commandName.toUpperCase()) == 0) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Runs one script line and always returns true. An unknown name is logged and skipped.
     */
    public final boolean runCommand(String command) {
        String commandName = commandName(command);
        System.out.println(command);
        switch (commandIndex(commandName)) {
            case -1:
                System.out.println("Script Command Error!");
                break;
            case 0:
                // mt walks the hero to a tile, right first and then down.
                walkTo(getIntArg(command, 1), getIntArg(command, 2));
                break;
            case 1:
                // say takes the speaker, the text and the side, and pauses the script.
                showSpeech(getArg(command, 1), getArg(command, 2), getIntArg(command, 3));
                break;
            case 2:
                unloadResources();
                break;
            case 3: // 加载地图
                loadMap(getArg(command, 1), getArg(command, 2));
                break;
            case 4: { // 显示消息
                String msgText = getArg(command, 1);
                int displayDuration = getIntArg(command, 2);
                // A missing or non-positive duration defaults to 1000.
                if (displayDuration <= 0) {
                    displayDuration = 1000;
                }
                showMessage(msgText, displayDuration);
                break;
            }
            case 5:
                addGold(getIntArg(command, 1), true);
                break;
            case 6: { // 调用外部脚本
                String scriptPath = getArg(command, 1);
                scriptMode = 5;
                loadScript(scriptPath);
                scriptLine = -1;    // 从头开始执行新脚本
                break;
            }
            case 7: { // 添加变量
                String varName = getArg(command, 1);
                int initValue = getIntArg(command, 2);
                // Adding an existing name is only logged, so the first value stays.
                if (findVariable(varName) == -1) {
                    Holder holder = new Holder();    // 创建变量
                    holder.text = varName;
                    holder.value = initValue;
                    variables.addElement(holder);    // 添加到变量列表
                } else {
                    System.out.println("RPG Engine(Add):已经有此变量 - " + varName);
                }
                break;
            }
            case 8: { // 设置变量
                String varName = getArg(command, 1);
                int newValue = getIntArg(command, 2);
                if (findVariable(varName) == -1) {
                    System.out.println("RPG Engine(Set):Not Found - " + varName);
                } else {
                    ((Holder) variables.elementAt(findVariable(varName))).value = newValue;
                }
                break;
            }
            case 9: { // 条件判断跳转
                String conditionExpr = getArg(command, 1);
                String labelName = getArg(command, 2);
                // if jumps when the condition holds and otherwise falls through to the next line.
                if (evalCondition(conditionExpr)) {
                    jumpToLabel(labelName);    // 条件为真时跳转
                }
                break;
            }
            case 10: // Goto
                jumpToLabel(getArg(command, 1));
                break;
            case 11: { // 返回上一级
                // return ends the script: after the increment, scriptLine equals the line count.
                scriptMode = 5;
                scriptLine = scriptLines.size() - 1;    // stepScript 之后加一
                break;
            }
            case 12: { // 添加NPC
                // An actor file is built as a slash, the name and ".r". Direction letters go
                // through directionCode.
                String npcFile = new StringBuffer().append("/").append(getArg(command, 1)).append(".r").toString();
                int direction = directionCode(getArg(command, 2).toLowerCase());
                int startX = getIntArg(command, 3);
                int startY = getIntArg(command, 4);
                int randomRangeX = getIntArg(command, 5);
                int randomRangeY = getIntArg(command, 6);
                // Random placement adds nextInt() % range, which can be negative, so the actor
                // lands within range - 1 tiles either side of the start.
                if (randomRangeX > 0 && randomRangeY > 0) {
                    // 随机位置添加
                    addNpc(npcFile, direction,
                            startX + (iApp.random.nextInt() % randomRangeX),
                            startY + (iApp.random.nextInt() % randomRangeY));
                } else {
                    addNpc(npcFile, direction, startX, startY);
                }
                break;
            }
            case 13: // 镜头移动
                startCameraPan(getIntArg(command, 1), getIntArg(command, 2), getIntArg(command, 3));
                break;
            case 14: {// 设置主角方向
                String dir = getArg(command, 1).toLowerCase();
                hero.setDirection(directionCode(dir));
                break;
            }
            case 15: // 设置格子
                // Arguments are layer, column, row and value, in that order.
                setCell(getIntArg(command, 1), getIntArg(command, 2), getIntArg(command, 3), getIntArg(command, 4));
                break;
            case 16: // 删除NPC
                removeNpc(getIntArg(command, 1));
                break;
            case 17: {// 指定NPC方向
                int npcIdx = getIntArg(command, 1);
                String dir = getArg(command, 2).toLowerCase();
                getNpc(npcIdx).direction = directionCode(dir);
                break;
            }
            case 20: { // 控制NPC是否可见
                int npcIdx = getIntArg(command, 1);
                boolean visible = getBoolArg(command, 2);
                // sna takes true (in any case) to show the actor; any other text hides it.
                getNpc(npcIdx).visible = visible;
                break;
            }
            case 23:// 开始战斗
                startFight(getArg(command, 1));
                break;
            case 24: // 删除当前NPC
                removeCurrentNpc();
                break;
            case 33: // 打开交易
                openTrade(getIntArg(command, 1));
                break;
            case 34: // 设置窗口标题
                setTitle(getArg(command, 1));
                break;
            case 35: // 结束加载（进入地图状态）
                finishScript();
                break;
            case 36: // 刀剑升级
                upgradeWeapon(getIntArg(command, 1));
                break;
            case 37: {// 设置NPC被打败后的脚本
                int npcIdx = getIntArg(command, 1);
                String scriptFile = getArg(command, 2);
                getNpc(npcIdx).defeatScript = scriptFile;
                break;
            }
            case 38: {// 设置NPC交互脚本
                int npcIdx = getIntArg(command, 1);
                String pathFile = getArg(command, 2);
                getNpc(npcIdx).scriptFile = pathFile;
                break;
            }
            default:
                break;
        }
        return true;
    }

    /**
     * Maps l, r, d and u to the facing codes 2, 4, 1 and 3; anything else faces down.
     */
    public int directionCode(String dir) {
        int code = 1;// 下
        if (dir.compareTo("l") == 0) {
            code = 2;// 左
        } else if (dir.compareTo("r") == 0) {
            code = 4;// 右
        } else if (dir.compareTo("d") == 0) {
            code = 1;// 下
        } else if (dir.compareTo("u") == 0) {
            code = 3;// 上
        }
        return code;
    }

    // ========== 条件评估 ==========
    public final boolean evalCondition(String expr) {
        // Splits an expression at the first operator found, trying <, =, > and ! in that order;
        // "gold>5" compares variable gold with 5. Since = is tried before !, "a!=3" splits into
        // variable "a!" and "=3", so the not-equal form is written "a!3". The name is not trimmed.
        String varName = "";
        int valueIdx = 0;
        String[] operators = new String[]{"<", "=", ">", "!"};    // 运算符

        int opIndex = 0;
        int opPos = 0;
        for (int i = 0; i < operators.length; i++) {
            opPos = expr.indexOf(operators[i]);
            if (opPos >= 0) {
                opIndex = i;
                break;
            }
        }
        if (opPos < 0) {
            System.out.println("RPG Engine(If):if error!");
            return false;
        }
        int varValue = getVariable(expr.substring(0, opPos));    // 变量值
        int constValue = TextUtil.parseIntOrZero(expr.substring(opPos + 1, expr.length()));

        switch (opIndex) {
            case 0: // <
                return varValue < constValue;
            case 1: // =
                return varValue == constValue;
            case 2: // >
                return varValue > constValue;
            case 3: // !
                return varValue != constValue;
            default:
                return true;
        }
    }

    /**
     * Finds the line equal to the label plus a colon, case-insensitively, and sets scriptLine to
     * it so the next line runs. A missing label leaves scriptLine unchanged.
     */
    public final void jumpToLabel(String label) {    // 跳转到标签行
        for (int i = 0; i < scriptLines.size(); i++) {
            String line = ((String) scriptLines.elementAt(i)).toLowerCase();
            label = label.toLowerCase();
            if (line.compareTo(label + ":") == 0) {
                scriptLine = i;
                break;
            }
        }
    }

    /**
     * Returns the position of a variable by case-insensitive name, or -1.
     */
    public final int findVariable(String varName) {
        for (int i = 0; i < variables.size(); i++) {
            if (((Holder) variables.elementAt(i)).text.toLowerCase().compareTo(varName.toLowerCase()) == 0) {
                return i;
            }
        }
        return -1;
    }

    /**
     * A missing variable reads as 0.
     */
    public final int getVariable(String varName) {
        for (int i = 0; i < variables.size(); i++) {
            Holder holder = (Holder) variables.elementAt(i);
            if (holder.text.toLowerCase().compareTo(varName.toLowerCase()) == 0) {
                return holder.value;
            }
        }
        return 0;
    }

    /**
     * Returns the trimmed text before the first parenthesis.
     */
    public final String commandName(String command) {
        return TextUtil.getField(command, 1, "(").trim();
    }

    /**
     * Drops "name(" and the last character, then adds a comma so the last argument is also
     * terminated. "say(Bob,Hi,1)" gives "Bob,Hi,1," and field 2 is "Hi". Commas cannot appear
     * inside an argument, and failures return null.
     */
    public final String getArg(String command, int index) {
        String commandWord = TextUtil.getField(command, 1, "(");
        try {
            return TextUtil.getField(command.substring(
                            commandWord.length() + 1, command.length() - 1) + ",",
                    index, ",");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Only the word true, in any case, gives true; a missing argument gives false.
     */
    public final boolean getBoolArg(String command, int index) {
        if (getArg(command, index) != null) {
            try {
                if (getArg(command, index).toLowerCase().compareTo("true") != 0) {
                    return false;
                }
                return true;
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }

    /**
     * A missing or unparsable argument gives 0.
     */
    public final int getIntArg(String command, int index) {
        if (getArg(command, index) != null) {
            try {
                return TextUtil.parseIntOrZero(getArg(command, index));
            } catch (Exception e) {
                return 0;
            }
        }
        return 0;
    }

    /**
     * Runs one line per call while mode is 3, then moves to the next. Past the end it sets mode 5,
     * so later queued lines still run once mode 3 is set again.
     */
    public final void stepScript() {
        if (scriptMode == 3) {    // 等待运行
            if (scriptLine < scriptLines.size()) {
                runCommand((String) scriptLines.elementAt(scriptLine));
                scriptLine++;
            } else {
                scriptMode = 5;
            }
        }
    }

    public void setScriptMode(int mode) {
        // 3 lets the script run, 4 pauses it for a screen, and 5 marks it finished.
        scriptMode = mode;
    }
}

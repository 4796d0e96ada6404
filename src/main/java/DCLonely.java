/*
 * A static state machine runs the game's screens. handleKeyEvent routes input by currentState,
 * tick advances the current state once per frame, and paint draws it. setNextState only records a
 * target. switchState applies it at the start of the next tick, running that state's entry work
 * first, and while a change is pending both keys and painting are ignored. Loading and saving are
 * spread over many ticks through the loadStep and phase counters. Each step waits for screenReady,
 * which paint sets after drawing a progress frame. Progress is stored in two device records: "set"
 * for settings and language, and "data" for saveData, counters, the finds table and the player
 * profile.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DCLonely extends Achievements {
    /**
     * State requested for the next tick, or -1 when no change is pending. switchState copies it
     * into currentState and resets it to -1, so a second setNextState in the same tick overwrites
     * the first.
     */
    private static int nextState;
    private static int currentState;
    /**
     * Two full-screen menus. Index 0 is the language list and index 1 is the menu built by
     * buildSoundMenu. The array is allocated during startup step 7 of state 5.
     */
    private static Menu[] layers;
    /**
     * Layer index waiting for activatePendingLayer to make it active. -1 means nothing is waiting.
     */
    private static int pendingLayer;
    private static int activeLayer;
    /**
     * Set once settleScore has applied a round's points, so a non-forced second call does nothing
     * until a tick clears it again.
     */
    private static boolean updateDone;
    private static Image backgroundImage;
    public static Image splashImage;
    private static int splashTimer;
    public static int hotkeyCode;
    private static Board board;
    public static GameMenu stage;
    /**
     * Step counter shared by several states; its meaning depends on currentState. Loading state 4
     * uses 10 to 12 and then 20 plus a resource index. Save states 6 to 8 use 40 and then 100.
     * State 10 counts board load steps, and restartStage uses 50 and then 100 to 107.
     */
    private static int phase;
    private static Image smallFontImage;
    private static Image largeFontImage;
    private static boolean settingsLoaded;
    public static Sprite topBar;
    public static Sprite meterLeft;
    public static Sprite meterFill;
    public static Sprite meterRight;
    public static Sprite scoreBar;
    public static Sprite scoreBarEnd;
    /**
     * Stage screen to show once loading finishes. 0 means none, and the last resource step of
     * state 4 consumes it.
     */
    private static int stageTarget;
    private static Menu messageMenu;
    private static Menu confirmMenu;
    private static Menu endMenu;
    private static Menu hudMenu;
    private static Menu infoMenu;
    private static Menu storeMenu;
    public static LevelData saveData;
    public static LevelHost playerProfile;
    private static boolean resumeRequested;
    private static boolean languageChosen;
    public static int selectedLanguage;
    public static boolean gameEnded;
    public static boolean screenReady;
    private static Sprite loadingBar;
    private static String loadingText;
    /**
     * Points gathered through board.collect(true). State 16 counts them down one per tick, and a
     * fire key in the panel states applies the remainder at once.
     */
    private static int pendingPoints;
    /**
     * Points gathered through board.collect(false). settleScore adds them before the HUD snapshot
     * is taken.
     */
    private static int bonusPoints;
    /**
     * Vertical position of the top score bar. paintScoreBar moves it one pixel per paint between
     * roughly minus the meter height and 0.
     */
    private static int scrollOffset;
    /**
     * Top edge of the centred HUD panel and the y of its first text line. Both are computed in
     * buildStageMenus.
     */
    private static int hudTop;
    private static int hudTextY;
    private static boolean returningToTitle;
    private static String[][] languages;
    /**
     * Last language index whose soft-key label was applied. The key handler sets highlightChanged
     * when the menu selection moves away from it, and handleLayerInput then updates the label on
     * the next tick.
     */
    private static int highlightedLanguage;
    private static boolean highlightChanged;
    /**
     * Five find sprites, indexed by element 1 of a finds entry.
     */
    public static Sprite[] findImages;
    private static int sessionCounter;
    private static boolean awaitingRetry;
    public static boolean replayRequested;
    /**
     * Running score. Each time settleScore sees it above 50000, it subtracts 50000 and awards find
     * 20200.
     */
    private static int totalScore;
    /**
     * Index of the next startup step in state 5. The progress bar shows loadStep * 10 percent.
     */
    private static int loadStep;
    private static boolean rewardPending;
    private static boolean unlockPending;
    private static boolean levelUpPending;
    private static boolean bonusAwarded;
    public static boolean tutorialMode;
    public static boolean tutorialActive;
    private static Popup popup;
    public static Hashtable finds;
    private static boolean reloadOnEnter;
    /**
     * Milliseconds gathered across short ticks until at least 30 have passed in throttled states.
     */
    private static int frameAccumulator;
    public static int frameDelta;
    /**
     * Milliseconds before another mode 3 key event is accepted. It is set to 300 per accepted
     * event and reduced by each tick's delta.
     */
    public static int inputCooldown;
    /**
     * These four hold HUD meter values captured by settleScore. sessionBase and remainingLimit
     * shrink while pendingPoints is counted down.
     */
    private static int remainingLimit;
    private static int targetPoints;
    private static int sessionBase;
    private static int goalPoints;
    private static boolean hasPendingItems;
    private static int pendingFindNameId;
    /**
     * Find id whose reward panel is still to be shown, or -1 for none. pendingFindNameId holds the
     * string id of its name.
     */
    private static int pendingFind = -1;
    private static int menuHeight;
    private static String[] upgradeLines;
    private static String[] infoLines;
    private static int infoTop;
    public static int cursorIndex = -1;
    private static boolean skipNextExit;
    public static boolean waitingForInput;
    private static boolean refreshPending;
    /**
     * Where to continue once popup state 56 ends. pendingNextState is the next state,
     * pendingSubState is the layer to activate for state 0, and pendingStageId is the stage screen
     * for state 3.
     */
    private static int pendingNextState = -1;
    private static int pendingSubState = -1;
    private static int pendingStageId = 106;
    private static boolean forceRestart;
    /**
     * Only index 1 is read, by loadGameImages, for the splash image.
     */
    public static final int[] imageIds = {-1, 65556, -1, -1, -1, -1, -1, -1, -1, -1, -1};
    public static int meterLength;
    private static String titleText;
    public static boolean redrawRequested;
    public static boolean paused;

    @Override
    public final Menu createMenu() {
        return new Menu();
    }

    @Override
    public final void handleKeyEvent(int code, int mode) {
        int gameAction;
        boolean fired;
        boolean held;
        // Dropping input here keeps a key from acting on a screen whose entry work in switchState
        // has not run yet.
        if (nextState != -1) {
            return;
        }
        if (currentState != 5 && currentState != 10 && currentState != 4 && currentState != 58 && currentState != 6 && currentState != 7 && currentState != 8) {
            gameAction = Device.getGameAction(code);
            fired = mode == 0 && gameAction == Canvas.KEY_NUM5;
            if (mode == 3) {
                if (inputCooldown > 0) {
                    return;
                }
                inputCooldown = 300;
            }
            held = false;
            if (mode == 3) {
                // If the key state cannot be read, the whole event is dropped instead of guessing.
                try {
                    int state = Device.getKeyState(code);
                    fired |= state == 0;
                    held = state == 2;
                } catch (Exception ex) {
                    return;
                }
            }
            switch (currentState) {
                case 0:
                case 19:
                    layers[activeLayer].handleInput(code, mode);
                    // Only a flag is set here; the soft-key label itself is changed on the tick
                    // thread in handleLayerInput.
                    if (activeLayer == 0 && highlightedLanguage != layers[activeLayer].selectedIndex) {
                        highlightChanged = true;
                        return;
                    }
                    return;
                case 1:
                case 2:
                    // A key press jumps the timer to 5000 so that tickSplash advances at once
                    // instead of waiting out the delay.
                    if (mode == 0) {
                        splashTimer = 5000;
                    }
                    tickSplash();
                    return;
                case 3:
                    if (stage != null) {
                        stage.onKey(mode, code);
                        return;
                    }
                    return;
                case 9:
                    if (board != null) {
                        board.onKey(mode, code);
                        return;
                    }
                    return;
                case 11:
                case 12:
                case 16:
                case 20:
                case 21:
                case 22:
                case 23:
                case 24:
                case 25:
                case 26:
                case 27:
                case 28:
                case 29:
                case 30:
                case 31:
                case 32:
                case 33:
                case 34:
                case 35:
                case 36:
                case 37:
                case 38:
                case 39:
                case 42:
                case 43:
                case 44:
                    // Fire on these panels resolves, in order, a point countdown still running,
                    // then a pending find reward, then the end of round. For example, with
                    // pendingPoints 40 and sessionBase 100, sessionBase drops to 60 and the
                    // countdown ends as if state 16 had finished it.
                    if (fired) {
                        if (pendingPoints != 0) {
                            sessionBase -= pendingPoints;
                            remainingLimit -= pendingPoints;
                            pendingPoints = 0;
                            Device.flush();
                            Device.setState(1, 0);
                            return;
                        } else if (pendingFind != -1) {
                            // Element 1 of the finds entry is the image index passed to the panel.
                            showRewardPanel(pendingFindNameId, ((Integer) ((Vector) finds.get(new Integer(pendingFind))).elementAt(1)).intValue());
                            pendingFind = -1;
                            return;
                        } else {
                            processEndOfRound();
                            return;
                        }
                    }
                    return;
                case 13:
                    // waitingForInput is cleared on the message panel and set on the end panels 14
                    // and 15. processEndOfRound reads it to choose between the end panel and
                    // reloading the board.
                    waitingForInput = false;
                    if (fired) {
                        board.clearBoard();
                        if (!saveData.isActive()) {
                            stageTarget = 16;
                        } else {
                            // The stage screen to return to is 11 plus the group of the previous
                            // index when saveData is active, otherwise 16. Loading state 4 applies
                            // it at its last resource step.
                            stageTarget = 11 + saveData.getGroup(saveData.getPrevIndex());
                        }
                        reloadOnEnter = true;
                        // An outstanding reward sends the player through confirm state 57 first.
                        // Its fire handler then continues to loading because reloadOnEnter is set.
                        if (!rewardPending) {
                            setNextState(4);
                            return;
                        } else {
                            setNextState(57);
                            return;
                        }
                    } else if (held) {
                        // Held continues straight to board loading when the profile is top level
                        // or an index is ready. Otherwise it opens end panel 15 unless that panel
                        // was already seen.
                        if (playerProfile.isTopLevel() || saveData.getReadyIndex() != -1) {
                            if (!rewardPending) {
                                setNextState(10);
                                return;
                            }
                            reloadOnEnter = false;
                            setNextState(57);
                            return;
                        } else if (!waitingForInput) {
                            setNextState(15);
                            return;
                        } else {
                            return;
                        }
                    } else {
                        messageMenu.handleInput(code, mode);
                        return;
                    }
                case 14:
                case 15:
                    waitingForInput = true;
                    if (fired) {
                        setNextState(10);
                        return;
                    }
                    endMenu.handleInput(code, mode);
                    return;
                case 17:
                    if (fired) {
                        if (awaitingRetry) {
                            awaitingRetry = false;
                            forceRestart = true;
                            setNextState(3);
                            return;
                        } else {
                            processEndOfRound();
                            return;
                        }
                    }
                    infoMenu.handleInput(code, mode);
                    return;
                case 18:
                    if (fired) {
                        // unlockPending makes the last resource step of loading state 4 set
                        // playerProfile.unlockFlag.
                        unlockPending = true;
                        reloadOnEnter = true;
                        setNextState(4);
                        board.clearBoard();
                        return;
                    } else if (held) {
                        setNextState(10);
                        return;
                    } else {
                        storeMenu.handleInput(code, mode);
                        return;
                    }
                case 56:
                    popup.handleKey(code, mode);
                    return;
                case 57:
                    if (fired) {
                        rewardPending = false;
                        // The confirm panel's destination depends on who opened it. Paths that set
                        // reloadOnEnter go to full loading, and the others go to board loading.
                        if (reloadOnEnter) {
                            setNextState(4);
                            return;
                        }
                        setNextState(10);
                        return;
                    }
                    confirmMenu.handleInput(code, mode);
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Builds a new infoMenu on each call, titled with string 439, holding the find's sprite and
     * string 440 formatted with the find name. It then switches to state 17, whose fire handler
     * continues with a retry or the end of round.
     */
    private static void showRewardPanel(int nameId, int imageIndex) {
        infoMenu = new Menu();
        infoMenu.setLayout(1, 2, 3);
        infoMenu.setTitle(Device.getString(439), null, 1);
        String template = Device.getString(440);
        String body = Device.formatString(template, new String[]{Device.getString(nameId)});
        infoMenu.setItem(0, 1, null, findImages[imageIndex], 0);
        infoMenu.setItem(1, 1, body, (Image[]) null, 0);
        infoMenu.setPosition(GameMenu.contentWidth, GameMenu.contentHeight);
        infoMenu.setFont(GameMenu.smallFont);
        infoMenu.setStyle(1, 0);
        setNextState(17);
    }

    @Override
    public final void onCommand(int cmd) {
        if (cmd == 2) {
            setNextState(5);
        } else if (cmd == 0) {
            popup.tryOpen(6);
            // Clearing screenReady makes the next progress paint redraw its full background, and
            // loading steps wait until then.
            screenReady = false;
            if (currentState == 9) {
                board.setPaused(true);
            }
            if (currentState == 3 || currentState == 12) {
                stage.showInterruptPanel();
            }
        } else if (cmd == 1) {
            popup.tryOpen(7);
            Menu.hideAll();
        } else if (cmd == 5) {
            setNextState(56);
        }
    }

    /**
     * Runs only in state 3. It maps the stage's update result to the next state and returns true;
     * other states return false. After that mapping, a spawnY of 30 or more, or a replay request,
     * issues its own setNextState(8). That call overwrites whatever target the result switch chose
     * in the same tick.
     */
    public static boolean updateStage(int delta) {
        int result;
        switch (currentState) {
            case 3:
                result = stage.update(delta);
                switch (result) {
                    case 1:
                    case 16:
                        // A new board is created and pendingPoints cleared. If popup 3 opens,
                        // state 56 is entered first, and tick continues to state 9 (game ended) or
                        // 10 once the popup finishes.
                        board = Board.create();
                        pendingPoints = 0;
                        if (popup.tryOpen(3)) {
                            setNextState(56);
                            if (gameEnded) {
                                Device.stopMusic();
                                pendingNextState = 9;
                                pendingStageId = 106;
                            } else {
                                pendingNextState = 10;
                                pendingStageId = 106;
                            }
                        } else if (gameEnded) {
                            Device.stopMusic();
                            setNextState(9);
                        } else {
                            setNextState(10);
                        }
                        break;
                    case 2:
                    case 3:
                    case 4:
                    case 22:
                        // resumeRequested makes phase 11 of loading erase the "data", "GAME_SAVE"
                        // and "GAME_SETS" records and rebuild the board and profile.
                        resumeRequested = true;
                        stage.reset();
                        totalScore = 0;
                        setNextState(4);
                        break;
                    case 5:
                    case 6:
                    case 8:
                        // Saves game data and stays on the stage.
                        saveGameData();
                        break;
                    case 7:
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                    case 17:
                    case 20:
                        setNextState(6);
                        break;
                    case 15:
                    case 18:
                    case 23:
                        // States 20 to 43 stop music on entry in switchState.
                        setNextState(26);
                        break;
                    case 19:
                        // returningToTitle makes state 4 run restartStage each tick instead of the
                        // normal loading phases.
                        returningToTitle = true;
                        gameEnded = false;
                        if (board != null) {
                            loadGameImages();
                            board.pause();
                        }
                        loadingText = Device.getString(249);
                        forceRestart = true;
                        setNextState(4);
                        break;
                    case 21:
                        setNextState(7);
                        break;
                    case 26:
                    case 27:
                    case 30:
                    case 31:
                        Device.stopMusic();
                        popup.tryOpen(4);
                        // After popup 4 closes, tick case 56 enters state 3 with stage screen 74.
                        pendingNextState = 3;
                        pendingStageId = 74;
                        setNextState(56);
                        break;
                    default:
                        break;
                }
                // When spawnY reaches 30 it is reset, find 20203 is counted, and its reward panel
                // is queued behind save state 8. awaitingRetry then makes that panel's fire key
                // restart the stage.
                if (saveData.spawnY >= 30) {
                    saveData.spawnY = 0;
                    saveData.incrementCount(20203);
                    stage.buildRecords();
                    awaitingRetry = true;
                    pendingFind = 20203;
                    pendingFindNameId = 540;
                    setNextState(8);
                } else if (saveData.spawnY < 30 && replayRequested) {
                    awaitingRetry = true;
                    setNextState(8);
                }
                return true;
            default:
                return false;
        }
    }

    @Override
    public final void tick(int delta) {
        int i;
        // The exit check is skipped in board state 9 and while the board's own state is 4.
        if (currentState != 9 && (board == null || board.state != 4)) {
            Achievements.exitIfRequested();
        }
        boolean handled = true;
        switchState();
        activatePendingLayer();
        frameDelta = delta;
        // Outside board, loading and low stage screens, wait until 30 ms have accumulated
        if (currentState != 9 && currentState != 4 && currentState != 10 && (currentState != 3 || stage.currentScreen >= 1000)) {
            frameAccumulator += delta;
            if (frameAccumulator < 30) {
                return;
            }
            // With 12 ms ticks, the first two return early and the third runs with 36 ms.
            // frameDelta keeps the full accumulated value, while delta is capped at 125 so a long
            // stall cannot push the stage forward by more than that.
            frameDelta = delta = frameAccumulator;
            frameAccumulator = 0;
            if (delta > 125) {
                delta = 125;
            }
        }
        if (inputCooldown > 0) {
            inputCooldown -= delta;
        }
        switch (currentState) {
            case 0:
            case 11:
            case 12:
                handleLayerInput();
                break;
            case 1:
            case 2:
            case 44:
                tickSplash();
                break;
            case 4:
                // switchState clears screenReady on entry, and only paint sets it. Until the first
                // progress frame is drawn, phase is held at 10, so real loading always begins at
                // phase 10.
                if (!screenReady) {
                    phase = 10;
                    return;
                } else if (returningToTitle) {
                    restartStage();
                    return;
                } else {
                    // Phase 10 drops the sound layer, saves first if reloadOnEnter asks for it,
                    // and creates the stage once. It then builds a new profile with Board.random()
                    // % 5 + 2, which is 2 to 6 for a non-negative random, and builds finds if
                    // absent.
                    if (phase == 10) {
                        if (layers[1] != null) {
                            layers[1].dispose();
                            layers[1] = null;
                        }
                        if (reloadOnEnter) {
                            saveGameData();
                            saveSettings();
                            if (board != null) {
                                board.save();
                            }
                            reloadOnEnter = false;
                        }
                        if (refreshPending) {
                            saveSettings();
                            refreshPending = false;
                        }
                        if (stage == null) {
                            stage = new GameMenu();
                        }
                        // The playerProfile created here is the one loadGameData later reads state
                        // into, so this phase must run before phase 11.
                        playerProfile = new LevelHost((Board.random() % 5) + 2);
                        Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
                        Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                        if (finds == null) {
                            buildFinds();
                        }
                        phase++;
                    } else if (phase == 11) {
                        // Phase 11 starts from a fresh LevelData. It wipes stored records when a
                        // restart was requested, then reads settings and saved data and links the
                        // profile as host.
                        saveData = new LevelData("", 0, true);
                        if (resumeRequested) {
                            resumeRequested = false;
                            updateDone = false;
                            playerProfile = new LevelHost(5);
                            Device.saveBytes("data", null);
                            board = Board.create();
                            board.cells = null;
                            board.rows = null;
                            board.resetState();
                            Device.saveBytes("GAME_SAVE", null);
                            Device.saveBytes("GAME_SETS", null);
                            LevelData.clearFlags();
                        }
                        loadSettings();
                        loadGameData();
                        saveData.host = playerProfile;
                        phase++;
                    } else if (phase == 12) {
                        // Sprites and find images are loaded only once, guarded by null checks,
                        // while buildStageMenus does nothing once its menus exist.
                        if (topBar == null) {
                            topBar = new Sprite(Sprite.loadFrames(196641), false);
                            meterLeft = new Sprite(Sprite.loadFrames(196637), false);
                            meterFill = new Sprite(Sprite.loadFrames(196635), false);
                            meterRight = new Sprite(Sprite.loadFrames(196633), false);
                            scoreBar = new Sprite(Sprite.loadFrames(196631), false);
                            scoreBarEnd = new Sprite(Sprite.loadFrames(196629), false);
                        }
                        buildStageMenus();
                        if (findImages == null) {
                            findImages = new Sprite[5];
                            findImages[0] = new Sprite(Sprite.loadFrames(196617), true);
                            findImages[1] = new Sprite(Sprite.loadFrames(196615), true);
                            findImages[2] = new Sprite(Sprite.loadFrames(196622), true);
                            findImages[3] = new Sprite(Sprite.loadFrames(196613), true);
                            findImages[4] = new Sprite(Sprite.loadFrames(196611), true);
                        }
                        phase = 20;
                    } else if (phase < 13 || phase >= 20) {
                        // Resource steps run as phase 20 plus an index, and runLoadStep returns
                        // the next index. Just before the last step, exactly one pending item is
                        // applied: level-up, then unlock, then stageTarget. For example, with 5
                        // resources the flags apply at phase 24, and a return of 5 gives phase 25,
                        // which ends loading.
                        if (phase - 20 == GameMenu.getResourceCount() - 1) {
                            if (levelUpPending) {
                                levelUpPending = false;
                                playerProfile.levelUpFlag = true;
                            } else if (unlockPending) {
                                unlockPending = false;
                                playerProfile.unlockFlag = true;
                            } else if (stageTarget != 0) {
                                if (GameMenu.isPanelState(stageTarget)) {
                                    saveData.clearPending();
                                }
                                stage.nextScreen = stageTarget;
                                stageTarget = 0;
                            }
                        }
                        phase = 20 + stage.runLoadStep(phase - 20);
                    } else {
                        phase++;
                    }
                    if (phase - 20 >= GameMenu.getResourceCount()) {
                        if (bonusAwarded) {
                            bonusAwarded = false;
                            playerProfile.setBonusAwarded(true);
                        }
                        // The score bar starts hidden above the screen and slides in, except when
                        // saveData is active, where it starts in place.
                        scrollOffset = -meterFill.getHeight();
                        if (saveData.isActive()) {
                            scrollOffset = 0;
                        }
                        clearEvents();
                        setNextState(3);
                        return;
                    }
                    return;
                }
            case 5:
                if (screenReady) {
                    // One startup step runs per drawn frame. Step 0 sets the tutorial flags, 1
                    // flushes the sprite cache and prepares the loading bar, 2 loads settings and
                    // images, and 3 builds the bitmap fonts. Step 4 registers resources, 5 sets
                    // menu fonts, 6 creates the board, 7 allocates layers and reseeds, 8 builds
                    // the language and sound menus and the popup, and 9 picks the first menu. Any
                    // later value goes to splash state 1.
                    if (loadStep == 0) {
                        tutorialActive = false;
                        tutorialMode = true;
                    } else if (loadStep != 1) {
                        if (loadStep != 2) {
                            if (loadStep != 3) {
                                if (loadStep != 4) {
                                    if (loadStep != 5) {
                                        if (loadStep != 6) {
                                            if (loadStep != 7) {
                                                if (loadStep != 8) {
                                                    if (loadStep != 9) {
                                                        setNextState(1);
                                                    } else if (Device.getLanguages().length <= 1 || languageChosen || settingsLoaded) {
                                                        if (popup.tryOpen(2)) {
                                                            pendingSubState = 1;
                                                            pendingNextState = 0;
                                                            setNextState(56);
                                                        } else {
                                                            setNextState(0);
                                                            setPendingLayer(1);
                                                        }
                                                    } else {
                                                        setNextState(0);
                                                        setPendingLayer(0);
                                                    }
                                                } else {
                                                    if (Device.getLanguages().length > 1) {
                                                        languages = Device.getLanguages();
                                                        layers[0] = new Menu();
                                                        layers[0].setLayout(0, languages.length, 3);
                                                        layers[0].setStyle(0, 0);
                                                        for (i = 0; i < languages.length; i++) {
                                                            layers[0].setItem(i, 0, languages[i][0], (Image[]) null, 100);
                                                        }
                                                        layers[0].resetIndex = 0;
                                                        layers[0].setPosition(Device.getWidth(), Device.getHeight());
                                                    }
                                                    buildSoundMenu();
                                                    popup = Device.createPopup();
                                                }
                                            } else {
                                                if (layers == null) {
                                                    layers = new Menu[2];
                                                }
                                                Board.reseed();
                                            }
                                        } else {
                                            board = Board.create();
                                        }
                                    } else {
                                        Menu.setFonts(GameMenu.largeFont, GameMenu.smallFont);
                                    }
                                } else {
                                    registerResources();
                                }
                            } else {
                                smallFontImage = Device.loadImage(65557);
                                largeFontImage = Device.loadImage(65558);
                                Font consoleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                                try {
                                    GameMenu.smallFont = new BitmapFont(smallFontImage, Device.getText(65547), consoleFont);
                                    GameMenu.largeFont = new BitmapFont(largeFontImage, Device.getText(65548), consoleFont);
                                } catch (IOException e) {
                                }
                            }
                        } else {
                            loadSettings();
                            loadGameImages();
                        }
                    } else {
                        try {
                            Sprite.flushCache();
                        } catch (IOException e2) {
                        }
                        if (loadingBar == null) {
                            loadingBar = new Sprite(Sprite.loadFrames(196670), false);
                        }
                        loadingBar.setFrame(0);
                    }
                    loadStep++;
                    return;
                }
                return;
            case 6:
                // Save states 6 to 8 enter with phase 40, save on the first ready tick and set
                // phase 100. paintProgress therefore draws a full bar before the following tick
                // moves on.
                if (!screenReady) {
                    return;
                } else if (phase < 50) {
                    saveSettings();
                    saveGameData();
                    phase = 100;
                    return;
                } else {
                    setNextState(3);
                    return;
                }
            case 7:
                if (!screenReady) {
                    return;
                } else if (phase < 50) {
                    saveSettings();
                    if (board != null) {
                        board.save();
                    }
                    phase = 100;
                    return;
                } else {
                    forceRestart = true;
                    setNextState(3);
                    return;
                }
            case 8:
                if (!screenReady) {
                    return;
                } else if (phase < 50) {
                    saveSettings();
                    saveGameData();
                    phase = 100;
                    return;
                } else if (!awaitingRetry && pendingPoints > 0) {
                    setNextState(16);
                    return;
                } else if (pendingFind != -1) {
                    showRewardPanel(pendingFindNameId, ((Integer) ((Vector) finds.get(new Integer(pendingFind))).elementAt(1)).intValue());
                    pendingFind = -1;
                    return;
                } else if (replayRequested) {
                    awaitingRetry = false;
                    replayRequested = false;
                    forceRestart = true;
                    setNextState(3);
                    return;
                } else {
                    processEndOfRound();
                    return;
                }
            case 9:
            case 58:
                // Each tick adds board points to the two counters; boardState then picks the
                // transition. 1 finishes the round and returns to the stage, or reloads it if
                // absent. 2 drops the stage and pending points and reloads the board. 3 reloads
                // the board, 4 settles scores, and 5 restarts.
                int boardState = board.advance(frameDelta);
                pendingPoints += board.collect(true);
                bonusPoints += board.collect(false);
                if (boardState == 1) {
                    Device.flush();
                    board.finishRound();
                    board.clearBoard();
                    if (stage != null) {
                        setNextState(3);
                        return;
                    }
                    reloadOnEnter = true;
                    setNextState(4);
                    return;
                } else if (boardState == 2) {
                    if (stage != null) {
                        stage.unloadResources();
                        stage = null;
                    }
                    if (saveData != null) {
                        saveData.resetPending();
                        bonusPoints = 0;
                        pendingPoints = 0;
                    }
                    System.gc();
                    phase = 0;
                    setNextState(10);
                    return;
                } else if (boardState == 4) {
                    phase = 0;
                    // Scores are settled once here, and updateDone is cleared right after so the
                    // next round can settle again.
                    settleScore(false);
                    updateDone = false;
                    // Inactive saveData opens store panel 18 and tutorial mode returns to board
                    // loading. Otherwise points or a find go through save state 8 before the round
                    // ends.
                    if (!saveData.isActive() || tutorialMode) {
                        if (!saveData.isActive()) {
                            setNextState(18);
                            return;
                        }
                        setNextState(10);
                        return;
                    } else if (pendingPoints > 0 || pendingFind > -1) {
                        setNextState(8);
                        return;
                    } else {
                        processEndOfRound();
                        return;
                    }
                } else if (boardState == 3) {
                    setNextState(10);
                    return;
                } else if (boardState == 5) {
                    forceRestart = true;
                    if (stage != null) {
                        setNextState(3);
                        return;
                    }
                    reloadOnEnter = true;
                    setNextState(4);
                    return;
                } else {
                    return;
                }
            case 10:
                if (screenReady) {
                    // Phase 0 saves the board and game data before loading starts. Each later tick
                    // loads one board step until getStepCount is reached, then the game is marked
                    // started and state 9 entered.
                    if (phase == 0) {
                        board.save();
                        saveGameData();
                    }
                    board.load(phase);
                    phase++;
                    if (phase >= board.getStepCount()) {
                        gameEnded = true;
                        clearEvents();
                        setNextState(9);
                        return;
                    }
                    return;
                }
                return;
            case 13:
                messageMenu.advanceTime(frameDelta);
                return;
            case 14:
            case 15:
                endMenu.advanceTime(frameDelta);
                return;
            case 16:
                hudMenu.advanceTime(frameDelta);
                // One point per tick moves from pendingPoints into the HUD meters; sessionBase and
                // remainingLimit stop at 0. Reaching zero flushes and calls Device.setState(1, 0),
                // and the key handler does the same when it skips ahead.
                if (pendingPoints > 0) {
                    if (sessionBase > 0) {
                        sessionBase--;
                    }
                    if (remainingLimit > 0) {
                        remainingLimit--;
                    }
                    pendingPoints--;
                    if (pendingPoints == 0) {
                        Device.flush();
                        Device.setState(1, 0);
                        return;
                    }
                    return;
                }
                return;
            case 17:
                infoMenu.advanceTime(frameDelta);
                return;
            case 18:
                storeMenu.advanceTime(frameDelta);
                return;
            case 19:
            case 59:
                return;
            case 56:
                // A non-zero popup result ends state 56. State 0 also activates the saved layer,
                // and state 3 also gets its screen id and a random sound.
                if (popup.update(frameDelta) != 0) {
                    setNextState(pendingNextState);
                    if (pendingNextState == 0) {
                        setPendingLayer(pendingSubState);
                        return;
                    } else if (pendingNextState == 3) {
                        stage.nextScreen = pendingStageId;
                        GameMenu.playRandomSound();
                        return;
                    } else {
                        return;
                    }
                }
                return;
            case 57:
                confirmMenu.advanceTime(frameDelta);
                return;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            updateStage(delta);
        }
    }

    /**
     * Applies a round's points to saveData, the profile and totalScore once, unless forced. Bonus
     * points are added first. The HUD snapshot is then taken before pendingPoints are added, so
     * state 16 can animate the meters from the pre-round values. pendingPoints itself is not
     * cleared here. Nothing is applied for inactive saveData or tutorial mode, but updateDone is
     * still set.
     */
    public static final void settleScore(boolean force) {
        int blockerCode;
        if (force || !updateDone) {
            if (saveData.isActive() && !tutorialMode) {
                saveData.advanceBy(bonusPoints);
                playerProfile.addScore(bonusPoints);
                totalScore += bonusPoints;
                bonusPoints = 0;
                hasPendingItems = saveData.getReadyIndex() != -1;
                goalPoints = saveData.getWaitTime();
                sessionBase = saveData.nextDelay;
                targetPoints = playerProfile.getGoal();
                remainingLimit = playerProfile.getPointsNeeded();
                playerProfile.addScore(pendingPoints);
                saveData.advanceBy(pendingPoints);
                totalScore += pendingPoints;
                // An end code from the board awards find 20202 for code 0 or 20201 for any other
                // code. Otherwise, a totalScore of 50750, for example, becomes 750 and awards find
                // 20200. At most one find is awarded per call.
                if ((blockerCode = board.getEndCode()) != -1) {
                    pendingFind = 20201;
                    pendingFindNameId = 7;
                    if (blockerCode == 0) {
                        pendingFind = 20202;
                        pendingFindNameId = 6;
                    }
                    saveData.incrementCount(pendingFind);
                } else if (totalScore > 50000) {
                    totalScore -= 50000;
                    saveData.incrementCount(20200);
                    pendingFind = 20200;
                    pendingFindNameId = 8;
                }
            }
            updateDone = true;
        }
    }

    /**
     * Replaces finds with five fixed entries. Each entry's name uses the same string id that
     * settleScore and updateStage store in pendingFindNameId, and element 1 indexes findImages.
     */
    private static void buildFinds() {
        finds = new Hashtable<>();
        Vector<Object> fishEntry = new Vector<>();
        fishEntry.addElement(Device.getString(6));
        fishEntry.addElement(new Integer(2));
        finds.put(new Integer(20202), fishEntry);
        Vector<Object> ballEntry = new Vector<>();
        ballEntry.addElement(Device.getString(7));
        ballEntry.addElement(new Integer(1));
        finds.put(new Integer(20201), ballEntry);
        Vector<Object> trashEntry = new Vector<>();
        trashEntry.addElement(Device.getString(8));
        trashEntry.addElement(new Integer(0));
        finds.put(new Integer(20200), trashEntry);
        Vector<Object> scoopEntry = new Vector<>();
        scoopEntry.addElement(Device.getString(540));
        scoopEntry.addElement(new Integer(3));
        finds.put(new Integer(20203), scoopEntry);
        Vector<Object> shellEntry = new Vector<>();
        shellEntry.addElement(Device.getString(539));
        shellEntry.addElement(new Integer(4));
        finds.put(new Integer(20204), shellEntry);
    }

    /**
     * Called each tick of state 4 while returningToTitle. Below phase 100 it rebuilds everything
     * in one tick. Menus are nulled first so buildStageMenus, which only builds while confirmMenu
     * is null, makes new ones. Phases 100 to 106 then idle one tick each before state 3 is entered
     * at 107.
     */
    private static void restartStage() {
        if (phase < 100) {
            saveSettings();
            phase = 50;
            registerResources();
            buildFinds();
            stage.buildScreen(-1);
            stage.initTabs();
            confirmMenu = null;
            messageMenu = null;
            endMenu = null;
            hudMenu = null;
            storeMenu = null;
            buildStageMenus();
            phase = 100;
        } else if (phase >= 100 && phase < 107) {
            phase++;
        } else {
            returningToTitle = false;
            setNextState(3);
        }
    }

    /**
     * Builds the stage's panels only while confirmMenu is null, so they are created together once.
     * An exception stops the build at that point and is swallowed, leaving later menus unchanged.
     */
    private static void buildStageMenus() {
        Sprite portrait;
        try {
            if (confirmMenu == null) {
                confirmMenu = GameMenu.createPanel(363, 538, null, 1, 0);
                messageMenu = new Menu();
                messageMenu.setLayout(2, 2, 3);
                messageMenu.setTitle(Device.getString(363), null, 1);
                portrait = new Sprite(Sprite.loadFrames(196627), true);
                messageMenu.setItem(0, 1, null, portrait, 0);
                messageMenu.setStyle(2, 0);
                messageMenu.setStyle(7, 1);
                GameMenu.createPanel(372, 371, null, 2, 7);
                endMenu = GameMenu.createPanel(372, 370, null, 1, 0);
                hudMenu = GameMenu.createPanel(438, -1, null, 14, 0);
                menuHeight = GameMenu.contentHeight;
                // The HUD height adds the header row, the score line (measured with "1000" as
                // sample text), both wrapped texts, two meter heights and 40 pixels. For example,
                // 20 + 12 + 24 + 24 + 20 + 40 = 140 replaces a content height of 120; a content
                // height of 200 is kept instead.
                int extraWidth = hudMenu.rowHeight + measureLines(Device.formatString(Device.getString(465), new String[]{"1000"}));
                int extraHeight = extraWidth + measureLines(Device.getString(466));
                extraHeight += measureLines(Device.getString(467));
                upgradeLines = Menu.wrapText(Device.getString(466), GameMenu.smallFont, GameMenu.contentWidth - 40);
                infoLines = Menu.wrapText(Device.getString(467), GameMenu.smallFont, GameMenu.contentWidth - 40);
                int requiredExtra = extraHeight + (meterLeft.getHeight() << 1);
                requiredExtra += 40;
                if (requiredExtra > menuHeight) {
                    menuHeight = requiredExtra;
                }
                int contentSpan = requiredExtra - hudMenu.rowHeight;
                int panelSpan = menuHeight - hudMenu.rowHeight;
                hudTop = (Device.getHeight() - menuHeight) >> 1;
                infoTop = (Device.getHeight() - GameMenu.contentHeight) >> 1;
                // Center the text block in the space below the panel header
                hudTextY = hudTop + hudMenu.rowHeight + ((panelSpan - contentSpan) >> 1);
                meterLength = meterFill.getWidth();
                storeMenu = new Menu();
                storeMenu.setLayout(1, 2, 3);
                storeMenu.setTitle(Device.getString(441), null, 1);
                portrait = new Sprite(Sprite.loadFrames(196622), true);
                storeMenu.setItem(0, 1, null, portrait, 0);
                storeMenu.setItem(1, 1, Device.getString(442), (Image[]) null, 0);
                storeMenu.setPosition(GameMenu.contentWidth, GameMenu.contentHeight);
                storeMenu.setFont(GameMenu.smallFont);
                storeMenu.setStyle(7, 1);
                storeMenu.setStyle(2, 0);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Returns the pixel height of text wrapped at contentWidth - 40, the same width used for
     * upgradeLines and infoLines.
     */
    private static int measureLines(String text) {
        String[] wrapped = Menu.wrapText(text, GameMenu.smallFont, GameMenu.contentWidth - 40);
        return wrapped.length * GameMenu.smallFont.getLineHeight();
    }

    /**
     * Only records the request; switchState applies it on the next tick, and the last call in a
     * tick wins.
     */
    public static final void setNextState(int state) {
        nextState = state;
    }

    private static final void setPendingLayer(int layer) {
        pendingLayer = layer;
    }

    /**
     * A waiting layer is activated only in state 0 or while cursorIndex is set; otherwise it stays
     * pending for a later tick.
     */
    private static final void activatePendingLayer() {
        if (pendingLayer == -1) {
            return;
        }
        if (currentState == 0 || cursorIndex != -1) {
            activeLayer = pendingLayer;
            layers[activeLayer].activate();
            pendingLayer = -1;
        }
    }

    /**
     * Runs entry work for the requested state, then commits it. Entering state 10 with a complete
     * board after the game has started jumps straight to state 9. In that case, state 9's start or
     * resume work in this switch is not run.
     */
    private static final void switchState() {
        if (nextState >= 20 && nextState <= 43) {
            Device.stopMusic();
        }
        switch (nextState) {
            case -1:
                return;
            case 1:
            case 2:
            case 19:
                if (nextState == 2 || nextState == 19) {
                    Device.playSound(65597, 1);
                }
                splashTimer = 0;
                Achievements.getInstance().clearEvents();
                Device.flush();
                break;
            case 3:
                stage.refreshScreen();
                // The random sound is skipped when coming back from info panel 17 or when a
                // restart is forced; the force flag is consumed here.
                if (currentState != 17 && !forceRestart) {
                    GameMenu.playRandomSound();
                }
                if (forceRestart) {
                    forceRestart = false;
                    break;
                }
                break;
            case 4:
                Device.stopMusic();
                Device.stopSounds();
                backgroundImage = null;
                screenReady = false;
                phase = 0;
                Device.flush();
                break;
            case 6:
            case 7:
            case 8:
                Device.flush();
                screenReady = false;
                phase = 40;
                break;
            case 9:
                // skipNextExit suppresses the board start or resume once and clears cursorIndex
                // when it is 5.
                if (!skipNextExit) {
                    if (board.state == 2) {
                        board.start();
                    } else if (board.state == 4) {
                        board.resume();
                    }
                } else {
                    if (cursorIndex == 5) {
                        cursorIndex = -1;
                    }
                    skipNextExit = false;
                }
                break;
            case 10:
                screenReady = false;
                Device.stopMusic();
                Device.stopSounds();
                phase = 0;
                Device.flush();
                if (board.isComplete() && gameEnded) {
                    board.start();
                    nextState = 9;
                    break;
                }
                break;
            case 11:
            case 12:
            case 16:
                hudMenu.activate();
                break;
            case 13:
                messageMenu.activate();
                break;
            case 14:
            case 15:
                endMenu.activate();
                break;
            case 17:
                infoMenu.activate();
                break;
            case 18:
                storeMenu.activate();
                break;
            case 57:
                confirmMenu.activate();
                break;
        }
        currentState = nextState;
        nextState = -1;
    }

    /**
     * Runs the active layer for the elapsed ticks and reacts to its event. On the language list,
     * the item code 100 applies the chosen language and reloads text and images that depend on it.
     * A type-0 event on layer 1 stores the setting, which is 3 for button 2 and 0 otherwise, and
     * enters splash state 1.
     */
    private static final void handleLayerInput() {
        if (activeLayer == 0 && highlightChanged) {
            highlightedLanguage = layers[activeLayer].selectedIndex;
            // Column 1 of a language entry is the soft-key label and column 0 is the menu text.
            Device.setSoftKeyLabel(0, languages[highlightedLanguage][1]);
            highlightChanged = false;
        }
        int[] event;
        if ((event = layers[activeLayer].advanceTime(Achievements.getInstance().pollTicks())) != null) {
            if (event[0] == 1) {
                int buttonCode = event[1];
                if (Device.getLanguages().length > 1) {
                    if (buttonCode == 100) {
                        selectedLanguage = layers[0].selectedIndex;
                        Device.selectLanguage(selectedLanguage);
                        refreshPending = true;
                        loadGameImages();
                        registerResources();
                        if (board != null) {
                            Board.resetAll();
                        }
                        buildSoundMenu();
                        if (popup.tryOpen(2)) {
                            pendingSubState = 1;
                            pendingNextState = 0;
                            setNextState(56);
                        } else {
                            setPendingLayer(1);
                        }
                    }
                }
            }
            if (event[0] == 0) {
                int buttonCode = event[1];
                if (activeLayer == 1) {
                    if (buttonCode != 2) {
                        // The setting is changed only when it differs from the target value, so
                        // repeated choices do not reapply it.
                        if (Device.getSetting() != 0) {
                            Device.setSetting(0);
                            Device.applySetting(0);
                        }
                    } else if (Device.getSetting() == 0) {
                        Device.setSetting(3);
                        Device.applySetting(3);
                    }
                    setNextState(1);
                    refreshPending = true;
                }
            }
        }
    }

    /**
     * Adds polled ticks to splashTimer. State 1 moves to state 2 after 5000 ms and restarts the
     * timer, and state 2 moves to loading state 4 after another 5000 ms.
     */
    private static final void tickSplash() {
        splashTimer += Achievements.getInstance().pollTicks();
        if (currentState == 1) {
            if (splashTimer >= 5000) {
                loadingText = Device.getString(249);
                setNextState(2);
                splashTimer = 0;
            }
        } else if (splashTimer >= 5000) {
            setNextState(4);
        }
    }

    /**
     * Writes the "set" record as an int setting, followed by the language index only when several
     * languages exist. loadSettings reads it under the same condition, so both must change
     * together.
     */
    private static final void saveSettings() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(baos);
        try {
            data.writeInt(Device.getSetting());
            if (Device.getLanguages().length > 1) {
                data.writeInt(selectedLanguage);
            }
            Device.saveBytes("set", baos.toByteArray());
        } catch (Exception e) {
        }
    }

    /**
     * The first call marks a language as chosen when Device.readString(7) is non-null. A stored
     * setting is applied only on the first successful load, while the stored language is reapplied
     * on every load. settingsLoaded becomes true only when the record exists.
     */
    private static final void loadSettings() {
        byte[] raw;
        if (!settingsLoaded) {
            languageChosen = Device.readString(7) != null;
            selectedLanguage = Device.getLanguage();
        }
        try {
            if ((raw = Device.loadBytes("set")) != null) {
                ByteArrayInputStream bais = new ByteArrayInputStream(raw);
                DataInputStream data = new DataInputStream(bais);
                int setting = data.readInt();
                if (!settingsLoaded) {
                    Device.setSetting(setting);
                    Device.applySetting(setting);
                }
                if (Device.getLanguages().length > 1) {
                    languageChosen = true;
                    selectedLanguage = data.readInt();
                    Device.selectLanguage(selectedLanguage);
                }
                settingsLoaded = true;
                return;
            }
        } catch (IOException e) {
        }
    }

    /**
     * Draws nothing while a state change is pending. The loading states set screenReady after
     * drawing, which releases the next load step in tick.
     */
    public final void paint(Graphics g) {
        if (nextState != -1) {
            return;
        }
        switch (currentState) {
            case 0:
            case 11:
            case 12:
            case 19:
                g.setColor(0xffffff);
                g.fillRect(0, 0, Device.getWidth(), Device.getHeight());
                if (layers[activeLayer] != null) {
                    layers[activeLayer].paint(g, 0, 0);
                    return;
                }
                return;
            case 1:
            case 2:
                paintSplash(g);
                return;
            case 3:
                stage.paint(g);
                // The score bar is drawn during stage play outside menus, while it is still
                // sliding into view, and on stage screen 43.
                if ((stage.resumable && !stage.isInMenu()) || scrollOffset > -meterLeft.getHeight() || stage.currentScreen == 43) {
                    paintScoreBar(g);
                    return;
                }
                return;
            case 4:
                if (GameMenu.getResourceCount() > 0) {
                    // Progress is phase * 100 / (resources + 20). For example, 10 resources at
                    // phase 25 shows 83 percent.
                    paintProgress(g, (phase * 100) / (GameMenu.getResourceCount() + 20), false);
                }
                screenReady = true;
                return;
            case 5:
                paintProgress(g, loadStep * 10, true);
                return;
            case 6:
            case 7:
            case 8:
                paintProgress(g, phase, false);
                return;
            case 9:
            case 44:
                if (board != null) {
                    if (stage != null && board.state == 5) {
                        stage.paintMap(g, true);
                    }
                    board.paint(g);
                    return;
                }
                return;
            case 10:
                if (board.getStepCount() > 0) {
                    paintProgress(g, (phase * 100) / board.getStepCount(), false);
                }
                screenReady = true;
                return;
            case 13:
                // Panels 13, 14, 15 and 57 are centred over the board drawing using the stage's
                // content size.
                int mx = (Device.getWidth() - GameMenu.contentWidth) >> 1;
                int my = (Device.getHeight() - GameMenu.contentHeight) >> 1;
                board.paintBoard(g);
                Menu.drawPanel(g, mx, my, GameMenu.contentWidth, GameMenu.contentHeight, 10397814, 12632627, 4);
                Board.drawFrame(g, mx, my, GameMenu.contentWidth, GameMenu.contentHeight, 0);
                messageMenu.paint(g, mx, my);
                return;
            case 14:
            case 15:
                int ex = (Device.getWidth() - GameMenu.contentWidth) >> 1;
                int ey = (Device.getHeight() - GameMenu.contentHeight) >> 1;
                board.paintBoard(g);
                Menu.drawPanel(g, ex, ey, GameMenu.contentWidth, GameMenu.contentHeight, 10397814, 12632627, 4);
                Board.drawFrame(g, ex, ey, GameMenu.contentWidth, GameMenu.contentHeight, 0);
                endMenu.paint(g, ex, ey);
                return;
            case 16:
                paintHud(g);
                return;
            case 17:
                Menu.drawPanel(g, 0, 0, Device.getWidth(), Device.getHeight(), 11890982, 9913351, 4);
                int infoX = (Device.getWidth() - GameMenu.contentWidth) >> 1;
                int infoY = infoTop;
                g.setColor(11712334);
                g.fillRect(infoX, infoY, GameMenu.contentWidth, GameMenu.contentHeight);
                Board.drawFrame(g, infoX, infoY, GameMenu.contentWidth, GameMenu.contentHeight, 0);
                infoMenu.paint(g, infoX, infoY);
                return;
            case 18:
                board.paintBoard(g);
                int svX = (Device.getWidth() - GameMenu.contentWidth) >> 1;
                int svY = infoTop;
                g.setColor(11712334);
                g.fillRect(svX, svY, GameMenu.contentWidth, GameMenu.contentHeight);
                Board.drawFrame(g, svX, svY, GameMenu.contentWidth, GameMenu.contentHeight, 0);
                storeMenu.paint(g, svX, svY);
                return;
            case 56:
                g.setColor(0xffffff);
                g.fillRect(0, 0, Device.getWidth(), Device.getHeight());
                popup.paint(g);
                return;
            case 57:
                int cx = (Device.getWidth() - GameMenu.contentWidth) >> 1;
                int cy = (Device.getHeight() - GameMenu.contentHeight) >> 1;
                board.paintBoard(g);
                Menu.drawPanel(g, cx, cy, GameMenu.contentWidth, GameMenu.contentHeight, 10397814, 12632627, 4);
                Board.drawFrame(g, cx, cy, GameMenu.contentWidth, GameMenu.contentHeight, 0);
                confirmMenu.paint(g, cx, cy);
                return;
            case 58:
                paintProgress(g, phase, false);
                return;
            default:
                return;
        }
    }

    /**
     * Draws the round-summary panel over the board. It shows the points still pending, a
     * separator, the upgrade meter when an item is pending, and the level meter when the profile
     * is not at top level. Each meter fills by clipping meterFill to the reached width.
     */
    private static void paintHud(Graphics g) {
        int px = (Device.getWidth() - GameMenu.contentWidth) >> 1;
        int py = hudTop;
        board.paintBoard(g);
        g.setColor(11712334);
        g.fillRect(px, py, GameMenu.contentWidth, menuHeight);
        Board.drawFrame(g, px, py, GameMenu.contentWidth, menuHeight, 0);
        hudMenu.paint(g, px, py);
        py = hudTextY;
        px += 10;
        g.setColor(0);
        String scoreText = Device.formatString(Device.getString(465), new String[]{"" + pendingPoints});
        GameMenu.smallFont.drawText(g, scoreText, px, py, Graphics.TOP | Graphics.LEFT);
        g.setColor(9997644);
        py += GameMenu.smallFont.getLineHeight() + 2;
        g.drawLine(px, py, px + hudMenu.width - 30, py);
        g.drawLine(px, py + 1, px + hudMenu.width - 30, py + 1);
        py += 7;
        int barRightX = px + (meterLeft.getWidth() - meterLeft.getAnchorX()) + 15;
        if (hasPendingItems) {
            g.setColor(0);
            for (int j = 0; j < upgradeLines.length; j++) {
                GameMenu.smallFont.drawText(g, upgradeLines[j], px, py, Graphics.TOP | Graphics.LEFT);
                py += GameMenu.smallFont.getLineHeight() + 2;
            }
            // With meterLength 60, goalPoints 100 and sessionBase 25, the fill is 60 * 75 / 100 =
            // 45 pixels, and it grows as the countdown lowers sessionBase.
            int filled = (meterLength * (goalPoints - sessionBase)) / goalPoints;
            meterLeft.paint(g, px + meterLeft.getAnchorX(), py);
            g.setClip(px, py, filled, meterLeft.getHeight());
            meterFill.paint(g, px + meterLeft.getAnchorX(), py);
            // The clip is reset to the full screen so the meter ends and later text are not cut
            // off.
            g.setClip(0, 0, Device.getWidth(), Device.getHeight());
            meterRight.paint(g, barRightX, py);
            py += meterLeft.getHeight() + 10;
        }
        if (!playerProfile.isTopLevel()) {
            g.setColor(0);
            for (int j = 0; j < infoLines.length; j++) {
                GameMenu.smallFont.drawText(g, infoLines[j], px, py, Graphics.TOP | Graphics.LEFT);
                py += GameMenu.smallFont.getLineHeight() + 2;
            }
            int limitReward = playerProfile.getReserve();
            // The reserve is taken off both sides. With target 500, reserve 100 and remainingLimit
            // 200, the fill is meterLength * 200 / 400, half the meter.
            int filled = (meterLength * (targetPoints - remainingLimit - limitReward)) / (targetPoints - limitReward);
            meterLeft.paint(g, px + meterLeft.getAnchorX(), py);
            g.setClip(px, py, filled, meterLeft.getHeight());
            meterFill.paint(g, px + meterLeft.getAnchorX(), py);
            g.setClip(0, 0, Device.getWidth(), Device.getHeight());
            scoreBar.paint(g, barRightX, py);
        }
    }

    /**
     * Moves scrollOffset one pixel per paint and requests another redraw while it moves. It slides
     * toward 0 during play or screen 43, and upward while a menu is shown until it passes minus
     * the meter height. The bar itself is drawn only when an index is ready and touch mode is off.
     * Its fill follows the remaining share of the wait time.
     */
    private static void paintScoreBar(Graphics g) {
        if (!stage.isInMenu() || stage.currentScreen == 43 || scrollOffset < -meterLeft.getHeight()) {
            if (scrollOffset < 0) {
                redrawRequested = true;
                scrollOffset++;
            }
        } else {
            redrawRequested = true;
            scrollOffset--;
        }
        if (saveData.getReadyIndex() != -1 && !GameMenu.isTouchMode()) {
            int barX = Device.getWidth() >> 1;
            topBar.paint(g, barX, scrollOffset);
            meterLeft.paint(g, barX, scrollOffset);
            int elapsed = saveData.nextDelay;
            int total = saveData.getWaitTime();
            int fill = (meterFill.getWidth() * (total - elapsed)) / total;
            g.setClip(barX - meterFill.getAnchorX(), 0, fill, topBar.getHeight());
            meterFill.paint(g, barX, scrollOffset);
            g.setClip(0, 0, Device.getWidth(), Device.getHeight());
            meterRight.paint(g, barX, scrollOffset);
        }
    }

    /**
     * State 1 centres the background image on white. State 2 centres the splash image and title as
     * one block. The title is drawn black and then white one pixel up and left, so the black copy
     * shows as a shadow.
     */
    private static final void paintSplash(Graphics g) {
        int rh = Device.getHeight();
        int rw = Device.getWidth();
        int cx = rw >> 1;
        if (currentState == 1) {
            g.setColor(0xffffff);
            g.fillRect(0, 0, rw, rh);
            g.drawImage(backgroundImage, cx, rh >> 1, Graphics.VCENTER | Graphics.HCENTER);
            return;
        }
        Menu.drawPanel(g, 0, 0, rw, rh, 12285730, 10699793, 4);
        int blockH = g.getFont().getHeight() + 2;
        int startY = (rh - (splashImage.getHeight() + blockH)) >> 1;
        g.drawImage(splashImage, cx, startY, Graphics.TOP | Graphics.HCENTER);
        int textY = startY + splashImage.getHeight() + 2;
        g.setColor(0);
        g.drawString(titleText, cx, textY, Graphics.TOP | Graphics.HCENTER);
        g.setColor(0xffffff);
        g.drawString(titleText, cx - 1, textY - 1, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Item 20 is registered only in tutorial mode, so registration must follow step 0 of startup,
     * which sets tutorialMode. Item 9 is the only one given an image.
     */
    private static final void registerResources() {
        Device.registerItem(0, 196, null, 0);
        Device.registerItem(1, 197, null, 0);
        Device.registerItem(2, 198, null, 0);
        Device.registerItem(3, 199, null, 1);
        Device.registerItem(4, 200, null, 1);
        Device.registerItem(5, 201, null, 2);
        Device.registerItem(6, 202, null, 3);
        Device.registerItem(7, 203, null, 2);
        Device.registerItem(8, 204, null, 4);
        Device.registerItem(9, 205, Device.loadImage(65559), 2);
        Device.registerItem(10, 206, null, 2);
        Device.registerItem(11, 207, null, 2);
        Device.registerItem(12, 208, null, 0);
        Device.registerItem(13, 209, null, 2);
        Device.registerItem(15, 211, null, 0);
        Device.registerItem(14, 212, null, 0);
        if (tutorialMode) {
            Device.registerItem(20, 217, null, 0);
        }
        Device.registerItem(19, 210, null, 0);
    }

    /**
     * Called again after a language change, so the title string and images are fetched for the new
     * language.
     */
    private static final void loadGameImages() {
        backgroundImage = Device.loadImage(65555);
        splashImage = Device.loadImage(imageIds[1]);
        titleText = Device.getString(233);
    }

    /**
     * Replaces layer 1. Its two items use code -1, and handleLayerInput processes its type-0
     * events.
     */
    private static final void buildSoundMenu() {
        Menu menu = new Menu();
        menu.setLayout(1, 2, 3);
        menu.setStyle(2, 0);
        menu.setStyle(7, 1);
        menu.setItem(0, 1, null, new Image[]{Device.loadImage(65561)}, -1);
        menu.setItem(1, 1, Device.getString(247), (Image[]) null, -1);
        menu.resetIndex = 0;
        menu.setPosition(Device.getWidth(), Device.getHeight());
        layers[1] = menu;
    }

    /**
     * Ends a round. Pending labels are shown as a list on message panel 13, using template 418 or
     * 419 depending on whether saveData is active. Without that panel, play returns to board
     * loading, to full loading for a due level-up, or to end panel 15, unless that panel was
     * already seen. rewardPending is set when no index is ready and the profile is top level.
     */
    public static void processEndOfRound() {
        boolean shown = false;
        String[] labels;
        if (saveData.hasPending() && (labels = saveData.getLabels()) != null) {
            String body = "";
            boolean hasEntry = false;
            for (int j = 0; j < labels.length; j++) {
                if (labels[j] != null && labels[j].length() > 0) {
                    body = body + "\\n- " + labels[j];
                    hasEntry = true;
                }
            }
            if (hasEntry) {
                String list = body + "\\n";
                if (!saveData.isActive()) {
                    String template = Device.getString(418);
                    messageMenu.setItem(1, 1, Device.formatString(template, new String[]{list}), (Image[]) null, 0);
                } else {
                    String template = Device.getString(419);
                    messageMenu.setItem(1, 1, Device.formatString(template, new String[]{list}), (Image[]) null, 0);
                }
                messageMenu.setPosition(GameMenu.contentWidth, GameMenu.contentHeight);
                setNextState(13);
                shown = true;
            }
            if (saveData.getReadyIndex() == -1 && playerProfile.isTopLevel()) {
                rewardPending = true;
            }
        }
        if (saveData.isActive()) {
            // Active save data has its entries marked pending after every round, whether or not a
            // list was shown.
            saveData.markPending();
        }
        if (!shown) {
            if (playerProfile.isTopLevel() || saveData.getReadyIndex() != -1) {
                setNextState(10);
                return;
            }
            // A due level-up increments levelUps and reloads through state 4. levelUpPending then
            // sets the profile's flag at the last resource step.
            if (playerProfile.isLevelUpDue()) {
                playerProfile.levelUps++;
                levelUpPending = true;
                reloadOnEnter = true;
                setNextState(4);
                return;
            }
            endMenu.setItem(0, 1, Device.formatString(Device.getString(370), new String[]{"" + playerProfile.getPointsNeeded()}), (Image[]) null, 0);
            endMenu.setPosition(GameMenu.contentWidth, GameMenu.contentHeight);
            if (!waitingForInput) {
                setNextState(15);
            } else {
                setNextState(10);
            }
        }
    }

    /**
     * Reads the "data" record in the order saveGameData writes it: LevelData state, lastVisitDay,
     * sessionCounter, totalScore, the finds count with key, title and image index per entry, one
     * int that is read and discarded, then the profile state. Returns false if the record is
     * absent or a read fails; fields read before the failure keep their new values.
     */
    private static boolean loadGameData() {
        byte[] stored;
        if ((stored = Device.loadBytes("data")) != null) {
            ByteArrayInputStream bais = new ByteArrayInputStream(stored);
            DataInputStream data = new DataInputStream(bais);
            try {
                String savedHost = "";
                saveData = new LevelData();
                saveData.readState(data);
                saveData.lastVisitDay = data.readInt();
                sessionCounter = data.readInt();
                totalScore = data.readInt();
                int count = data.readInt();
                // The stored table replaces any finds built at phase 10.
                finds = new Hashtable<>();
                for (int j = 0; j < count; j++) {
                    Integer key = new Integer(data.readInt());
                    String title = data.readUTF();
                    Integer id = new Integer(data.readInt());
                    Vector<Object> entry = new Vector<>();
                    entry.addElement(title);
                    entry.addElement(id);
                    finds.put(key, entry);
                }
                saveData.host = new LevelHost(savedHost, 0);
                data.readInt();
                if (saveData.getHostName() != null) {
                    playerProfile = new LevelHost(saveData.getHostName(), 0);
                }
                // When saveData has no host name, the profile created in phase 10 of loading
                // receives the stored state.
                playerProfile.readState(data);
                return true;
            } catch (IOException e) {
                return false;
            }
        }
        return false;
    }

    /**
     * Writes the record read by loadGameData. When playerProfile is null, an empty record is
     * stored, and loadGameData would then fail its first read and return false.
     */
    public static final void saveGameData() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(baos);
        try {
            if (playerProfile != null) {
                saveData.writeState(data);
                data.writeInt(saveData.lastVisitDay);
                data.writeInt(sessionCounter);
                data.writeInt(totalScore);
                if (finds != null) {
                    data.writeInt(finds.size());
                    Enumeration keys = finds.keys();
                    while (keys.hasMoreElements()) {
                        Integer key = (Integer) keys.nextElement();
                        Vector entry = (Vector) finds.get(key);
                        String title = (String) entry.elementAt(0);
                        Integer id = (Integer) entry.elementAt(1);
                        data.writeInt(key.intValue());
                        data.writeUTF(title);
                        data.writeInt(id.intValue());
                    }
                } else {
                    data.writeInt(0);
                }
                // A zero is written where loadGameData reads and discards an int, keeping the two
                // formats aligned.
                data.writeInt(0);
                playerProfile.writeState(data);
            }
            Device.saveBytes("data", baos.toByteArray());
        } catch (IOException e) {
        }
    }

    /**
     * Clamps progress to 100 and sets screenReady. Full background and text are drawn only on the
     * first paint after a state entry, and later paints redraw just the bar. Non-raw mode picks a
     * loadingBar frame: 8 frames at 50 percent gives frame 4, and 100 percent gives 8, clamped to
     * 7. Raw mode draws a bar three fifths of the screen wide: at 240 pixels it is 144 wide, and
     * 50 percent fills 68 pixels.
     */
    public static void paintProgress(Graphics g, int progress, boolean raw) {
        Device.flush();
        if (progress > 100) {
            progress = 100;
        }
        if (!raw) {
            if (!screenReady) {
                Menu.drawPanel(g, 0, 0, Device.getWidth(), Device.getHeight(), 12285730, 10699793, 4);
            }
            if (loadingBar != null) {
                int maxFrames = loadingBar.getFrameData()[4];
                int frameIdx = (maxFrames * progress) / 100;
                if (frameIdx >= maxFrames) {
                    frameIdx = maxFrames - 1;
                }
                loadingBar.setFrame(frameIdx);
                loadingBar.paint(g, Device.getWidth() >> 1, Device.getHeight() >> 1);
                if (!screenReady) {
                    g.setColor(0xffffff);
                    int textY = (Device.getHeight() + loadingBar.getHeight()) >> 1;
                    textY += GameMenu.largeFont.getLineHeight();
                    GameMenu.largeFont.drawText(g, loadingText, Device.getWidth() >> 1, textY, Graphics.TOP | Graphics.HCENTER);
                }
            }
        } else {
            int barW = (Device.getWidth() * 3) / 5;
            int barX = (Device.getWidth() - barW) >> 1;
            if (!screenReady) {
                if (raw) {
                    g.setColor(0xffffff);
                    g.fillRect(0, 0, Device.getWidth(), Device.getHeight());
                    g.setColor(0);
                } else {
                    Menu.drawPanel(g, 0, 0, Device.getWidth(), Device.getHeight(), 12285730, 10699793, 4);
                    g.setColor(5578241);
                }
                g.drawRect(barX, (Device.getHeight() - 8) >> 1, barW, 8);
            }
            g.fillRect(barX + 2, ((Device.getHeight() - 8) >> 1) + 2, (barW * progress) / 100 - 4, 5);
        }
        screenReady = true;
    }

    public static void requestRedraw() {
        redrawRequested = true;
    }
}

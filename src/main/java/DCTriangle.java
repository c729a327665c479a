/*
 * Runs the application's top-level state machine. Input callbacks from InputHandler are buffered
 * in static fields, and each call to update() consumes them, applies any requested state or
 * menu-screen change, and then, once at least 25 ms have passed, advances the active state:
 * loading steps, menus, splash timers, the game in RoadScene or Settings, the mini-game, or
 * MenuSystem. paintScreen draws according to the same state value. State changes are only
 * requested through setNextState, openScreen or switchState, and they take effect on the following
 * update through applyNextState and changeScreen. Menus are TextBox objects cached per screen id,
 * with the last cursor position in menuSelection and the screen to go back to in returnStates,
 * while progress is persisted as one record named "s".
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Almost all state is static. The instance methods are the callbacks invoked on this InputHandler,
 * and static code reaches the instance through getInstance().
 */
public class DCTriangle extends InputHandler
{
    /**
     * Becomes true once the full secretCode sequence is typed in state 2. From then on the '0' key
     * stops music in every state, and switchState no longer records high scores.
     */
    public static boolean secretUnlocked;
    /**
     * Count of secretCode entries matched so far. It goes back to 0 on a mismatch or when the
     * sequence completes.
     */
    private static int secretIndex;
    /** Secret code sequence */
    private static byte[] secretCode;
    /**
     * State to enter on the next update. The value 1 means nothing is pending, which is why
     * applyNextState stores 1 here after committing.
     */
    private static int nextState;
    /**
     * Current top-level state, as used by the switches: 0 loading, 2 and 6 menus, 3 and 4 splash
     * images, 5 the game, 7 and 8 MenuSystem, 9 and 10 the mini-game.
     */
    public static int state;
    /**
     * Menu action (102 or 108) remembered by startGameMode, so that confirming on warning screen
     * 21 or 22 can start the same mode again.
     */
    private static int pendingCode;
    /**
     * Selects which game runs in state 5: 1 is the Settings game and 2 is the RoadScene game;
     * startGameMode sets it.
     */
    public static int gameMode;
    /** Set to 1 by RoadScene when a career level ends or is given up; Settings takes it back. */
    public static int stateRequest;
    /**
     * gameMode as it was when returnToMenu ran. Entering state 5 uses it to decide whether
     * Settings.startSound is called.
     */
    private static int previousMode;
    /**
     * Loaded lazily by showMenuScreen and cleared when MenuSystem.tick returns 1, so the images
     * are fetched again next time.
     */
    private static Image[] menuImages;
    /**
     * True when the mini-game reports 4, either from getState at creation or as an update result.
     * It picks the text of screen 10, and in switchState it skips the high-score update and
     * changes the pause argument.
     */
    public static boolean bonusFlag;
    public static long now;
    public static long lastTickTime;
    /**
     * Real gap of the last logic tick in milliseconds, not clamped. Menus and splash timers use
     * it, while the game gets the clamped dt.
     */
    public static int elapsedMs;
    private static Image hudImage;
    /**
     * Action of the buffered key event. Action 0 is the one that skips splashes and advances the
     * secret sequence.
     */
    private static int keyAction;
    /**
     * True while a key event is buffered and not yet handled by update. Only the first event of a
     * frame is kept.
     */
    private static boolean keyPending;
    /**
     * Set when an action-1 event for the buffered key arrives while its action-0 event is still
     * waiting. update then replays it as a new action-1 event for the next frame.
     */
    private static boolean keyHeld;
    private static int pointerX;
    private static int pointerY;
    /**
     * Last pointer action stored, which is used by handlePointer to tell a first action-1 event
     * apart.
     */
    private static int pointerAction;
    /**
     * Menu per screen id (0 to 22); null means the screen will be rebuilt by buildMenu.
     */
    private static TextBox[] menus;
    /**
     * Parent screen per screen id. It is written only while the slot is still 0, so the first
     * screen that opened a screen stays its back target.
     */
    private static int[] returnStates;
    /**
     * Cursor row remembered per screen. Negative values are stored as 0 before use.
     */
    public static byte[] menuSelection;
    /**
     * Screen to build on the next update while in state 2. 0 means none; switchState can also
     * store -1.
     */
    private static int pendingScreen;
    private static int currentScreen;
    /**
     * Index 0 is drawn in state 3, index 2 in state 4, and index 1 decorates screen 2. The array
     * is dropped when screen 3 opens.
     */
    private static Image[] titleImages;
    private static Image backgroundImage;
    private static Image centerImage;
    /**
     * Shared slots: 0 loading progress, 1 language already known, 2 round finished, 3 splash
     * timer, 4 language index, 5 resume entry offered, 6 repaint flag, 7 frames of blocked input,
     * 8 state after the mini-game, 9 screen after the mini-game, 10 stage of the menu sound event.
     */
    public static int[] counters;
    /**
     * Round counter saved with the scores. It starts at 1 and grows in switchState when
     * counters[2] is 1.
     */
    private static int roundNumber;
    /**
     * Round number of each entry in scoreTables[1]; the sort swaps it together with those scores.
     */
    private static int[] bestRounds;
    /**
     * Row 0 holds distances from RoadScene.currentScore and row 1 holds scores from
     * Settings.getScore. Each row has five entries kept in descending order, shown on screens 15
     * and 16.
     */
    private static int[][] scoreTables;
    /**
     * Created at loading step 70. Code that calls it, such as showSoundScreen or building screen
     * 3, must run after that step.
     */
    private static MiniGame miniGame;
    /**
     * When true, the mini-game states paint nothing.
     */
    private static boolean hideBoard = false;
    /**
     * Set on every tick in states 7 and 8, and consumed to set counters[10] to 1 once screen 9 or
     * 10 is current or screen 6 is pending.
     */
    private static boolean pendingMenu = false;
    /**
     * Gates the language-code check and the plain style of screen 7.
     */
    private static boolean debugMode = false;
    /**
     * Result of checkCode: false when the language code is in stringTable, true otherwise.
     */
    public static boolean checkPassed;
    /**
     * Guards the one-time build of stringTable.
     */
    private static boolean stringsReady;
    private static String[] stringTable;
    /**
     * Set when a transition happens with pending screen 6, -1, 4 or 5. A later transition into
     * screen 3 of state 2 consumes it to set counters[10] to 1, unless pendingMenu is set.
     */
    private boolean pendingPause = false;
    /**
     * Key code of the buffered event; handleKey reads it together with keyAction.
     */
    private static int keyCode;
    
    // Static initializer to set up secret codes and initialize menu data
    static
    {
        // Secret key sequence as key codes
        secretCode = new byte[] {50, 54, 50, 52, 51, 54, 56};
        
        // Sized 23 so that screen ids 1 to 22, which are also the action ids accepted by
        // handleMenuSelection, index these arrays directly.
        menus = new TextBox[23];
        returnStates = new int[23];
        menuSelection = new byte[23];
        // Eleven slots, indexes 0 to 10, as listed at the field.
        counters = new int[11];
        bestRounds = new int[5];
        // Two rows of five, matching the five bestRounds entries aligned with row 1.
        scoreTables = new int[2][5];
    }

    /**
     * Builds the table of two-letter codes once and checks the current
     * language code against it.
     */
    private static void checkCode()
    {
        // The table is parsed only once; later calls go straight to the comparison loop.
        if (!stringsReady)
        {
            String codes = "null";
            int pos = 0;
            int index = 0;
            // Entries are two characters followed by one separator, so n entries take 3n-1
            // characters and (length+1)/3 gives n. For example, "ab,cd" has length 5 and gives 2
            // entries.
            stringTable = new String[(codes.length() + 1) / 3];
            while (pos < codes.length())
            {
                stringTable[index] = codes.substring(pos, pos + 2);
                pos += 3;
                index++;
            }
            stringsReady = true;
        }

        // The first match sets false and returns. true is set only when the last entry is reached
        // without a match, so an empty table leaves checkPassed unchanged.
        for (int col = 0; col < stringTable.length; col++)
        {
            if (stringTable[col].equals(Resources.languageCode()))
            {
                checkPassed = false;
                return;
            }
            else if (col == stringTable.length-1)
            {
                checkPassed = true;
            }
        }
    }

    /**
     * Handles keyboard input based on game state.
     * Includes secret code detection sequence.
     */
    private static final void handleKey()
    {
        // Character form of the buffered key, used for the '0' test below.
        int keyChar = Resources.keyChar(keyCode);

        // Check for secret combo keys (only during menu state 2)
        if (keyAction == 0 && state == 2)
        {
            // Each action-0 key in state 2 is compared with the next expected entry. A wrong key
            // resets the count but is not itself tested as a new first entry.
            if (keyCode == secretCode[secretIndex])
            {
                secretIndex++;
                // A complete sequence opens screen 20 and consumes the key, so the menu does not
                // also receive it.
                if (secretIndex == secretCode.length)
                {
                    secretIndex = 0;
                    secretUnlocked = true;
                    openScreen(20);
                    return;
                }
            }
            else
            {
                secretIndex = 0;
            }
        }

        // Once unlocked, action 0 on '0' stops music and clears the key mask through the instance,
        // consuming the key in every state.
        if (secretUnlocked && keyAction == 0 && keyChar == '0')
        {
            Resources.stopMusic();
            getInstance().setKeyMask(0);
            return;
        }

        switch (state)
        {
            // The key goes to the current menu. On screen 1, the language list, option 0 is set at
            // once from column 1 of the highlighted language row, so it follows the cursor before
            // any confirmation.
            case 2:
                menus[currentScreen].handleKey(keyCode, keyAction);
                if (currentScreen == 1)
                {
                    int selected = menus[1].selected;
                    Resources.setOption(0, Resources.getLanguages()[selected][1]);
                    return;
                }
                break;

            // Setting 0xFFFF (65535) puts the splash timer past both 3000 and 8600, so the next
            // tick leaves the splash.
            case 3:
                if (keyAction == 0)
                {
                    counters[3] = 0xFFFF;
                    return;
                }
                break;

            // Same skip for the second splash.
            case 4:
                if (keyAction == 0)
                {
                    counters[3] = 0xFFFF;
                    return;
                }
                break;

            // The game receives keys through RoadScene when gameMode is 2, otherwise through
            // Settings.
            case 5:
                if (gameMode == 2)
                {
                    RoadScene.onKey(keyCode, keyAction);
                    return;
                }
                Settings.onKey(keyCode, keyAction);
                return;

            // Both mini-game states share one handler; control falls out of the switch afterwards.
            case 9:
            case 10:
                miniGame.onKey(keyCode, keyAction);
                break;

            // MenuSystem handles both menu states.
            case 7:
            case 8:
                MenuSystem.handleKey(keyCode, keyAction);
                return;
        }
    }

    /**
     * Routes pointer (touch/pen) events - stores coordinates and action before dispatching.
     */
    private static final void pointerEvent(int x, int y, int action)
    {
        pointerX = x;
        pointerY = y;
        pointerAction = action;
        // Handled immediately, unlike keys, which wait for update.
        dispatchPointer();
    }

    /**
     * Handles pointer events based on current game state
     */
    private static final void dispatchPointer()
    {
        // Mirrors handleKey, using the stored pointer position and action instead of a key.
        switch (state)
        {
            case 2:
                menus[currentScreen].handlePointer(pointerX, pointerY, pointerAction);
                if (currentScreen == 1)
                {
                    int selected = menus[1].selected;
                    Resources.setOption(0, Resources.getLanguages()[selected][1]);
                    return;
                }
                break;

            case 3:
                if (pointerAction == 0)
                {
                    counters[3] = 0xFFFF;
                    return;
                }
                break;

            case 4:
                if (pointerAction == 0)
                {
                    counters[3] = 0xFFFF;
                    return;
                }
                break;

            case 5:
                // In the game, events other than action 1 inside the bottom strip one font height
                // tall are dropped. For example, with a screen 320 high and a 16-pixel font, y
                // greater than 304 is ignored.
                if (pointerAction != 1 &&
                    pointerY > Resources.getScreenHeight() - Resources.getFontHeight())
                {
                    return;
                }

                // While a RoadScene transition runs, the game gets no pointer input. Only at
                // progress exactly 500 does the text panel receive it.
                if (RoadScene.transitionProgress != 0)
                {
                    if (RoadScene.transitionProgress == 500)
                    {
                        RoadScene.textPanel.handlePointer(pointerX, pointerY, pointerAction);
                        return;
                    }
                    return;
                }

                // Pointer input reaches the game through RoadScene when gameMode is 2, otherwise
                // through Settings.
                if (gameMode == 2)
                {
                    RoadScene.onTouch(pointerX, pointerY, pointerAction);
                    return;
                }
                Settings.onPointer(pointerX, pointerY, pointerAction);
                return;

            case 9:
            case 10:
                // Same mini-game handler as for keys.
                miniGame.onPointer(pointerX, pointerY, pointerAction);
                break;

            case 7:
            case 8:
                MenuSystem.handlePointer(pointerX, pointerY, pointerAction);
                return;
        }
    }
    
    /**
     * Handles touch screen events. Forwards to appropriate handler based on input type.
     */
    public final void handlePointer(int x, int y, int action)
    {
        // Input stays blocked while counters[7] is positive. Each transition sets it to 2 and each
        // logic tick lowers it.
        if (counters[7] > 0) return;
        
        // An action-1 event that follows a stored action 0 is only recorded. Other events are
        // dispatched only when no state change is pending and no screen is waiting to be built.
        if (pointerAction == 0 && action == 1)
        {
            pointerX = x;
            pointerY = y;
            pointerAction = action;
        }
        else if (nextState == 1 && pendingScreen <= 0)
        {
            pointerEvent(x, y, action);
        }
        
        // Every action-1 event clears TextBox state, whether it was dispatched or not.
        if (action == 1)
        {
            TextBox.clearAll();
        }
    }
    
    /**
     * Handles keyboard input events. Stores key code and action for processing.
     */
    public final void handleKeyEvent(int key, int action)
    {
        // Action 2 events are ignored entirely, as are all events during the input block.
        if (action == 2) return;
        if (counters[7] > 0) return;
        
        // Only the first event per frame is buffered; later events with other keys are dropped
        // until update consumes this one.
        if (!keyPending)
        {
            keyCode = key;
            keyAction = action;
            keyPending = true;
            keyHeld = false;
        }
        
        // Detects an action-1 event for the buffered key arriving in the same frame as its
        // action-0 event, so that the second event is not lost.
        keyHeld |= key == keyCode && keyAction == 0 && action == 1;
    }
    
    /**
     * Initializes the mini-game instance and checks initial state
     */
    private static final void initMiniGame()
    {
        miniGame = Resources.createMiniGame();
        // A mini-game state of 4 at creation sets bonusFlag, the same test update applies to
        // mini-game results.
        bonusFlag = miniGame.getState() == 4;
    }

    /**
     * Sets up the main menu screen with menu labels and icons.
     */
    private static final void showMenuScreen()
    {
        // Main labels use text ids 116, 117, 118 and 161, and the sub-labels use 119, 120, 121 and
        // 135; these arrays are passed to MenuSystem.
        String[] menuLabels = {
            Resources.getText(116),
            Resources.getText(117),
            Resources.getText(118),
            Resources.getText(161)
        };

        String[] subLabels = {
            Resources.getText(119),
            Resources.getText(120),
            Resources.getText(121),
            Resources.getText(135)
        };

        // Images are loaded only when missing. The fourth entry has no image.
        if (menuImages == null)
        {
            menuImages = new Image[4];
            menuImages[0] = Resources.getImage(0x30003);
            menuImages[1] = Resources.getImage(0x30004);
            menuImages[2] = Resources.getImage(0x30005);
            menuImages[3] = null;
        }

        MenuSystem.setLabels(menuLabels, null, subLabels, menuImages);
    }
    
    /**
     * Handles application state notifications.
     * While playing, notification 0 opens the pause menu.
     */
    public final void onVisibilityChange(int visible)
    {
        // Any nonzero notification clears Settings values and refreshes RoadScene's screen size
        // before the specific handling.
        if (visible != 0)
        {
            Settings.clearValues();
            RoadScene.refreshScreenSize();
        }

        // Notification 2 requests state 0, and applyNextState then resets counters[0], so loading
        // runs again from step 0.
        if (visible == 2)
        {
            setNextState(0);
            return;
        }

        // Notification 0 clears the busy and changed flags. If a game is running, returnToMenu
        // opens the pause screen.
        if (visible == 0)
        {
            RoadScene.busy = false;
            Settings.changed = false;
            TextBox.clearAll();
            if (state == 5)
            {
                returnToMenu();
            }
            counters[10] = 0;
            return;
        }

        // Notification 1 rearms the menu sound event (counters[10] = 1) on the menu screens that
        // are not excluded here.
        if (visible == 1)
        {
            if (state == 2 && currentScreen != 5 && currentScreen != 6 &&
                currentScreen != 2 && currentScreen != 1 && currentScreen != 4)
            {
                counters[10] = 1;
            }
            return;
        }

        // Notification 5 runs the mini-game, and counters 8 = 2 and 9 = 3 make it return to screen
        // 3 when it finishes.
        if (visible == 5)
        {
            setNextState(9);
            counters[8] = 2;
            counters[9] = 3;
        }
    }

    /**
     * Closes the open message and reloads texts if needed
     */
    private static final void refreshOptions()
    {
        // Called after a language change: an open RoadScene dialog is closed and shown again with
        // its stored sprite, size and arguments.
        if (RoadScene.transitionProgress != 0)
        {
            RoadScene.transitionProgress = 0;
            RoadScene.showDialog(RoadScene.messageSprite, RoadScene.panelSize[2],
                                 RoadScene.panelSize[3], RoadScene.messageArgs);
        }

        // Texts are reloaded only when the active game has reached stage or count 100.
        if (gameMode == 2)
        {
            if (RoadScene.stage >= 100)
            {
                RoadScene.loadTexts();
            }
        }
        else
        {
            if (Settings.count >= 100)
            {
                Settings.advance();
            }
        }
    }
    
    /**
     * Resets the game timer and clears pending input
     */
    public static final void resetTimer()
    {
        // Restarting lastTickTime makes the next tick measure from now, so a slow transition or
        // load does not produce one large time step.
        getInstance().clearKeys();
        lastTickTime = System.currentTimeMillis();
    }

    public final void update(int deltaTime)
    {
        // Only flush keys outside the game state
        if (state != 5)
        {
            // Outside the game, InputHandler's key state is flushed every frame.
            InputHandler.flushKeys();
        }

        // Process pending input
        if (keyPending)
        {
            // The buffered key is handled before keyPending is cleared. The held replay then
            // buffers a fresh action-1 event, which is handled on the next frame.
            handleKey();
            keyPending = false;
            if (keyHeld)
            {
                handleKeyEvent(keyCode, 1);
            }
        }

        // State transition handling
        if (nextState != 1)
        {
            // Remembers that the pause, exit or options screen, or the -1 screen from switchState,
            // was involved, so the menu sound event is rearmed when screen 3 is reached later.
            if (pendingScreen == 6 || pendingScreen == -1 ||
                pendingScreen == 4 || pendingScreen == 5)
            {
                pendingPause = true;
            }
            if (nextState == 2 && pendingScreen == 3 && pendingPause && !pendingMenu)
            {
                counters[10] = 1;
                pendingPause = false;
            }
            // Two frames of blocked input follow every state change.
            counters[7] = 2;
            // A state requested during this frame's key handling is already applied here.
            applyNextState();
        }

        // Handle pending menu in special states
        if ((currentScreen == 9 || pendingScreen == 6 || currentScreen == 10) && pendingMenu)
        {
            // Leaving MenuSystem for screens 9, 10 or a pending screen 6 rearms the menu sound
            // event once.
            pendingMenu = false;
            counters[10] = 1;
        }

        // Screen change handling when in menu state
        if (state == 2 && pendingScreen != 0)
        {
            // This runs after applyNextState, so openScreen's request for state 2 and its screen
            // are both applied within one update.
            counters[7] = 2;
            changeScreen();
        }

        // Timing update
        now = System.currentTimeMillis();
        // The cast to int is fine for gaps under about 24 days.
        int dt = (int)(now - lastTickTime);

        // Logic runs only when at least 25 ms have passed, which gives at most about 40 ticks per
        // second.
        if (dt >= 25)
        {
            elapsedMs = dt;
            // The game step is clamped to 200 ms. For example, a 350 ms gap stores elapsedMs 350
            // but passes dt 200.
            dt = (elapsedMs < 200) ? elapsedMs : 200;
            lastTickTime = now;

            switch (state)
            {
                case 0:
                    // One loading step per tick.
                    advanceIntro();
                    break;

                case 2:
                case 6:
                    // The menu's selected row is copied back every tick; -1, meaning no row, is
                    // stored as 0.
                    menuSelection[currentScreen] = (byte)menus[currentScreen].selected;
                    if (menuSelection[currentScreen] == -1)
                    {
                        menuSelection[currentScreen] = 0;
                    }
                    handleMenuSelection();
                    break;

                case 3:
                    // The first splash lasts 3000 ms. setNextState resets counters[3], so the
                    // second splash counts from 0 again.
                    counters[3] += elapsedMs;
                    if (counters[3] >= 3000)
                    {
                        setNextState(4);
                    }
                    break;

                case 4:
                    // The second splash ends after 8600 ms of its own and opens the main menu,
                    // screen 3.
                    counters[3] += elapsedMs;
                    if (counters[3] >= 8600)
                    {
                        openScreen(3);
                    }
                    break;

                case 5:
                    if (gameMode == 2)
                    {
                        RoadScene.update(dt);
                        break;
                    }
                    Settings.update(dt);
                    break;

                case 7:
                case 8:
                    // Marks MenuSystem activity for the rearm check above.
                    pendingMenu = true;
                    int menuResult;
                    // A nonzero result closes MenuSystem and returns to screen 3. A result of 1
                    // also drops the cached images.
                    if ((menuResult = MenuSystem.tick(dt)) != 0)
                    {
                        if (menuResult == 1)
                        {
                            menuImages = null;
                        }
                        MenuSystem.setLabels(null, null, null, null);
                        openScreen(3);
                    }
                    break;

                case 9:
                case 10:
                    int gameResult;
                    // A nonzero result ends the mini-game. A result of 4 sets bonusFlag.
                    if ((gameResult = miniGame.update(dt)) != 0)
                    {
                        bonusFlag = gameResult == 4;
                        // When launched by startGameMode (counters[8] = 5), a result of 3 returns
                        // to the main menu instead of starting the game.
                        if (gameResult == 3 && counters[8] == 5)
                        {
                            openScreen(3);
                            break;
                        }

                        // counters[8] = 2 means go back to the menu screen stored in counters[9].
                        // Any other value is used as the next state; for example, 5 starts the
                        // game.
                        if (counters[8] == 2)
                        {
                            openScreen(counters[9]);
                            break;
                        }
                        setNextState(counters[8]);
                    }
                    break;
            }

            // Decremented once per logic tick. It can go below 0, which is harmless because the
            // checks use > 0.
            counters[7]--;
        }
    }

    public static final void setNextState(int nextId)
    {
        // Sets the repaint flag, clears sounds and the splash timer, and only records the request;
        // a later call in the same frame replaces it.
        counters[6] = 1;
        Resources.clearSounds();
        counters[3] = 0;
        nextState = nextId;
    }

    public static final void openScreen(int screenId)
    {
        // Screens exist only in state 2, so every screen request also requests that state.
        setNextState(2);
        pendingScreen = screenId;
    }

    public static final void returnToMenu()
    {
        // While RoadScene.ready is set, the call only clears that flag and stays in the game.
        if (!RoadScene.ready)
        {
            resetBoard();
            Settings.save();
            Settings.saved = false;
            // Settings mode 11 at step 2 is restored and then forced to mode 4 before the game is
            // left.
            if (gameMode == 1 && Settings.mode == 11 && Settings.step == 2)
            {
                Settings.restoreMode();
                Settings.mode = 4;
            }
            // Remembered so that resuming from screen 5 can restart the Settings sound.
            previousMode = gameMode;
            openScreen(5);
        }
        RoadScene.ready = false;
    }

    private static final void clearCurrentMenu()
    {
        menus[currentScreen] = null;
    }

    private static final void changeScreen()
    {
        // The screen being left loses its cached menu, so it is rebuilt on its next visit.
        clearCurrentMenu();

        // Only the first visit records a parent; revisiting from elsewhere keeps the original back
        // target.
        if (returnStates[pendingScreen] == 0)
        {
            returnStates[pendingScreen] = currentScreen;
        }

        currentScreen = pendingScreen;
        buildMenu(currentScreen);

        // The exit, pause and options screens stop music.
        if (currentScreen == 5 || currentScreen == 6 || currentScreen == 4)
        {
            Resources.stopMusic();
        }

        // The main menu frees the splash images and the language and sound menus. Screen 2 reads
        // titleImages[1], so it cannot be built again after this.
        if (currentScreen == 3)
        {
            titleImages = null;
            menus[1] = null;
            menus[2] = null;
        }

        // Score screens are filled after buildMenu has created them.
        buildScoreMenu();
        if (currentScreen == 5 && state == 9 && miniGame != null)
        {
            miniGame.request(6);
        }

        // After opening, the pending screen is cleared and the timer restarted, so the next tick
        // does not include the build time.
        menus[currentScreen].open();
        pendingScreen = 0;
        resetTimer();
    }

    private static final void applyNextState()
    {
        // Work needed on entering the requested state, done before state is switched.
        switch (nextState)
        {
            // State 3 also clears sounds and soft keys, then shares state 0's reset of the loading
            // counter.
            case 3:
                Resources.clearSounds();
                Resources.clearSoftKeys();
                // falls through
            case 0:
                counters[0] = 0;
                break;

            case 4:
                // The second splash sends its sound command and marks the menu event as already
                // sent (counters[10] = 2).
                sendCommand(0x30008, 1);
                counters[10] = 2;
                break;

            case 5:
                clearCurrentMenu();
                // Resuming: if the resume entry was offered and the last game was the Settings
                // one, its sound restarts.
                if (counters[5] != 0 && previousMode == 1)
                {
                    Settings.startSound();
                }
                if (counters[5] != 0)
                {
                    // Dropping the resume entry shifts later main-menu rows up by one, so the
                    // saved cursor moves with them. For example, row 2 becomes 1, and row 0
                    // becomes -1, which buildMenu stores as 0.
                    menuSelection[3]--;
                }
                counters[5] = 0;
                break;

            case 6:
            case 9:
            case 10:
                // The mini-game states and state 6 stop music, rearm the menu event and reset the
                // mini-game.
                Resources.stopMusic();
                counters[10] = 1;
                miniGame.reset();
                break;

            case 7:
            case 8:
                Resources.stopMusic();
                counters[10] = 1;
                // MenuSystem states load their labels here.
                showMenuScreen();
                break;

            default:
                break;
        }

        // The state is committed and the request cleared to the "none" value 1.
        state = nextState;
        nextState = 1;
        resetTimer();
    }

    /**
     * Starts a game in the given mode.
     * May first show a warning screen when a saved game does not fit.
     */
    private static final void startGameMode(int mode)
    {
        pendingCode = mode;
        // If a resume entry exists and a RoadScene game is past stage 100, a warning screen is
        // shown first: screen 21 when the track is not 45, screen 22 when the phase is not 1.
        // Confirming there clears counters[5], so the repeated call passes this check.
        if (counters[5] != 0 && gameMode == 2 &&
            RoadScene.stage >= 100)
        {
            if (RoadScene.trackId != 45)
            {
                openScreen(21);
                return;
            }
            if (RoadScene.phase != 1)
            {
                openScreen(22);
                return;
            }
        }

        // 0x66 is 102, the menu action for the Settings game.
        if (mode == 0x66)
        {
            gameMode = 1;
            // With a save, the mode restarts at 0 unless Settings can continue; without a save,
            // tip 8 is cleared.
            if (Settings.hasSave)
            {
                if (!Settings.canContinue())
                {
                    Settings.mode = 0;
                }
            }
            else
            {
                Settings.tips[8] = 0;
            }

            if (!Settings.hasSave)
            {
                Settings.startSettings();
            }
            else
            {
                Settings.hideSettings();
            }
            // The mini-game may run first. counters[8] = 5 makes it lead into the game, or back to
            // the menu on result 3.
            if (miniGame.request(3))
            {
                counters[8] = 5;
                setNextState(9);
            }
            else
            {
                setNextState(5);
            }
            // Runs after the state request, which does not take effect until the next update.
            Settings.refresh();
        }
        else
        {
            // Any other mode, 108 from the menu, starts RoadScene on track 45 from a reset.
            gameMode = 2;
            RoadScene.trackId = 45;
            RoadScene.reset();
            RoadScene.onRestart();

            if (miniGame.request(3))
            {
                counters[8] = 5;
                setNextState(9);
                return;
            }
            setNextState(5);
        }
    }
    
    /**
     * Processes menu selection changes and handles menu actions.
     */
    private static final void handleMenuSelection()
    {
        // update returns null when nothing happened, otherwise a pair of kind and id.
        TextBox menu = menus[currentScreen];
        int[] selection = menu.update(elapsedMs);
        
        // Send the menu event once on entering the other menu screens
        if (state == 2 && currentScreen != 2 && currentScreen != 1 &&
            currentScreen != 5 && currentScreen != 6 &&
            currentScreen != 7 && currentScreen != 4 &&
            pendingScreen == 0 && counters[10] == 1)
        {
            // Sent once per arming: counters[10] moves to 2 and stays there until something sets
            // it back to 1.
            sendCommand(0x40001, -1);
            counters[10] = 2;
        }
        
        if (selection != null)
        {
            // Kind 1 carries the action id of an activated row.
            if (selection[0] == 1)
            {
                int actionId = selection[1];
                
                // Ids 1 to 22 open that screen with its cursor reset to the first row.
                if (actionId > 0 && actionId < 23)
                {
                    menuSelection[actionId] = 0;
                    openScreen(actionId);
                }
                else if (actionId == 0x68)
                {
                    // 0x68 is 104, the entry added when slot data 5 exists; it enters MenuSystem
                    // state 8.
                    setNextState(8);
                }
                else if (actionId == 0x6d)
                {
                    // 0x6d is 109, the mini-game row. It runs only if the mini-game accepts
                    // request 4, and then returns to screen 3.
                    if (miniGame.request(4))
                    {
                        counters[8] = 2;
                        counters[9] = 3;
                        setNextState(9);
                    }
                }
                else if (actionId == 110)
                {
                    // 110 is the restart row of the pause screen, offered only for RoadScene.
                    RoadScene.reset();
                    RoadScene.onRestart();
                    setNextState(5);
                }
                else if (actionId == 102)
                {
                    startGameMode(102);
                }
                else if (actionId == 108)
                {
                    startGameMode(108);
                }
                else if (actionId == 0x6b)
                {
                    // 0x6b is 107, the resume row. The game state is re-entered and its own resume
                    // or sound call follows.
                    miniGame.request(7);
                    setNextState(5);
                    
                    if (gameMode == 2)
                    {
                        RoadScene.resume();
                    }
                    else
                    {
                        Settings.startSound();
                    }
                }
                else if (actionId == 0x6a)
                {
                    // Choice 2 is the sound option; turning sound on only has an effect when
                    // the sound level is nonzero.
                    Resources.setLevel(menu.getChoice(2));
                    // Sound is stopped and the event is sent only when the new level is nonzero.
                    boolean useSound = Resources.getSoundLevel() != 0;
                    if (useSound)
                    {
                        Resources.stopMusic();
                        sendCommand(0x40002, 1);
                    }
                }
                else if (actionId == 100)
                {
                    // 100 comes from the first-run language list: apply the language, rebuild UI
                    // text and bindings, then ask about sound.
                    counters[4] = menu.selected;
                    Resources.setLanguage(counters[4]);
                    if (debugMode)
                    {
                        checkCode();
                    }
                    RoadScene.initUi();
                    initBindings();
                    showSoundScreen();
                }
                else if (actionId == 101)
                {
                    // 101 comes from the language list inside options. switchState returns to
                    // screen 6, and replacing the whole menu cache makes every screen rebuild with
                    // the new texts. Screen 7 is rebuilt at once because it stays current until
                    // screen 6 opens.
                    counters[4] = menu.selected;
                    Resources.setLanguage(counters[4]);
                    switchState(2, 6);
                    if (debugMode)
                    {
                        boolean checkState = checkPassed;
                        checkCode();
                        if (checkState != checkPassed)
                        {
                            RoadScene.initUi();
                        }
                    }
                    initBindings();
                    menus = new TextBox[23];
                    buildMenu(7);
                    refreshOptions();
                }
            }
            else if (selection[0] == 0)
            {
                // Kind 0 carries a command id. Id 2 confirms on the dialog screens below.
                int actionId = selection[1];
                
                switch (currentScreen)
                {
                    // Confirming screen 8 marks the round finished and returns to the main menu.
                    // switchState then counts the round and commits it.
                    case 8:
                        if (actionId == 2)
                        {
                            counters[2] = 1;
                            switchState(2, 3);
                            break;
                        }
                        openScreen(returnStates[currentScreen]);
                        break;
                    
                    // Screen 2 is the sound question. After it, switchState(3, -1) starts the
                    // first splash.
                    case 2:
                        if (actionId == 2)
                        {
                            // Choice 2 turns sound on at level 3 only when sound is off; any
                            // other choice sets level 0.
                            if (Resources.getSoundLevel() == 0)
                            {
                                Resources.setLevel(3);
                            }
                        }
                        else
                        {
                            Resources.setLevel(0);
                        }
                        switchState(3, -1);
                        break;
                    
                    // Any command on the main menu opens screen 4.
                    case 3:
                        openScreen(4);
                        break;
                    
                    case 4:
                    case 17:
                        if (actionId == 2)
                        {
                            // Confirming screen 4 or 17 asks the instance to exit.
                            getInstance().exitRequested = true;
                            break;
                        }
                        openScreen(returnStates[currentScreen]);
                        break;
                    
                    case 6:
                        switchState(2, returnStates[currentScreen]);
                        break;
                    
                    // Leaving the pause screen offers the resume row on the main menu via
                    // counters[5] = 1.
                    case 5:
                        miniGame.request(5);
                        counters[5] = 1;
                        switchState(2, 3);
                        break;
                    
                    case 22:
                        if (actionId == 2)
                        {
                            // Confirming a warning drops the resume row, together with its cursor
                            // shift, and starts the remembered mode again.
                            if (counters[5] != 0)
                            {
                                menuSelection[3]--;
                            }
                            counters[5] = 0;
                            startGameMode(pendingCode);
                            break;
                        }
                        openScreen(returnStates[currentScreen]);
                        break;
                    
                    case 21:
                        if (actionId == 2)
                        {
                            if (counters[5] != 0)
                            {
                                menuSelection[3]--;
                            }
                            counters[5] = 0;
                            startGameMode(pendingCode);
                            break;
                        }
                        openScreen(returnStates[currentScreen]);
                        break;
                    
                    default:
                        // On other screens, command 5 goes back to the parent screen.
                        if (actionId == 5)
                        {
                            openScreen(returnStates[currentScreen]);
                        }
                        break;
                }
            }
        }
        
        // Sound choices of screens 5 and 6 are refreshed on every menu tick.
        tickMenus();
    }
    
    /**
     * Blocks input for two frames, marks a repaint and restarts the sound.
     */
    public static final void resetBoard()
    {
        // Two frames of input are blocked, and the repaint flag is set as in setNextState.
        counters[7] = 2;
        Resources.clearSounds();
        counters[6] = 1;
        Resources.startSound();
    }
    
    /**
     * Advances through intro/loading sequence.
     */
    private static final void advanceIntro()
    {
        // counters[0] goes 0, 10, …, 100, one step per tick; paintScreen draws it as progress.
        // Steps 0, 30, 60 and 90 only advance the bar.
        int step = counters[0];
        
        // Step 10 loads the save before texts and bindings are built, because loadGame sets the
        // language.
        if (step == 10)
        {
            Sprite.releaseAll();
            loadGame();
            
            if (debugMode && counters[1] != 0)
            {
                checkCode();
            }
            
            RoadScene.initUi();
            initBindings();
        }
        else if (step == 20)
        {
            titleImages = new Image[3];
            titleImages[0] = Resources.getImage(0x30000);
            titleImages[1] = Sprite.loadImage(0x50004);
            titleImages[2] = Resources.getImage(0x20000);
            centerImage = Resources.getImage(0x10001);
        }
        else if (step == 30)
        {
        }
        else if (step == 40)
        {
            // The track data is loaded with 38, the same index from which screen 19 reads its
            // seven segment lengths.
            RoadScene.loadTrack(Resources.loadBytes(0x10000), 38);
        }
        else
        {
            if (step == 50)
            {
                Settings.reset();
                Settings.init();
            }
            else
            {
                if (step == 60)
                {
                }
                else if (step == 70)
                {
                    // The mini-game exists only from step 70, before any menu can use it.
                    initMiniGame();
                }
                else if (step == 80)
                {
                    backgroundImage = Sprite.loadImage(0x160001);
                }
            }
        }
        
        counters[0] += 10;
        
        // At 100, loading ends. Without a known language (counters[1] = 0) the language list
        // opens; otherwise the sound question follows.
        if (counters[0] == 100)
        {
            if (counters[1] == 0)
            {
                openScreen(1);
                return;
            }
            
            showSoundScreen();
        }
    }
    
    /**
     * Shows the mini-game if it asks for it, otherwise opens screen 2, the sound question.
     */
    private static final void showSoundScreen()
    {
        // If the mini-game takes request 2, it runs first and then returns to screen 2 via
        // counters 8 = 2 and 9 = 2.
        if (miniGame.request(2))
        {
            setNextState(9);
            counters[8] = 2;
            counters[9] = 2;
        }
        else
        {
            openScreen(2);
        }
    }
    
    /**
     * Switches to a new state with optional screen transition.
     */
    public static final void switchState(int newState, int screenId)
    {
        // A bonus result skips the high-score update and changes the pause argument passed around
        // Settings.prepare.
        boolean resume = !bonusFlag;
        RoadScene.bannerTimer = 0;
        
        resetBoard();
        
        if (!secretUnlocked && resume)
        {
            updateHighScores();
        }
        
        // A finished round increments the round number, commits it, and drops the resume row with
        // its cursor shift.
        if (counters[2] == 1)
        {
            roundNumber++;
            Settings.commitRound();
            RoadScene.titleShown = false;
            
            if (counters[5] != 0)
            {
                menuSelection[3]--;
            }
            
            counters[2] = 0;
            counters[5] = 0;
        }
        
        // Pausing is set from resume only for Settings.prepare; afterwards it is always set to
        // true.
        Resources.setPaused(resume);
        Settings.prepare();
        Resources.setPaused(true);
        // Progress is saved on every switch.
        saveGame();
        resetTimer();
        // State and screen are set directly instead of through setNextState, so the splash timer
        // is not reset here.
        nextState = newState;
        pendingScreen = screenId;
    }
    
    /**
     * Refreshes menus 6 and 5 with the current sound state.
     */
    private static final void tickMenus()
    {
        int soundOn = Resources.getSoundLevel();
        
        // The sound level is reduced to 0 or 1 for the menus.
        if (soundOn > 1)
        {
            // The choice has two positions, so any level above 1 shows as 1.
            soundOn = 1;
        }
        
        // The loop visits screen 6 first and then screen 5, the two menus built with
        // addOptionMenu.
        int i = 2;
        int menuIdx = 6;
        
        while (--i >= 0)
        {
            if (menus[menuIdx] != null)
            {
                menus[menuIdx].tick(2, soundOn);
            }
            menuIdx = 5;
        }
    }
    
    /**
     * Saves game state to record storage.
     */
    private static final void saveGame()
    {
        // Record layout: three bytes, one int, five groups of three ints, and 13 tip bytes, giving
        // 1+1+1+4+60+13 = 80 bytes.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        
        // Field order must match loadGame exactly. Sound level and language are written as one
        // byte each, so only values 0 to 255 survive a save.
        try
        {
            dos.writeBoolean(RoadScene.titleShown);
            dos.write(Resources.getSoundLevel());
            dos.write(counters[4]);
            dos.writeInt(roundNumber);
            
            // Entries are written from index 4 down to 0; loadGame reads them in the same order.
            for (int i = 5; --i >= 0; )
            {
                dos.writeInt(bestRounds[i]);
                dos.writeInt(scoreTables[0][i]);
                dos.writeInt(scoreTables[1][i]);
            }
            
            for (int i = 13; --i >= 0; )
            {
                dos.writeByte(Settings.tips[i]);
            }
            
            dos.close();
        }
        catch (Exception e)
        {
        }
        
        // The record is written even if writing failed, with whatever bytes reached the buffer.
        Resources.writeRecord("s", bos.toByteArray());
    }
    
    /**
     * Forwards an event when sound is on; -1 stops the music instead.
     */
    public static final boolean sendCommand(int cmd, int value)
    {
        // Always returns true; with sound off nothing is sent.
        if (Resources.getSoundLevel() != 0)
        {
            // -1 stops music instead of queuing anything.
            if (cmd == -1)
            {
                Resources.stopMusic();
            }
            else
            {
                Resources.queueSound(cmd, value);
                Resources.playSounds();
            }
        }
        
        // The result is true whether or not a command was sent.
        return true;
    }
    
    /**
     * Records the current results and sorts both score tables.
     */
    private static final void updateHighScores()
    {
        int score = Settings.getScore();
        int distance = RoadScene.currentScore();
        boolean found = false;
        int[] scores = scoreTables[1];
        int[] miles = scoreTables[0];
        
        // Only a score above the lowest kept entry changes the table.
        if (score > scores[4])
        {
            // If this round already has an entry, that entry is raised only when the new score is
            // higher. Otherwise the score replaces the last entry; for example, [90,70,50,30,20]
            // with score 60 in a new round gives [90,70,50,30,60] before sorting.
            for (int i = 5; --i >= 0; )
            {
                if (bestRounds[i] == roundNumber)
                {
                    found = true;
                    if (score > scores[i])
                    {
                        scores[i] = score;
                    }
                }
            }
            
            if (!found)
            {
                bestRounds[4] = roundNumber;
                scores[4] = score;
            }
        }
        
        // The distance table keeps the larger of its lowest entry and the current distance.
        miles[4] = Math.max(miles[4], distance);
        
        // A bubble sort orders both tables descending in the same passes, and bestRounds moves
        // with the scores. The example above becomes [90,70,60,50,30].
        for (int i = 0; i < 4; i++)
        {
            for (int j = 0; j < 4 - i; j++)
            {
                if (scores[j + 1] > scores[j])
                {
                    int tmp = scores[j];
                    scores[j] = scores[j + 1];
                    scores[j + 1] = tmp;
                    tmp = bestRounds[j];
                    bestRounds[j] = bestRounds[j + 1];
                    bestRounds[j + 1] = tmp;
                }
                
                if (miles[j + 1] > miles[j])
                {
                    int tmp = miles[j];
                    miles[j] = miles[j + 1];
                    miles[j + 1] = tmp;
                }
            }
        }
    }
    
    /**
     * Loads game state from record storage.
     */
    private static final void loadGame()
    {
        // Defaults are set first, so a missing or short record leaves sound level 3, round 1 and
        // the start language.
        byte[] recordData = Resources.readRecord("s");
        Resources.setLevel(3);
        roundNumber = 1;
        counters[4] = Resources.startLanguage();
        counters[1] = 0;
        
        // The language list is skipped when slot data 7 exists or only one language is available.
        if (Resources.getSlotData(7) != null || Resources.getLanguages().length == 1)
        {
            counters[1] = 1;
        }
        
        if (recordData != null)
        {
            try
            {
                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(recordData));
                RoadScene.titleShown = dis.readBoolean();
                Resources.setLevel(dis.read());
                // Any stored record also skips the language list.
                counters[1] = 1;
                // read() returns 0 to 255, matching the single byte written by saveGame.
                counters[4] = dis.read();
                Resources.setLanguage(counters[4]);
                roundNumber = dis.readInt();
                
                for (int i = 5; --i >= 0; )
                {
                    bestRounds[i] = dis.readInt();
                    scoreTables[0][i] = dis.readInt();
                    scoreTables[1][i] = dis.readInt();
                }
                
                for (int i = 13; --i >= 0; )
                {
                    Settings.tips[i] = dis.readByte();
                }
                
                // A failure partway leaves the fields read so far and defaults for the rest.
                dis.close();
            }
            catch (Exception e)
            {
            }
        }
    }
    
    /**
     * Draws the background image with tiling.
     */
    public static final void drawBackground(Graphics g, boolean hideBacking)
    {
        int h = Resources.getScreenHeight();
        int w = Resources.getScreenWidth();
        
        // The gradient is drawn first and then the tiled background image over it.
        TextBox.drawGradient(g, 0, 13670964, 6699277, 1);
        RoadScene.drawTiles(g, backgroundImage, 0, 0, w, h);
        
        // When the flag is true, centerImage is drawn centred on the screen.
        if (hideBacking)
        {
            g.drawImage(centerImage, w >> 1, h >> 1, Graphics.HCENTER | Graphics.VCENTER);
        }
    }
    
    /**
     * Paints the current screen based on game state.
     */
    public final void paintScreen(Graphics g)
    {
        int w = Resources.getScreenWidth();
        int h = Resources.getScreenHeight();
        
        switch (state)
        {
            // Loading draws a white screen with the progress value from counters[0].
            case 0:
                g.setColor(0x00FFFFFF);
                g.fillRect(0, 0, w, h);
                TextBox.drawProgress(g, counters[0], true);
                break;
            
            case 2:
            case 6:
                int panelH = menus[currentScreen].height;
                // The menu is drawn at h - panelY, leaving one font height free below it. For
                // example, h 320, menu height 200 and font 16 put the menu at y 104 and the
                // main-menu image centre at (320 - 216) >> 1 = 52.
                int panelY = panelH + Resources.getFontHeight();
                
                // The language and sound screens use a plain white background.
                if (currentScreen == 1 || currentScreen == 2)
                {
                    g.setColor(0x00FFFFFF);
                    g.fillRect(0, 0, w, h);
                }
                else
                {
                    drawBackground(g, false);
                    if (currentScreen == 3)
                    {
                        g.drawImage(centerImage, w >> 1, h - panelY >> 1, Graphics.HCENTER | Graphics.VCENTER);
                    }
                }
                
                menus[currentScreen].draw(g, 0, h - panelY);
                break;
            
            // Splash states draw titleImages[0] or [2] centred on white.
            case 3:
                g.setColor(0x00FFFFFF);
                g.fillRect(0, 0, w, h);
                g.drawImage(titleImages[0], w >> 1, h >> 1, Graphics.HCENTER | Graphics.VCENTER);
                break;
            
            case 4:
                g.setColor(0x00FFFFFF);
                g.fillRect(0, 0, w, h);
                g.drawImage(titleImages[2], w >> 1, h >> 1, Graphics.HCENTER | Graphics.VCENTER);
                break;
            
            case 5:
                // The game is drawn by RoadScene when gameMode is 2, otherwise by Settings.
                if (gameMode == 2)
                {
                    RoadScene.renderGame(g);
                    break;
                }
                Settings.draw(g);
                break;
            
            case 9:
            case 10:
                if (!hideBoard)
                {
                    drawBackground(g, false);
                    miniGame.draw(g);
                }
                break;
            
            case 7:
            case 8:
                drawBackground(g, false);
                MenuSystem.draw(g);
                break;
        }
        
        // Repaint requests last until one frame has been painted.
        if (counters[6] == 1)
        {
            counters[6] = 0;
        }
    }
    
    /**
     * Initializes key bindings for action mapping.
     */
    private static final void initBindings()
    {
        // The HUD image is loaded only once; the bindings below are applied again on every call,
        // which runs after each language change.
        if (hudImage == null)
        {
            hudImage = Sprite.loadImage(0x50002);
        }
        
        Resources.bindKey(3, 141, 1);
        Resources.bindKey(4, 142, 1);
        Resources.bindKey(8, 143, 4);
        
        Resources.bindKey(10, 144, 2);
        Resources.bindKey(21, 145, 0);
        Resources.bindKey(13, 155, 2);
        Resources.bindKey(1, 146, 0);
        Resources.bindKey(0, 147, 0);
        Resources.bindKey(2, 148, 0);
        Resources.bindKey(5, 149, 2);
        Resources.bindKey(6, 150, 3);
        Resources.bindKey(7, 151, 2);
        Resources.bindKey(9, 152, 2);
        Resources.bindKey(11, 153, 2);
        Resources.bindKey(14, 156, 0);
        Resources.bindKey(22, 157, 0);
        Resources.bindKey(23, 158, 0);
        Resources.bindKey(25, 159, 2);
        Resources.bindKey(12, 154, 0);
    }

    /**
     * Creates and configures menu screens
     */
    private static final void buildMenu(int id)
    {
        int h = Resources.getScreenHeight();
        int menuH = h - Resources.getFontHeight();

        // Cached menus are reused, except for screens 3 and 5, whose rows depend on counters[5],
        // gameMode and the mini-game status.
        if (menus[id] == null || id == 5 || id == 3)
        {
            InputHandler.flushKeys();
            TextBox menu = new TextBox();

            if (id == 3)
            {
                menu.setLayout(0, 10, 0);
                menu.setCursor(0, 0);
                menu.setCursor(6, 1);

                int slot = 0;
                // The mini-game row, when the mini-game offers status text, takes slot 0 and
                // pushes the other rows down.
                String gameText = miniGame.getStatusText();
                if (gameText != null)
                {
                    slot++;
                    menu.addItem(0, 0, gameText, noAction(), 0x6d);
                }

                if (counters[5] != 0)
                {
                    menu.addItem(slot, 0, Resources.getText(5), noAction(), 107);
                    // Only the first build after leaving the pause screen puts the cursor on the
                    // resume row. counters[5] then counts on (2, 3, …), so later builds keep the
                    // saved cursor.
                    if (counters[5]++ == 1)
                    {
                        menuSelection[3] = (byte)slot;
                    }
                    slot++;
                }

                menu.addItem(slot++, 0, Resources.getText(4), noAction(), 108);
                menu.addItem(slot++, 0, Resources.getText(3), noAction(), 102);
                menu.addItem(slot++, 0, Resources.getText(6), noAction(), 14);
                menu.addItem(slot++, 0, Resources.getText(9), noAction(), 6);

                // The MenuSystem row (action 104) is added only when slot data 5 exists.
                if (Resources.getSlotData(5) != null)
                {
                    menu.addItem(slot++, 0, Resources.getText(161), noAction(), 104);
                }

                menu.addItem(slot++, 0, Resources.getText(12), noAction(), 9);
                menu.addItem(slot, 0, Resources.getText(10), noAction(), 10);
                // The menu is shortened by the image height plus 16 so that centerImage fits above
                // it.
                menuH -= (centerImage.getHeight() + 16);
            }
            else if (id == 1)
            {
                // First-run language list: one row per language, labelled from column 0; each row
                // sends action 100.
                String[][] menuTable = Resources.getLanguages();
                menu.setLayout(0, menuTable.length, 3);
                menu.setCursor(0, 0);

                for (int i = menuTable.length; --i >= 0; )
                {
                    menu.addItem(i, 0, menuTable[i][0], (Image[])null, 100);
                }

                menu.setStyle(RoadScene.plainStyle);
                menu.background = 0x90C0D6;
            }
            else if (id == 2)
            {
                // Sound question: a decorated first row, then text 140.
                menu.setLayout(1, 2, 3);
                menu.setCursor(2, 0);
                menu.setCursor(7, 1);

                Image[] subTitle = new Image[3];
                subTitle[0] = titleImages[1];
                subTitle[1] = titleImages[1];
                subTitle[2] = titleImages[1];

                menu.addItem(0, 1, "\\n", subTitle, -1);
                menu.addItem(1, 1, Resources.getText(140), (Image[])null, -1);
                menu.setStyle(RoadScene.plainStyle);
            }
            else if (id == 4)
            {
                // Screen 4 asks the exit question that is confirmed with command 2.
                menu.setLayout(1, 1, 3);
                menu.setTitle(Resources.getText(13), null, 1);
                menu.setCursor(2, 0);
                menu.setCursor(7, 1);
                menu.addItem(0, 1, Resources.getText(22), (Image[])null, -1);
            }
            else if (id == 21)
            {
                // Screens 21 and 22 share a title and differ only in their message.
                menu.setLayout(1, 1, 3);
                menu.setTitle(Resources.getText(132), null, 1);
                menu.setCursor(2, 0);
                menu.setCursor(7, 1);
                menu.addItem(0, 1, Resources.getText(133), (Image[])null, -1);
            }
            else if (id == 22)
            {
                menu.setLayout(1, 1, 3);
                menu.setTitle(Resources.getText(132), null, 1);
                menu.setCursor(2, 0);
                menu.setCursor(7, 1);
                menu.addItem(0, 1, Resources.getText(134), (Image[])null, -1);
            }
            else if (id == 5)
            {
                // Pause screen: resume, restart only for RoadScene, then the sound choice. Its
                // cursor always starts at the first row.
                menu.setLayout(0, 4, 0);
                menu.setTitle(Resources.getText(14), null, 1);
                menu.setCursor(0, 0);
                menu.setCursor(13, 1);
                menu.addItem(0, 0, Resources.getText(16), noAction(), 107);
                if (gameMode == 2)
                {
                    menu.addItem(1, 0, Resources.getText(23), noAction(), 110);
                }
                addOptionMenu(menu);
                menuSelection[5] = 0;
            }
            else if (id == 6)
            {
                // Options screen: row 0 opens screen 8, then the sound choice, and the language
                // row only when there is more than one language.
                menu.setLayout(0, 5, 0);
                menu.setTitle(Resources.getText(9), null, 1);
                menu.setCursor(0, 0);
                menu.setCursor(5, 1);
                menu.addItem(0, 0, Resources.getText(15), noAction(), 8);
                addOptionMenu(menu);
                if (Resources.getLanguages().length > 1)
                {
                    menu.addItem(3, 0, Resources.getText(11), noAction(), 7);
                }
            }
            else if (id == 7)
            {
                // Language list inside options; its rows send action 101.
                String[][] menuTable = Resources.getLanguages();
                menu.setLayout(0, menuTable.length, 3);
                menu.setTitle(Resources.getText(11), null, 1);
                menu.setCursor(0, 0);
                menu.setCursor(5, 1);

                for (int i = menuTable.length; --i >= 0; )
                {
                    menu.addItem(i, 0, menuTable[i][0], (Image[])null, 101);
                }

                if (debugMode)
                {
                    menu.setStyle(RoadScene.plainStyle);
                }
            }
            else if (id == 8)
            {
                menu.setLayout(1, 1, 3);
                menu.setTitle(Resources.getText(15), null, 1);
                menu.setCursor(2, 0);
                menu.setCursor(7, 1);
                menu.addItem(0, 1, Resources.getText(17), (Image[])null, -1);
            }
            else if (id == 9)
            {
                // Rows open screens 11, 12, 13 and 19.
                menu.setLayout(0, 4, 0);
                menu.setTitle(Resources.getText(12), null, 1);
                menu.setCursor(0, 0);
                menu.setCursor(5, 1);
                menu.addItem(0, 0, Resources.getText(24), noAction(), 11);
                menu.addItem(1, 0, Resources.getText(26), noAction(), 12);
                menu.addItem(2, 0, Resources.getText(28), noAction(), 13);
                menu.addItem(3, 0, Resources.getText(30), noAction(), 19);
            }
            else if (id == 10)
            {
                // Screen 10's text depends on bonusFlag, and a second row with text 20 is added
                // below it.
                if (bonusFlag)
                {
                    menu = buildSimpleMenu(10, 19);
                }
                else
                {
                    menu = buildSimpleMenu(10, 18);
                }
                menu.addItem(1, 1, Resources.getText(20), (Image[])null, -1);
            }
            else if (id == 11)
            {
                menu = buildSimpleMenu(24, 25);
            }
            else if (id == 12)
            {
                menu = buildSimpleMenu(26, 27);
            }
            else if (id == 19)
            {
                menu.setLayout(1, 1, 0);
                menu.setTitle(Resources.getText(30), null, 1);
                String[] miles = new String[7];

                for (int i = miles.length; --i >= 0; )
                {
                    // Each of the seven segment lengths from index 38 is divided by 768; for
                    // example, 7680 is shown as 10.
                    int realLength = RoadScene.segmentLengths[38 + i] / 768;
                    miles[i] = Integer.toString(realLength);
                }

                menu.addItem(0, 1, Resources.formatText(Resources.getText(31), miles), (Image[])null, -1);
                menu.setCursor(5, 1);
            }
            else if (id == 13)
            {
                menu = buildSimpleMenu(28, 29);
            }
            else if (id == 20)
            {
                menu = buildSimpleMenu(40, 40);
            }
            else if (id == 14)
            {
                // Rows open score screens 15 and 16.
                menu.setLayout(0, 2, 0);
                menu.setTitle(Resources.getText(6), null, 1);
                menu.addItem(0, 0, Resources.getText(7), (Image[])null, 15);
                menu.addItem(1, 0, Resources.getText(8), (Image[])null, 16);
                menu.setCursor(0, 0);
                menu.setCursor(5, 1);
            }
            else if (id == 15)
            {
                // Screen 15 starts empty; buildScoreMenu adds its rows.
                menu.setLayout(1, 5, 0);
                menu.setTitle(Resources.getText(7), null, 1);
                menu.setCursor(5, 1);
            }
            else
            {
                // Screen 16, and any id not handled above, becomes an empty five-row list titled
                // with text 8.
                menu.setLayout(1, 5, 0);
                menu.setTitle(Resources.getText(8), null, 1);
                menu.setCursor(5, 1);
            }

            menu.setSize(Resources.getScreenWidth(), menuH);
            menus[id] = menu;
        }

        // A -1 cursor left by the resume-row shift is clamped to 0 before being applied.
        menuSelection[id] = (byte)Math.max(menuSelection[id], 0);
        menus[id].setIndex(menuSelection[id]);
        tickMenus();
    }

    /**
     * Updates and populates high score menu tables
     */
    private static final void buildScoreMenu()
    {
        // Screen 15 lists the distance table and screen 16 the score table, ranked 1 to 5 from
        // index 0.
        if (currentScreen == 15 || currentScreen == 16)
        {
            int[] scores = scoreTables[1];
            if (currentScreen == 15)
            {
                scores = scoreTables[0];
            }
            String scoreTemplate = Resources.getText(32);
            for (int i = 5; --i >= 0; )
            {
                String[] values = new String[]{
                    Integer.toString(i + 1),
                    Integer.toString(scores[i])
                };

                menus[currentScreen].addItem(i, 1,
                        Resources.formatText(scoreTemplate, values), (Image[])null, -1);
            }

            // Size is set again after the rows are added.
            int height = Resources.getScreenHeight();
            int menuHeight = height - Resources.getFontHeight();
            menus[currentScreen].setSize(Resources.getScreenWidth(), menuHeight);
        }
    }

    /**
     * Creates a simple informational menu with single item
     */
    private static final TextBox buildSimpleMenu(int titleId, int itemId)
    {
        // One-message screens: three rows tall, title and text looked up by id.
        TextBox menu = new TextBox();
        menu.setLayout(1, 3, 0);
        menu.setTitle(Resources.getText(titleId), null, 1);
        menu.addItem(0, 1, Resources.getText(itemId), (Image[])null, -1);
        menu.setCursor(5, 1);
        return menu;
    }

    /**
     * Passed wherever a row takes no sprite.
     */
    public static final Sprite noAction()
    {
        return null;
    }

    private static final void addOptionMenu(TextBox menu)
    {
        // The sound choice sits on row 2 with action 106, where getChoice(2) reads it, and
        // tickMenus sets it from the sound level.
        String[] choices = new String[2];
        choices[0] = Resources.getText(137);
        choices[1] = Resources.getText(138);
        menu.addChoice(2, Resources.getText(139), noAction(), choices, null, 106);
    }
}

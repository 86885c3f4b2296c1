/*
 * Runs the game's whole user interface as a state machine inside paint: each call draws the screen
 * chosen by screenState, and most screens then poll one queued key action and may switch state.
 * Key and pointer events turn raw input into action bits and push them into a three-slot static
 * ring buffer, which the draw methods drain with pollKey. In the play state (4), paint hands
 * update and rendering to GameState, and the camera methods keep a 10-bit fixed-point view centred
 * on the player and clamped to the map. The purchase screens send an SMS through SmsSender and
 * wait; onSendResult or a 20-second timeout in paint moves each waiting state to its result state.
 * The first paint must run before the rest, since it measures the font and drawSplash loads the
 * records and the loading sprite that later screens use.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import tjge.GameMIDlet;

/**
 * Full-screen MIDP canvas. Because all screen logic runs inside paint, screens advance only as
 * often as paint is called, and frame counts below mean paint calls.
 */
public final class PacmanCanvas extends Canvas {

    /**
     * Largest camera move per followCamera call, in fixed point: 10240 >> 10 is 10 pixels. The
     * constructor halves it to 5 pixels on the smallest screen class.
     */
    public static int maxScrollX = 10240;
    public static int maxScrollY = 10240;
    /**
     * These defaults are replaced in the constructor by the measured size.
     */
    public static int screenWidth = 176;
    public static int screenHeight = 208;
    /**
     * Playfield height; the constructor sets it to screenHeight minus a 28-pixel bottom band.
     */
    public static int gameAreaHeight = 208;
    /**
     * Eight main-menu labels. Their index order matches cases 0 to 7 in handleMenuInput, and the
     * cursor is clamped to 7.
     */
    public static final String[] menuMain = {"\u0412\u0435\u0440\u043d\u0443\u0442\u044c\u0441\u044f \u0432 \u0438\u0433\u0440\u0443", "\u041d\u043e\u0432\u0430\u044f \u0438\u0433\u0440\u0430", "\u041f\u0440\u043e\u0434\u043e\u043b\u0436\u0438\u0442\u044c", "\u0420\u0435\u043a\u043e\u0440\u0434\u044b", "\u041c\u0430\u0433\u0430\u0437\u0438\u043d", "\u041f\u043e\u043c\u043e\u0449\u044c", "\u041e\u0431 \u0438\u0433\u0440\u0435", "\u0412\u044b\u0445\u043e\u0434"};
    /**
     * Soft-key labels picked by index. Entries 0 and 1 are a confirm/back pair. Entry 2 is the
     * left label while more pages follow and entry 4 on the last page. Entry 3 is the right label
     * on list screens, and entry 5 stands alone on result screens.
     */
    public static final String[] dialogButtons = {"\u041e\u043a", "(3) \u041d\u0430\u0437\u0430\u0434", "\u0414\u0430\u043b\u0435\u0435", "(3) \u041d\u0430\u0437\u0430\u0434", "\u041d\u0430\u0437\u0430\u0434", "(1) \u041e\u043a"};
    /**
     * Entry 0 is drawn as the title; drawScrollList pages the rest from listStart, so the array
     * must keep an odd length.
     */
    public static final String[] aboutItems = {"\u041e\u0431 \u0438\u0433\u0440\u0435", "Crazy Pacman", "", "\u041f\u0435\u0440\u0435\u0432\u043e\u0434 \u043e\u0442 Rovan", " "};
    public static String[] controlsHelp;
    // Camera and actor positions are fixed point with 10 fractional bits.
    public int cameraX;
    public int cameraY;
    /**
     * Screen size in fixed point; half of each value is subtracted from the player position to
     * centre the view.
     */
    private int viewWidthFixed;
    private int viewHeightFixed;
    /**
     * Per-call camera step set by followCamera; it is zero whenever the camera snaps straight to
     * its target.
     */
    private int scrollStepX;
    private int scrollStepY;
    /**
     * Camera target in fixed point. followCamera recomputes it from the player on each call unless
     * cameraFollowing is true, in which case the previous target is kept.
     */
    private int targetCameraX;
    private int targetCameraY;
    private boolean cameraFollowing;
    /**
     * Current level number, persisted as stat 0. nextLevel treats 6 as the last level before the
     * buy-life screen.
     */
    public int selectedSlot;
    /**
     * Last mapped action. It is not cleared on key release; in play it is zeroed once more than 20
     * paints pass without input.
     */
    public int keyAction;
    private int idleTicks;
    /**
     * True while paint runs its screen switch; set back to false only when the switch finishes
     * without an exception.
     */
    private boolean painting;
    /**
     * Handshake with the loading screens: resetMenu and selectLevel raise it only after their work
     * is done, and drawLoading and drawLoadingScreen keep looping the walker until it is set.
     */
    private boolean initPending;
    private boolean levelStarted;
    public int fireLeft;
    public int fireRight;
    public int fireTop;
    public int fireBottom;
    public int menuLeft;
    public int menuRight;
    public int menuTop;
    public int menuBottom;
    /**
     * Screen code dispatched by paint; each wait, prompt and result screen of the purchase flows
     * has its own code.
     */
    public int screenState;
    /**
     * Incremented on every paint; drawNoSave counts from the reset made in handleMenuInput.
     */
    public int frameCounter;
    /**
     * Absolute index into menuMain, not a row on screen.
     */
    public int cursorIndex;
    /**
     * First selectable menu index. openMenu(1, 1) hides entry 0, while openMenu(0, 0), used when
     * pausing play, shows it.
     */
    public int scrollOffset;
    public Dialog dialog;
    public static int screenSizeClass;
    public GameMIDlet midlet;
    public Popup popup;
    public Actor cursorLeft;
    public Actor cursorRight;
    /**
     * Pacman sprite that walks across the loading screens and along the menu ground line; created
     * once by initResources.
     */
    public Pacman loadingBar;
    /**
     * Three path followers created on the first openMenu and restarted at staggered positions off
     * the left edge each time the menu opens.
     */
    public PathFollower[] sprites;
    public GameState level;
    /**
     * Time an SMS send was started. The wait screens give up once more than 20 whole seconds have
     * passed.
     */
    private long timestamp;
    // Three-slot ring buffer of pending key actions.
    private static int[] keyQueue;
    /**
     * Head is the next slot written and tail the next slot read; equal indexes mean the queue is
     * empty.
     */
    private static int keyQueueHead;
    private static int keyQueueTail;
    /**
     * Both start at -1. paint measures them on its first call, keyed on lineHeight < 0, so layout
     * code must not run before then.
     */
    public static int charWidth;
    public static int lineHeight;
    public static Font font;
    /**
     * Title animation state: drop position, drop speed and the bounce countdown. resetMenu sets
     * them to 0, 5 and 5.
     */
    public static int itemY;
    public static int itemSpeed;
    public static int exitTimer;
    /**
     * Number of rows the main menu has scrolled past scrollOffset; the first drawn row is
     * scrollOffset + scrollBase.
     */
    public static int scrollBase;
    /**
     * Number of menu rows that fit on screen. drawMainMenu recounts it each frame and
     * handleMenuInput then reads it to decide when to scroll.
     */
    public static int visibleCount;
    /**
     * Paging state shared by drawRecords and drawScrollList and kept between visits because it is
     * static.
     */
    public static int pageCount;
    public static int pageStart;
    public static int itemsPerPage;
    public static int itemSpacing;
    /**
     * Index of the first item on the current scroll-list page; 1 skips the title at index 0.
     */
    public static int listStart;
    public static int lastPointerX;
    public static int lastPointerY;
    public static boolean dragging;
    /**
     * Second and third values passed to showDialog; sendRetrySms inserts them into the message
     * parameters.
     */
    private static int scoreA;
    private static int scoreB;
    /**
     * Limit fields in the order isExpired reads the calendar: year, month, day, hour, minute,
     * second.
     */
    public static int[] clockLimit;

    /**
     * Classifies by width only; height is ignored. A width of 128 gives class 3, 176 gives 2, and
     * 320 gives 1.
     */
    private void classifyScreen(int width, int height) {
        if (width <= 168) {
            screenSizeClass = 3;
        } else if (width <= 252) {
            screenSizeClass = 2;
        } else {
            screenSizeClass = 1;
        }
    }

    /**
     * Sizes the screen and derived constants. The font and the touch zones wait for the first
     * paint, because they need a Graphics.
     */
    public PacmanCanvas(GameMIDlet midlet) {
        this.setFullScreenMode(true);
        this.midlet = midlet;
        painting = false;
        screenState = 0;
        int[] size;
        // When GameMIDlet.fillScreenSize reports success, the array it filled gives the size;
        // otherwise the canvas's own width and height are used.
        if (GameMIDlet.fillScreenSize(size = new int[]{0, 0})) {
            screenWidth = size[0];
            screenHeight = size[1];
        } else {
            screenWidth = this.getWidth();
            screenHeight = this.getHeight();
        }
        // Reserves a 28-pixel band at the bottom; a 208-pixel screen gives a 180-pixel playfield.
        gameAreaHeight = screenHeight - 28;
        this.classifyScreen(screenWidth, screenHeight);
        // On the smallest class, halves the camera step caps and the static Actor speeds. These
        // are statics, so the halving applies once for each canvas constructed.
        if (screenSizeClass == 3) {
            maxScrollX /= 2;
            maxScrollY /= 2;
            Actor.speed /= 2;
            Actor.fastSpeed /= 2;
            Actor.slowSpeed /= 2;
        }
        // Converts to 10-bit fixed point, so 176 << 10 = 180224.
        viewWidthFixed = screenWidth << 10;
        viewHeightFixed = gameAreaHeight << 10;
        initPending = false;
    }

    /**
     * The second argument is not read. Key 0 rebuilds the menu assets through resetMenu, and key 1
     * builds the selected level through selectLevel. Either way, an open popup is then closed and
     * dropped.
     */
    public final void handleSoftKey(int key, int unused) {
        switch (key) {
            case 0:
                this.resetMenu();
                if (popup != null) {
                    popup.close();
                    popup = null;
                    return;
                }
                break;
            case 1:
                this.selectLevel(selectedSlot);
                if (popup != null) {
                    popup.close();
                    popup = null;
                }
                break;
        }
    }

    /**
     * Maps each waiting state to its result: 21 to 23 or 22, 25 to 27 or 26, and 29 to 30 or 31. A
     * result arriving in any other state, for example after the 20-second timeout already moved
     * on, is ignored. Keys are cleared so a press made while waiting does not dismiss the result
     * screen.
     */
    public final void onSendResult(String number, String code, String text, boolean success) {
        switch (screenState) {
            case 21:
                screenState = success ? 23 : 22;
                break;
            case 25:
                screenState = success ? 27 : 26;
                break;
            case 29:
                screenState = success ? 30 : 31;
                break;
            case 33:
                // Settings byte 1 counts successful sends and is saved at once. From 0, the first
                // success makes it 1, which is below 2, so a second message is sent and state 33
                // is re-entered. The next success makes it 2 and moves to 34. Once it has reached
                // 2, a single success is enough.
                if (success) {
                    int count = GameUtil.getSettingByte(1);
                    GameUtil.setSettingByte(1, (byte) ++count);
                    GameUtil.saveRecords(1);
                    if (count < 2) {
                        this.sendRetrySms();
                    } else {
                        screenState = 34;
                    }
                } else {
                    screenState = 35;
                }
                break;
        }
        this.clearKeys();
    }

    /**
     * screenState is set before send() so a callback matching case 21 finds the right state; this
     * canvas is passed as the result target.
     */
    public final void sendRegistrationSms() {
        screenState = 21;
        String name = GameUtil.getText(3);
        String phone = GameUtil.getText(4);
        SmsSender sms = new SmsSender(name, phone, null, this);
        sms.setParams("1", "56", "101707", midlet.getChannelId(), "0091", "", "50", "3", "C");
        sms.send();
    }

    public final void sendPaymentSms() {
        screenState = 25;
        String name = GameUtil.getText(3);
        String phone = GameUtil.getText(4);
        // The count parameter is stat 2, slot 0, turned into text.
        String count = String.valueOf(GameUtil.getStat(2, 0));
        SmsSender sms = new SmsSender(name, phone, null, this);
        sms.setParams("1", "56", "101707", midlet.getChannelId(), "0095", "", "50", count, "C");
        sms.send();
    }

    public final void sendThirdSms() {
        screenState = 29;
        String name = GameUtil.getText(3);
        String phone = GameUtil.getText(4);
        SmsSender sms = new SmsSender(name, phone, null, this);
        sms.setParams("1", "56", "101707", midlet.getChannelId(), "0092", "", "20", "8", "C");
        sms.send();
    }

    public final void sendRetrySms() {
        screenState = 33;
        String name = GameUtil.getText(3);
        String phone = GameUtil.getText(4);
        SmsSender sms = new SmsSender(name, phone, null, this);
        // The code parameter is "00" followed by scoreA, so a scoreA of 93 gives "0093"; scoreB
        // supplies the second changed field.
        sms.setParams("1", "56", "101707", midlet.getChannelId(), "00" + Integer.toString(scoreA), "", Integer.toString(scoreB), "8", "C");
        sms.send();
    }

    public final void clearPending() {
        cameraFollowing = false;
    }

    /**
     * Needs loadingBar from initResources and GameState's entities, so it is reached only after
     * loading. The walker and three followers share one random ground line, with followers 40, 66
     * and 100 pixels off the left edge. The two cursor actors are fetched once from entity group 5
     * with animations 0 and 1. Clearing keys stops the press that opened the menu from being read
     * again.
     */
    public final void openMenu(int scroll, int cursor) {
        if (sprites == null) {
            sprites = new PathFollower[3];
            sprites[0] = new PathFollower(1, GlyphSheet.getTypeData(1));
            sprites[1] = new PathFollower(1, GlyphSheet.getTypeData(1));
            sprites[2] = new PathFollower(1, GlyphSheet.getTypeData(1));
        }
        int groundY = computeGroundY();
        loadingBar.placeAt(-5, groundY, 7);
        sprites[0].start(-40, groundY, 0);
        sprites[1].start(-66, groundY, 0);
        sprites[2].start(-100, groundY, 0);
        if (cursorLeft == null) {
            cursorLeft = GameState.getEntity(5, 0);
            cursorRight = GameState.getEntity(5, 1);
        }
        cursorLeft.visible = true;
        cursorRight.visible = true;
        cursorLeft.setAnimation(0);
        cursorRight.setAnimation(1);
        screenState = 2;
        this.scrollOffset = scroll;
        this.cursorIndex = cursor;
        this.clearKeys();
    }

    /**
     * Puts the base just below the title frame (a fifth of the screen plus frame 33's height plus
     * 10), then adds a random offset over the space left above the bottom text band. For a screen
     * height of 208, a frame height of 40 and a line height of 14, the base is 91 and the span
     * passed to randomBelow is 208 - 6 - 14 - 10 - 91 = 87.
     */
    public final int computeGroundY() {
        int base = screenHeight / 5 + GameState.panelSheet.getFrameHeight(33) + 10;
        return base + GameUtil.randomBelow(screenHeight - 6 - lineHeight - 10 - base);
    }

    /**
     * Each call is one frame: it updates counters, lazily sets up the font, then runs exactly one
     * screen method chosen by screenState.
     */
    public final void paint(Graphics graphics) {
        ++frameCounter;
        painting = true;
        if (font == null) {
            font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        }
        graphics.setFont(font);
        if (lineHeight < 0) {
            lineHeight = font.getHeight();
            // Average character width of the first menu label; drawMainMenu uses it to estimate
            // how wide a label is without measuring each one.
            charWidth = font.stringWidth(menuMain[0]) / menuMain[0].length();
        }
        // Exceptions from a screen are printed and that frame is dropped, so the next paint
        // retries the same state.
        try {
            switch (screenState) {
                case 0:
                    this.drawSplash(graphics);
                    break;
                case 1:
                    this.drawLoading(graphics);
                    break;
                case 2:
                    this.drawMainMenu(graphics);
                    break;
                case 3:
                    this.drawLoadingScreen(graphics);
                    break;
                case 4:
                    // idleTicks counts frames since the last input. Past 20, keyAction is zeroed
                    // so a held move ends after about 20 frames without new input.
                    ++idleTicks;
                    level.update();
                    level.render(graphics);
                    if (idleTicks > 20) {
                        keyAction = 0;
                        break;
                    }
                    break;
                case 7:
                    this.drawBuyPrompt(graphics);
                    break;
                case 9:
                    this.drawScrollList(graphics, controlsHelp);
                    break;
                case 10:
                    this.drawScrollList(graphics, aboutItems);
                    break;
                case 11:
                    this.drawRecords(graphics);
                    break;
                case 14:
                    this.drawDeleteConfirm(graphics);
                    break;
                case 16:
                    this.drawTitleSlide(graphics);
                    break;
                case 17:
                    this.drawTitleBounce(graphics);
                    break;
                case 18:
                    this.drawIntro(graphics);
                    break;
                case 19:
                    this.drawSlotMenu(graphics);
                    break;
                case 20:
                    this.drawSmsPrompt(graphics);
                    break;
                case 21:
                    this.drawWaitRegistration(graphics);
                    break;
                case 22:
                    this.drawSmsOutcome(graphics, false, "\u041e\u0442\u043f\u0440\u0430\u0432\u043a\u0430 \u043d\u0435 \u0443\u0434\u0430\u0435\u0442\u0441\u044f");
                    break;
                case 23:
                    this.drawSmsOutcome(graphics, true, "SMS \u0443\u0441\u043f\u0435\u0448\u043d\u043e \u043e\u0442\u043f\u0440\u0430\u0432\u043b\u0435\u043d\u043e");
                    break;
                case 24:
                    this.drawPaymentPrompt(graphics);
                    break;
                case 25:
                    this.drawWaitPayment(graphics);
                    break;
                case 26:
                    this.drawSimpleResult(graphics, false, "3");
                    break;
                case 27:
                    this.drawSimpleResult(graphics, true, "\u0423\u0441\u043f\u0435\u0448\u043d\u043e");
                    break;
                case 28:
                    this.drawBuyLife(graphics);
                    break;
                case 29:
                    this.drawWait(graphics);
                    break;
                case 30:
                    this.drawPurchaseResult(graphics, true, "7");
                    break;
                case 31:
                    this.drawPurchaseResult(graphics, false, "\u041e\u0442\u0441\u0443\u0442\u0441\u0442\u0432\u0438\u0435 \u0442\u043e\u0447\u043a\u0438 \u043a\u0443\u043f\u0438\u0442\u044c");
                    break;
                case 32:
                    this.drawDialog(graphics);
                    break;
                case 33:
                    this.drawWaitUnlock(graphics);
                    break;
                case 34:
                    this.drawFinalResult(graphics, true, "\u8d2d\u4e70\u6e38\u620f\u6210\u529f");
                    break;
                case 35:
                    this.drawFinalResult(graphics, false, "\u8d2d\u4e70\u6e38\u620f\u5931\u8d25");
                    break;
                case 100:
                    this.drawNoSave(graphics);
            }
            painting = false;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Computes where centerCamera would put the camera (player-centred, then clamped to whole
     * pixels within the map) and reports whether the current camera differs. For a 400-pixel-wide
     * map on a 176-pixel screen, x is clamped to 0..223.
     */
    public final boolean cameraNeedsClamp() {
        int pixelX = GameState.player.posX - viewWidthFixed / 2 >> 10;
        int pixelY = GameState.player.posY - viewHeightFixed / 2 >> 10;
        int clampedX = Math.max(Math.min(pixelX, level.map.getPixelWidth() - screenWidth - 1), 0);
        int clampedY = Math.max(Math.min(pixelY, level.map.getPixelHeight() - gameAreaHeight - 1), 0);
        return !(cameraX == clampedX << 10 && cameraY == clampedY << 10);
    }

    /**
     * Snaps straight to the player with no easing, dropping any held target and pending step, then
     * tells the level the new pixel scroll.
     */
    public final void centerCamera() {
        this.clearPending();
        cameraX = GameState.player.posX - viewWidthFixed / 2;
        cameraY = GameState.player.posY - viewHeightFixed / 2;
        scrollStepY = 0;
        scrollStepX = 0;
        this.clampCamera();
        int pixelX = cameraX >> 10;
        int pixelY = cameraY >> 10;
        level.scrollMap(pixelX, pixelY);
    }

    /**
     * Moves toward the target by at most maxScrollX/maxScrollY per call on each axis and snaps
     * once within that distance. With a 10240 cap and a target 30720 ahead, the first call moves
     * to 10240, the second to 20480, and the third finds the gap equal to the cap and snaps to
     * 30720.
     */
    public final void followCamera() {
        if (!cameraFollowing) {
            targetCameraX = GameState.player.posX - viewWidthFixed / 2;
            targetCameraY = GameState.player.posY - viewHeightFixed / 2;
        }
        scrollStepY = 0;
        scrollStepX = 0;
        if (cameraX < targetCameraX) {
            if (targetCameraX - cameraX > maxScrollX) {
                scrollStepX = maxScrollX;
            } else {
                cameraX = targetCameraX;
            }
        } else if (cameraX > targetCameraX) {
            if (cameraX - targetCameraX > maxScrollX) {
                scrollStepX = -maxScrollX;
            } else {
                cameraX = targetCameraX;
            }
        }
        if (cameraY < targetCameraY) {
            if (targetCameraY - cameraY > maxScrollY) {
                scrollStepY = maxScrollY;
            } else {
                cameraY = targetCameraY;
            }
        } else if (cameraY > targetCameraY) {
            if (cameraY - targetCameraY > maxScrollY) {
                scrollStepY = -maxScrollY;
            } else {
                cameraY = targetCameraY;
            }
        }
        cameraX += scrollStepX;
        cameraY += scrollStepY;
        this.clampCamera();
        int pixelX = cameraX >> 10;
        int pixelY = cameraY >> 10;
        level.scrollMap(pixelX, pixelY);
    }

    /**
     * Shifting right and then left drops the fractional bits, so the camera always rests on whole
     * pixels. The upper bound is map size minus view size minus 1. When the map is smaller than
     * the view, that bound is negative and the max with 0 pins the camera at 0.
     */
    private void clampCamera() {
        int pixelX = cameraX >> 10;
        int pixelY = cameraY >> 10;
        int clampedX = Math.max(Math.min(pixelX, level.map.getPixelWidth() - screenWidth - 1), 0);
        int clampedY = Math.max(Math.min(pixelY, level.map.getPixelHeight() - gameAreaHeight - 1), 0);
        cameraX = clampedX << 10;
        cameraY = clampedY << 10;
    }

    /**
     * Loads the saved records and glyph sheet 0, and creates the loading walker only once.
     */
    public final void initResources() {
        GameUtil.initRecords();
        GameUtil.loadRecords(15);
        GlyphSheet.loadSheet(0, 1);
        if (loadingBar == null) {
            loadingBar = new Pacman(0, GlyphSheet.getTypeData(0));
        }
    }

    /**
     * Runs for a single frame. It whites out a fixed 500x500 area, sizes the touch zones now that
     * a font is available, loads resources, shows a mode 0 popup and moves to the first loading
     * screen.
     */
    private void drawSplash(Graphics graphics) {
        graphics.setClip(0, 0, 500, 500);
        graphics.setColor(255, 255, 255);
        graphics.fillRect(0, 0, 500, 500);
        this.sizeTouchZones(graphics);
        this.initResources();
        popup = Popup.create(this, 0);
        popup.show();
        screenState = 1;
        // The walker starts 5 pixels off the left edge at three quarters of the screen height; the
        // same placement restarts it on each loading screen.
        loadingBar.placeAt(-5, screenHeight * 6 / 8, 7);
    }

    /**
     * Walks the loader across the screen and restarts it at the left until resetMenu has raised
     * initPending, then moves to the intro. The anchor 33 is the MIDP HCENTER|BOTTOM, so the text
     * sits one line above the walker.
     */
    private void drawLoading(Graphics graphics) {
        GameUtil.clearScreen(graphics);
        GameUtil.drawOutlinedString(graphics, "\u0417\u0430\u0433\u0440\u0443\u0437\u043a\u0430...", screenWidth / 2, (loadingBar.posY >> 10) - lineHeight, 33, 538623, 9502715);
        loadingBar.draw(graphics, 0, 0);
        loadingBar.update();
        // Addition binds tighter than the shift, so the edge is (screenWidth + 5) << 10 in fixed
        // point.
        if (loadingBar.posX > screenWidth + 5 << 10) {
            if (initPending) {
                initPending = false;
                screenState = 18;
            } else {
                loadingBar.placeAt(-5, screenHeight * 6 / 8, 7);
            }
        }
    }

    /**
     * Loads the shared assets and resets the title animation. initPending is raised last, so the
     * loading screen leaves only after loadAssets has returned.
     */
    private void resetMenu() {
        initPending = false;
        GameState.loadAssets();
        selectedSlot = 0;
        levelStarted = false;
        itemY = 0;
        itemSpeed = 5;
        exitTimer = 5;
        initPending = true;
    }

    /**
     * Draws nothing. It zeroes settings byte 0, which drawSlotMenu shows as a 0 to 5 bar, and
     * starts the title drop.
     */
    private void drawIntro(Graphics graphics) {
        this.clearKeys();
        GameUtil.setSettingByte(0, (byte) 0);
        screenState = 16;
    }

    /**
     * Up (4) and down (8) move the cursor within 0..7, not going above scrollOffset. For example,
     * with scrollOffset 1, scrollBase 0 and visibleCount 4, rows 1 to 4 show. Moving down from 4
     * to 5 reaches 1 + 0 + 4, and since 5 is below 8, scrollBase becomes 1 and rows 2 to 5 show.
     * Select (16) or the left soft key acts on the entry under the cursor.
     */
    private void handleMenuInput() {
        int action;
        if ((action = this.pollKey()) == 4) {
            --cursorIndex;
            if (cursorIndex < scrollOffset) {
                cursorIndex = scrollOffset;
            }
            if (cursorIndex < scrollOffset + scrollBase) {
                --scrollBase;
                if (scrollBase < 0) {
                    scrollBase = 0;
                }
            }
        } else if (action == 8) {
            ++cursorIndex;
            if (cursorIndex >= 8) {
                cursorIndex = 7;
            }
            if (cursorIndex >= scrollOffset + scrollBase + visibleCount && scrollOffset + scrollBase + visibleCount < 8) {
                ++scrollBase;
            }
        } else if (action == 16 || action == 262144) {
            this.clearKeys();
            switch (cursorIndex) {
                case 0:
                    screenState = 4;
                    if (GameUtil.getSettingByte(0) > 0) {
                        return;
                    }
                    break;
                case 1:
                    // New game: a saved level above 0 first asks for confirmation in state 14.
                    // Otherwise the loading popup is shown in mode 1 and progress is loaded behind
                    // the loading screen.
                    selectedSlot = GameUtil.getStat(0, 0);
                    if (selectedSlot > 0) {
                        screenState = 14;
                        return;
                    }
                    if (popup == null) {
                        popup = Popup.create(this, 1);
                    } else {
                        popup.mode = 1;
                    }
                    popup.show();
                    screenState = 3;
                    loadingBar.placeAt(-5, screenHeight * 6 / 8, 7);
                    GameState.loadProgress();
                    return;
                case 2:
                    // Continue: a saved level of 20 or more resets the records and counts as no
                    // save. No save shows state 100, which returns to the menu after 12 frames.
                    selectedSlot = GameUtil.getStat(0, 0);
                    if (selectedSlot >= 20) {
                        GameUtil.resetRecords();
                        selectedSlot = 0;
                    }
                    if (selectedSlot == 0) {
                        screenState = 100;
                        frameCounter = 0;
                        return;
                    }
                    if (popup == null) {
                        popup = Popup.create(this, 1);
                    } else {
                        popup.mode = 1;
                    }
                    popup.show();
                    screenState = 3;
                    loadingBar.placeAt(-5, screenHeight * 6 / 8, 7);
                    GameState.loadProgress();
                    return;
                case 3:
                    screenState = 11;
                    return;
                case 4:
                    screenState = 24;
                    return;
                case 5:
                    // listStart 1 starts the help and about lists just after their title entry.
                    listStart = 1;
                    screenState = 9;
                    return;
                case 6:
                    listStart = 1;
                    screenState = 10;
                    return;
                case 7:
                    // Saves settings before leaving so the change counter and other bytes persist.
                    GameUtil.saveRecords(1);
                    midlet.notifyDestroyed();
                    return;
            }
        }
    }

    /**
     * Drops the title with increasing speed until it is within one step of an eighth of the screen
     * height, then snaps it there. With a target of 26, itemY goes 0, 5, 12, 21 while the speed
     * grows to 11; the gap of 5 is below 11, so it snaps to 26 and the bounce state begins.
     */
    private void drawTitleSlide(Graphics graphics) {
        GameUtil.clearScreen(graphics);
        GlyphSheet glyphs = GameState.panelSheet;
        int y;
        if (Math.abs((y = screenHeight / 8) - itemY) < itemSpeed) {
            itemY = y;
            screenState = 17;
        } else {
            itemY += itemSpeed;
            itemSpeed += 2;
        }
        glyphs.drawFrame(graphics, (screenWidth - glyphs.getFrameWidth(33)) / 2, itemY, 33, 0);
    }

    /**
     * Counts exitTimer down once per frame. Odd values lift the title by 7 pixels while the timer
     * is above 5 and by 4 pixels after that; even values draw it at rest. Starting from
     * resetMenu's 5, it draws six frames and then opens the menu at (1, 1).
     */
    private void drawTitleBounce(Graphics graphics) {
        GameUtil.clearScreen(graphics);
        GlyphSheet glyphs = GameState.panelSheet;
        int offset;
        if (exitTimer > 5) {
            offset = exitTimer % 2 * 7;
        } else {
            offset = exitTimer % 2 * 4;
        }
        --exitTimer;
        glyphs.drawFrame(graphics, (screenWidth - glyphs.getFrameWidth(33)) / 2, screenHeight / 8 - offset, 33, 0);
        if (exitTimer < 0) {
            this.openMenu(1, 1);
        }
    }

    /**
     * Draws the visible menu rows below the title, each lineHeight + 3 apart, stopping before a
     * row would pass screenHeight - lineHeight. The selected row's y and estimated width place the
     * two cursor actors. If the selected row is not visible, both cursors stay at 0. Input is read
     * after drawing, so a move shows on the next frame.
     */
    private void drawMainMenu(Graphics graphics) {
        GameUtil.clearScreen(graphics);
        GlyphSheet glyphs = GameState.panelSheet;
        visibleCount = 0;
        glyphs.drawFrame(graphics, (screenWidth - glyphs.getFrameWidth(33)) / 2, screenHeight / 8, 33, 0);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        int leftX = 0;
        int rightX = 0;
        int selectedY = 0;
        int rowY = screenHeight / 8 + glyphs.getFrameHeight(33) + 10;
        int index = scrollOffset + scrollBase;
        int row = 1;
        int y;
        for (; index < menuMain.length && (y = rowY + (lineHeight + 3) * row) <= screenHeight - lineHeight; ++index, ++row) {
            ++visibleCount;
            if (cursorIndex == index) {
                selectedY = y + 5;
                // The two cursors sit 15 pixels outside the estimated text box. For a 176-pixel
                // screen and a 10-character label with charWidth 7, the box is 80 wide, leftX is
                // 48 - 15 = 33, and rightX is 33 + 30 + 80 = 143.
                rightX = (leftX = (screenWidth - (charWidth * menuMain[index].length() + 10)) / 2 - 15) + 30 + (charWidth * menuMain[index].length() + 10);
                GameUtil.drawOutlinedString(graphics, menuMain[index], screenWidth / 2, y, 17, 538623, 65280);
            } else {
                GameUtil.drawOutlinedString(graphics, menuMain[index], screenWidth / 2, y, 17, 538623, 9502715);
            }
        }
        cursorLeft.posX = leftX << 10;
        cursorLeft.posY = selectedY << 10;
        cursorRight.posX = rightX << 10;
        cursorRight.posY = selectedY << 10;
        cursorLeft.draw(graphics, 0, 0);
        cursorRight.draw(graphics, 0, 0);
        cursorLeft.update();
        cursorRight.update();
        this.handleMenuInput();
    }

    /**
     * Draws over the previous frame without clearing. The left soft key wipes the records,
     * restarts at level 0 and loads through the loading screen; the right soft key returns to the
     * menu where it was.
     */
    public final void drawDeleteConfirm(Graphics graphics) {
        GameUtil.drawLabels(graphics, GameState.panelSheet, dialogButtons[0], dialogButtons[1]);
        GameUtil.drawOutlinedString(graphics, "\u0423\u0434\u0430\u043b\u0438\u0442\u044c \u0417\u0430\u043f\u0438\u0441\u044c ?", screenWidth / 2, screenHeight / 2, 17, 538623, 9502715);
        int action;
        if ((action = this.pollKey()) == 262144) {
            selectedSlot = 0;
            if (popup == null) {
                popup = Popup.create(this, 1);
            } else {
                popup.mode = 1;
            }
            popup.show();
            loadingBar.placeAt(-5, screenHeight * 6 / 8, 7);
            screenState = 3;
            GameUtil.resetRecords();
            GameState.loadProgress();
        } else if (action == 524288) {
            this.openMenu(scrollOffset, cursorIndex);
        }
    }

    /**
     * Same walker loop as drawLoading, but it enters play (state 4) once selectLevel has raised
     * initPending.
     */
    public final void drawLoadingScreen(Graphics graphics) {
        GameUtil.clearScreen(graphics);
        GameUtil.drawOutlinedString(graphics, "\u0417\u0430\u0433\u0440\u0443\u0437\u043a\u0430...", screenWidth / 2, (loadingBar.posY >> 10) - lineHeight, 33, 538623, 9502715);
        loadingBar.draw(graphics, 0, 0);
        loadingBar.update();
        if (loadingBar.posX > screenWidth + 5 << 10) {
            if (initPending) {
                initPending = false;
                screenState = 4;
            } else {
                loadingBar.placeAt(-5, screenHeight * 6 / 8, 7);
            }
        }
    }

    /**
     * Reached from nextLevel after the last level. The left soft key sends the third message and
     * starts the 20-second wait; the right soft key returns to the menu.
     */
    public final void drawBuyLife(Graphics graphics) {
        GameUtil.drawLabels(graphics, GameState.panelSheet, dialogButtons[0], dialogButtons[1]);
        GameUtil.drawOutlinedString(graphics, "\u041a\u0443\u043f\u0438\u0442\u044c \u0416\u0438\u0437\u043d\u044c", screenWidth / 2, screenHeight - 12 - lineHeight - lineHeight * 3, 17, 538623, 9502715);
        GameUtil.drawOutlinedString(graphics, "\u0411\u0435\u0441\u043f\u043b\u0430\u0442\u043d\u0430\u044f \u0441\u0432\u044f\u0437\u044c", screenWidth / 2, screenHeight - 10 - lineHeight - lineHeight * 2, 17, 538623, 9502715);
        GameUtil.drawOutlinedString(graphics, "\u041f\u0440\u043e\u0434\u043e\u043b\u0436\u0438\u0442\u044c", screenWidth / 2, screenHeight - 4 - lineHeight - lineHeight, 17, 538623, 9502715);
        int action;
        if ((action = this.pollKey()) == 262144) {
            screenState = 29;
            this.clearKeys();
            this.sendThirdSms();
            timestamp = System.currentTimeMillis();
        } else if (action == 524288) {
            this.openMenu(1, 1);
        }
    }

    /**
     * Integer seconds must exceed 20, so the timeout takes effect once 21 whole seconds have
     * passed, and then shows the failure result.
     */
    public final void drawWait(Graphics graphics) {
        GameUtil.clearScreen(graphics);
        GameUtil.drawOutlinedString(graphics, "8", screenWidth / 2, screenHeight * 2 / 3, 17, 538623, 9502715);
        if ((System.currentTimeMillis() - timestamp) / 1000L > 20L) {
            screenState = 31;
            this.clearKeys();
        }
    }

    /**
     * Success advances to the next level the same way nextLevel does, saving stat 0 and showing
     * the loading popup; failure returns to the menu.
     */
    public final void drawPurchaseResult(Graphics graphics, boolean success, String text) {
        GameUtil.drawLabels(graphics, GameState.panelSheet, dialogButtons[5], null);
        GameUtil.drawOutlinedString(graphics, text, screenWidth / 2, screenHeight / 2 - lineHeight / 2, 17, 538623, 9502715);
        int action;
        if ((action = this.pollKey()) == 262144) {
            if (success) {
                ++selectedSlot;
                loadingBar.placeAt(-5, screenHeight * 6 / 8, 7);
                screenState = 3;
                GameUtil.setStat(0, selectedSlot);
                GameUtil.saveRecords(2);
                if (popup == null) {
                    popup = Popup.create(this, 1);
                } else {
                    popup.mode = 1;
                }
                popup.show();
            } else {
                this.openMenu(1, 1);
            }
        }
    }

    /**
     * The same level already started only resets its map. A different level is swapped between
     * clearUnusedFlags and releaseUnused. The first load skips both. initPending is raised last so the
     * loading screen exits only after resetLevel().
     */
    public final void selectLevel(int slot) {
        // Lowering the flag first keeps any loading screen looping while the level is rebuilt.
        initPending = false;
        boolean same = GameState.levelIndex == slot;
        if (levelStarted) {
            if (same) {
                level.map.reload();
            } else {
                GlyphSheet.clearUnusedFlags();
                GameState.releaseLevel();
                GameState.create(this, slot);
                GlyphSheet.releaseUnused();
            }
        } else {
            GameState.create(this, slot);
        }
        level = GameState.getInstance();
        level.resetLevel();
        levelStarted = true;
        initPending = true;
    }

    /**
     * The left soft key moves on to the SMS prompt. The right soft key ends the run: it stores the
     * score in stat 6, zeroes stats 2 and 0, sets stat 1 to 4, saves, and opens the payment
     * prompt.
     */
    private void drawBuyPrompt(Graphics graphics) {
        GameUtil.drawLabels(graphics, GameState.panelSheet, dialogButtons[0], dialogButtons[1]);
        GameUtil.drawOutlinedString(graphics, "\u041a\u0443\u043f\u0438\u0442\u044c \u0416\u0438\u0437\u043d\u044c?", screenWidth / 2, screenHeight / 2, 17, 538623, 9502715);
        int action;
        if ((action = this.pollKey()) == 262144) {
            screenState = 20;
            this.clearKeys();
        } else if (action == 524288) {
            scrollOffset = 1;
            cursorIndex = 1;
            GameUtil.setStat(6, GameState.score);
            GameUtil.setStat(2, 0);
            GameUtil.setStat(0, 0);
            GameUtil.setStat(1, 4);
            GameUtil.saveRecords(2);
            screenState = 24;
            this.clearKeys();
        }
    }

    public final void openShop() {
        scrollOffset = 1;
        cursorIndex = 1;
        screenState = 24;
        this.clearKeys();
    }

    /**
     * Shows settings byte 0 as a bar filled value * (barWidth - 3) / 5 wide. On a 176-pixel screen
     * the bar is 88 wide, and a value of 3 fills 51 pixels. Left (1) and right (2) step the value,
     * clamped to 0..5.
     */
    private void drawSlotMenu(Graphics graphics) {
        GameUtil.drawLabels(graphics, GameState.panelSheet, null, dialogButtons[3]);
        GameUtil.drawOutlinedString(graphics, "5", screenWidth / 2, screenHeight / 2 - lineHeight, 17, 538623, 9502715);
        int barWidth = screenWidth / 2;
        int barY = screenHeight / 2 + 4;
        int value = GameUtil.getSettingByte(0);
        graphics.setColor(9502715);
        graphics.drawRect((screenWidth - barWidth) / 2, barY, barWidth, 10);
        graphics.setColor(538623);
        graphics.drawRect((screenWidth - barWidth) / 2 - 1, barY - 1, barWidth + 2, 12);
        graphics.setColor(9502715);
        graphics.fillRect((screenWidth - barWidth) / 2 + 2, barY + 2, value * (barWidth - 3) / 5, 7);
        switch (this.pollKey()) {
            case 1:
            case 52:
                --value;
                GameUtil.setSettingByte(0, (byte) Math.max(0, value));
                break;
            case 2:
            case 54:
                ++value;
                GameUtil.setSettingByte(0, (byte) Math.min(5, value));
                break;
            case 524288:
                this.openMenu(scrollOffset, cursorIndex);
        }
    }

    /**
     * Fits up to five records between the title band (14 + lineHeight) and the soft-key band (12 +
     * lineHeight). With a screen height of 208 and a line height of 14, the free height is 154,
     * giving 5 rows at a spacing of 30, capped to 28. With a height of 128, the free height of 74
     * fits 4 rows at 18 apart, so there are 2 pages.
     */
    private void drawRecords(Graphics graphics) {
        itemsPerPage = (screenHeight - (14 + lineHeight) - (12 + lineHeight)) / (lineHeight + 4);
        itemsPerPage = Math.min(itemsPerPage, 5);
        itemSpacing = (screenHeight - (14 + lineHeight) - (12 + lineHeight)) / itemsPerPage;
        if (itemSpacing > lineHeight + 4 && itemSpacing > lineHeight * 2) {
            itemSpacing = lineHeight * 2;
        }
        if (itemsPerPage < 5) {
            pageCount = 5 / itemsPerPage;
            if (5 % itemsPerPage > 0) {
                ++pageCount;
            }
        } else {
            pageCount = 1;
        }
        if (pageCount > 1) {
            // On the last page the left label is entry 4; on earlier pages it is entry 2.
            if (pageStart + itemsPerPage >= pageCount * itemsPerPage) {
                GameUtil.drawLabels(graphics, GameState.panelSheet, dialogButtons[4], dialogButtons[3]);
            } else {
                GameUtil.drawLabels(graphics, GameState.panelSheet, dialogButtons[2], dialogButtons[3]);
            }
        } else {
            GameUtil.drawLabels(graphics, GameState.panelSheet, null, dialogButtons[3]);
        }
        GameUtil.drawOutlinedString(graphics, "\u0420\u0435\u043a\u043e\u0440\u0434\u044b", screenWidth / 2, 10, 17, 538623, 9502715);
        int centerX = screenWidth / 2;
        int top = (screenHeight - (14 + lineHeight) - (12 + lineHeight)) / 2;
        int slot = pageStart;
        int n = 0;
        for (; n < itemsPerPage && slot < 5; ++slot, ++n) {
            // Centres the page around half the free height. In the 208-pixel case above, the rows
            // fall at 49, 77, 105, 133 and 161.
            int rowY = top + (14 + lineHeight) - itemsPerPage / 2 * itemSpacing + (slot - pageStart) * itemSpacing;
            graphics.setClip(0, 0, screenWidth, screenHeight);
            // The slot number is right-aligned (anchor 24) 20 pixels left of centre. The score
            // from stat 6 for that slot is left-aligned (anchor 20) 20 pixels right of centre, and
            // a score of 0 or below shows "--".
            GameUtil.drawOutlinedString(graphics, new StringBuffer().append(" ").append(slot + 1).toString(), centerX - 20, rowY, 24, 538623, 9502715);
            int score;
            if ((score = GameUtil.getStat(6, slot)) > 0) {
                GameUtil.drawOutlinedString(graphics, String.valueOf(score), centerX + 20, rowY, 20, 538623, 9502715);
            } else {
                GameUtil.drawOutlinedString(graphics, "--", centerX + 20, rowY, 20, 538623, 9502715);
            }
        }
        int action;
        // The left soft key pages forward and wraps back to 0 after the last page; keys are
        // cleared only when there is more than one page.
        if ((action = this.pollKey()) == 262144) {
            if (pageCount > 1) {
                pageStart += itemsPerPage;
                if (pageStart >= pageCount * itemsPerPage) {
                    pageStart = 0;
                }
                this.clearKeys();
            }
        } else if (action == 524288) {
            this.openMenu(scrollOffset, cursorIndex);
        }
    }

    // Odd entries are labels that share a line with the next entry when both fit.
    private void drawScrollList(Graphics graphics, String[] items) {
        // Rows are one pixel apart beyond the font height.
        itemSpacing = lineHeight + 1;
        int lastStep = 0;
        int end = listStart;
        itemsPerPage = 0;
        // Counts the rows that fit between the title band and the soft-key band, starting at
        // listStart. An odd index reads items[end + 1], so every list passed in must have odd
        // length. Both aboutItems (5 entries) and controlsHelp (23) do.
        while (end < items.length && screenHeight - (15 + lineHeight) - (itemsPerPage + 1) * itemSpacing >= 14 + lineHeight) {
            if (end % 2 > 0) {
                if (graphics.getFont().substringWidth(items[end], 0, items[end].length()) + graphics.getFont().substringWidth(items[end + 1], 0, items[end + 1].length()) < screenWidth - 3) {
                    end += 2;
                    lastStep = 2;
                } else {
                    ++end;
                    lastStep = 1;
                }
                ++itemsPerPage;
            } else {
                ++end;
                ++itemsPerPage;
                lastStep = 1;
            }
        }
        // Counts as a single page only while on the first page and the counting loop reached the
        // end of the list. Once listStart has moved past 1, it stays at two pages.
        pageCount = end + lastStep >= items.length && listStart <= 1 ? 1 : 2;
        if (pageCount > 1) {
            if (end < items.length) {
                GameUtil.drawLabels(graphics, GameState.panelSheet, dialogButtons[2], dialogButtons[3]);
            } else {
                GameUtil.drawLabels(graphics, GameState.panelSheet, dialogButtons[4], dialogButtons[3]);
            }
        } else {
            GameUtil.drawLabels(graphics, GameState.panelSheet, null, dialogButtons[3]);
        }
        GameUtil.drawOutlinedString(graphics, items[0], screenWidth / 2, 10, 17, 538623, 9502715);
        // The drawing pass pairs items by the same width test as the counting loop. Row y is 15 +
        // lineHeight + line * itemSpacing.
        int min = Math.min(end, items.length - 1);
        graphics.setColor(16777215);
        int index = listStart;
        int line = 0;
        while (index <= min) {
            if (index % 2 > 0) {
                if (graphics.getFont().substringWidth(items[index], 0, items[index].length()) + graphics.getFont().substringWidth(items[index + 1], 0, items[index + 1].length()) < screenWidth - 3) {
                    graphics.drawString(new StringBuffer().append(items[index]).append(items[index + 1]).toString(), screenWidth / 2, 15 + lineHeight + line * itemSpacing, 17);
                    index += 2;
                } else {
                    graphics.drawString(items[index], screenWidth / 2, 15 + lineHeight + line * itemSpacing, 17);
                    ++index;
                }
                ++line;
            } else {
                graphics.drawString(items[index], screenWidth / 2, 15 + lineHeight + line * itemSpacing, 17);
                ++index;
                ++line;
            }
        }
        int action;
        // The left soft key moves to the first item not drawn, or back to 1 after the end. Keys
        // are cleared on any left press.
        if ((action = this.pollKey()) == 262144) {
            if (pageCount > 1) {
                if (index < items.length) {
                    listStart = index;
                } else {
                    listStart = 1;
                }
            }
            this.clearKeys();
        } else if (action == 524288) {
            this.openMenu(scrollOffset, cursorIndex);
        }
    }

    /**
     * The left soft key sends the registration message and starts the 20-second wait. The right
     * soft key returns to the menu and ends the run by storing the same stats as drawBuyPrompt.
     */
    private void drawSmsPrompt(Graphics graphics) {
        GameUtil.drawLabels(graphics, GameState.panelSheet, dialogButtons[0], dialogButtons[1]);
        GameUtil.drawOutlinedString(graphics, " ", screenWidth / 2, screenHeight - 14 - lineHeight - lineHeight * 4, 17, 538623, 9502715);
        GameUtil.drawOutlinedString(graphics, " ", screenWidth / 2, screenHeight - 12 - lineHeight - lineHeight * 3, 17, 538623, 9502715);
        GameUtil.drawOutlinedString(graphics, "\u0411\u0435\u0441\u043f\u043b\u0430\u0442\u043d\u0430\u044f \u0441\u0432\u044f\u0437\u044c", screenWidth / 2, screenHeight - 10 - lineHeight - lineHeight * 2, 17, 538623, 9502715);
        GameUtil.drawOutlinedString(graphics, "\u041f\u0440\u043e\u0434\u043e\u043b\u0436\u0438\u0442\u044c", screenWidth / 2, screenHeight - 4 - lineHeight - lineHeight, 17, 538623, 9502715);
        int action;
        if ((action = this.pollKey()) == 262144) {
            this.clearKeys();
            screenState = 21;
            this.sendRegistrationSms();
            timestamp = System.currentTimeMillis();
        } else if (action == 524288) {
            this.openMenu(1, 1);
            GameUtil.setStat(6, GameState.score);
            GameUtil.setStat(2, 0);
            GameUtil.setStat(0, 0);
            GameUtil.setStat(1, 4);
            GameUtil.saveRecords(2);
        }
    }

    /**
     * Times out to the registration failure screen (22) under the same 21-second rule as drawWait.
     */
    private void drawWaitRegistration(Graphics graphics) {
        GameUtil.clearScreen(graphics);
        GameUtil.drawOutlinedString(graphics, "8", screenWidth / 2, screenHeight * 2 / 3, 17, 538623, 9502715);
        if ((System.currentTimeMillis() - timestamp) / 1000L > 20L) {
            screenState = 22;
            this.clearKeys();
        }
    }

    /**
     * Success starts the level's game and enters play. Failure returns to the menu and ends the
     * run by storing the same stats as drawBuyPrompt.
     */
    private void drawSmsOutcome(Graphics graphics, boolean success, String text) {
        GameUtil.drawLabels(graphics, GameState.panelSheet, dialogButtons[5], null);
        GameUtil.drawOutlinedString(graphics, text, screenWidth / 2, screenHeight / 2 - lineHeight / 2, 17, 538623, 9502715);
        int action;
        if ((action = this.pollKey()) == 262144) {
            if (success) {
                level.startGame();
                screenState = 4;
            } else {
                this.openMenu(1, 1);
                GameUtil.setStat(6, GameState.score);
                GameUtil.setStat(2, 0);
                GameUtil.setStat(0, 0);
                GameUtil.setStat(1, 4);
                GameUtil.saveRecords(2);
            }
        }
    }

    /**
     * The left soft key sends the payment message and starts the wait; the right soft key returns
     * to the menu where it was.
     */
    private void drawPaymentPrompt(Graphics graphics) {
        GameUtil.drawLabels(graphics, GameState.panelSheet, dialogButtons[0], dialogButtons[1]);
        GameUtil.drawOutlinedString(graphics, "\u041a\u0430\u043f\u0438\u0442\u044c \u0436\u0438\u0437\u043d\u044c", screenWidth / 2, screenHeight - 14 - lineHeight - lineHeight * 4, 17, 538623, 9502715);
        GameUtil.drawOutlinedString(graphics, " ", screenWidth / 2, screenHeight - 12 - lineHeight - lineHeight * 3, 17, 538623, 9502715);
        GameUtil.drawOutlinedString(graphics, "\u0411\u0435\u0441\u043f\u043b\u0430\u0442\u043d\u0430\u044f \u0441\u0432\u044f\u0437\u044c", screenWidth / 2, screenHeight - 10 - lineHeight - lineHeight * 2, 17, 538623, 9502715);
        GameUtil.drawOutlinedString(graphics, "\u041f\u0440\u043e\u0434\u043e\u043b\u0436\u0438\u0442\u044c", screenWidth / 2, screenHeight - 4 - lineHeight - lineHeight, 17, 538623, 9502715);
        int action;
        if ((action = this.pollKey()) == 262144) {
            screenState = 25;
            this.clearKeys();
            this.sendPaymentSms();
            timestamp = System.currentTimeMillis();
        } else if (action == 524288) {
            this.openMenu(scrollOffset, cursorIndex);
        }
    }

    /**
     * Times out to the payment failure screen (26).
     */
    private void drawWaitPayment(Graphics graphics) {
        GameUtil.clearScreen(graphics);
        GameUtil.drawOutlinedString(graphics, "8", screenWidth / 2, screenHeight * 2 / 3, 17, 538623, 9502715);
        if ((System.currentTimeMillis() - timestamp) / 1000L > 20L) {
            screenState = 26;
            this.clearKeys();
        }
    }

    /**
     * Both outcomes return to the menu where it was when the left soft key is pressed.
     */
    private void drawSimpleResult(Graphics graphics, boolean success, String text) {
        GameUtil.drawLabels(graphics, GameState.panelSheet, dialogButtons[5], null);
        GameUtil.drawOutlinedString(graphics, text, screenWidth / 2, screenHeight / 2 - lineHeight / 2, 17, 538623, 9502715);
        int action;
        if ((action = this.pollKey()) == 262144) {
            this.openMenu(scrollOffset, cursorIndex);
        }
    }

    /**
     * Each action is one bit: 4 up, 8 down, 1 left, 2 right, 16 select, 262144 (1 << 18) left soft
     * and 524288 (1 << 19) right soft. Digit keys map by their MIDP key codes: '2' up, '8' down,
     * '4' left, '6' right, '5' select, '1' left soft and '3' right soft. Unmatched keys give 0.
     */
    private int mapKeyToAction(int key) {
        int action = 0;
        if (key == 1 || key == -1 || key == 50) {
            action = 4;
        } else if (key == 6 || key == -2 || key == 56) {
            action = 8;
        } else if (key == 2 || key == -3 || key == 52) {
            action = 1;
        } else if (key == 5 || key == -4 || key == 54) {
            action = 2;
        } else if (key == -5 || key == 53 || key == 20 || key == -20) {
            action = 16;
        } else if (key == -6 || key == -21 || key == 21 || key == 49) {
            action = 262144;
        } else if (key == -7 || key == -22 || key == 22 || key == 51) {
            action = 524288;
        }
        return action;
    }

    /**
     * After level 6 it shows the buy-life screen instead of advancing. Otherwise it saves the next
     * level as stat 0 and loads it behind the loading screen.
     */
    public final void nextLevel() {
        if (selectedSlot == 6) {
            screenState = 28;
            this.clearKeys();
        } else {
            ++selectedSlot;
            loadingBar.placeAt(-5, screenHeight * 6 / 8, 7);
            screenState = 3;
            GameUtil.setStat(0, selectedSlot);
            GameUtil.saveRecords(2);
            if (popup == null) {
                popup = Popup.create(this, 1);
            } else {
                popup.mode = 1;
            }
            popup.show();
        }
    }

    public final void showBuyPrompt() {
        screenState = 7;
        this.clearKeys();
    }

    /**
     * In play, the left soft key opens the pause menu at (0, 0), where the resume entry is
     * visible, instead of being queued. Every other key is queued, and an unmapped key queues 0,
     * which the screens' action checks do not match.
     */
    public final void keyPressed(int key) {
        this.keyAction = this.mapKeyToAction(key);
        idleTicks = 0;
        if (this.keyAction == 262144 && screenState == 4) {
            this.openMenu(0, 0);
        } else {
            this.pushKey(this.keyAction);
        }
    }

    /**
     * Releases are ignored, so keyAction holds until idle frames, resetAction or a new press
     * replace it.
     */
    public final void keyReleased(int key) {
    }

    /**
     * Zone bounds are exclusive. The bottom-left zone acts as the left soft key, and in play it
     * opens the pause menu and clears the queue at once. The bottom-right zone acts as the right
     * soft key. On the main menu, a 60x25 strip centred near the bottom acts as select; on a
     * 176x208 screen that is 58 < x < 118 and 178 < y < 203. Any other press starts a drag.
     */
    public final void pointerPressed(int x, int y) {
        lastPointerX = x;
        lastPointerY = y;
        if (x > fireLeft && x < fireRight && y > fireTop && y < fireBottom) {
            this.keyAction = 262144;
            idleTicks = 0;
            this.pushKey(this.keyAction);
            if (screenState == 4) {
                this.openMenu(0, 0);
                this.clearKeys();
            }
        } else if (x > menuLeft && x < menuRight && y > menuTop && y < menuBottom) {
            this.keyAction = 524288;
            idleTicks = 0;
            this.pushKey(this.keyAction);
        } else if (screenState == 2) {
            int left = screenWidth / 2 - 30;
            int right = screenWidth / 2 + 30;
            int top = screenHeight - 30;
            int bottom = screenHeight - 5;
            if (x > left && x < right && y > top && y < bottom) {
                this.keyAction = 16;
                idleTicks = 0;
                this.pushKey(this.keyAction);
                return;
            }
            dragging = true;
        } else {
            dragging = true;
        }
    }

    public final void pointerReleased(int x, int y) {
        dragging = false;
    }

    /**
     * Only the first drag event after a press counts. The larger displacement from the press point
     * picks the axis, with ties going vertical, one action is queued, and the drag ends, so one
     * stroke gives one move. Screen y grows downward, so dy > 0 means down (8).
     */
    public final void pointerDragged(int x, int y) {
        if (dragging) {
            int dx = x - lastPointerX;
            int dy = y - lastPointerY;
            if ((dx < 0 ? -dx : dx) > (dy < 0 ? -dy : dy)) {
                if (dx > 0) {
                    this.keyAction = 2;
                } else {
                    this.keyAction = 1;
                }
            } else if (dy > 0) {
                this.keyAction = 8;
            } else {
                this.keyAction = 4;
            }
            idleTicks = 0;
            dragging = false;
            this.pushKey(this.keyAction);
        }
    }

    /**
     * Sizes both soft-key zones from the current font's width of one fixed character: four
     * characters wide and two tall in the bottom corners. With a width of 12, the left zone spans
     * x 0 to 48 and the bottom 24 pixels. The local charWidth shadows the static field.
     */
    public final void sizeTouchZones(Graphics graphics) {
        int charWidth = graphics.getFont().charWidth('\u6c49');
        fireLeft = 0;
        fireRight = charWidth * 4;
        fireTop = screenHeight - charWidth * 2;
        fireBottom = screenHeight;
        menuLeft = screenWidth - charWidth * 4;
        menuRight = screenWidth;
        menuTop = screenHeight - charWidth * 2;
        menuBottom = screenHeight;
    }

    /**
     * Empties the queue by making head and tail equal; the stored values are left in place.
     */
    public final void clearKeys() {
        keyQueueTail = 0;
        keyQueueHead = 0;
    }

    /**
     * One slot always stays empty, so at most two actions are pending, and a third push drops the
     * oldest. From empty: A then B move head to 2; C wraps head to 0, which equals tail, so tail
     * moves to 1 and the queue holds B, C.
     */
    public final void pushKey(int key) {
        keyQueue[keyQueueHead] = key;
        ++keyQueueHead;
        if (keyQueueHead >= 3) {
            keyQueueHead = 0;
        }
        if (keyQueueHead == keyQueueTail) {
            ++keyQueueTail;
            if (keyQueueTail >= 3) {
                keyQueueTail = 0;
            }
        }
    }

    /**
     * Returns 0 when empty, which matches no screen's action checks.
     */
    public final int pollKey() {
        if (keyQueueHead == keyQueueTail) {
            return 0;
        }
        int key = keyQueue[keyQueueTail];
        if (++keyQueueTail == 3) {
            keyQueueTail = 0;
        }
        return key;
    }

    public final void resetAction() {
        keyAction = 0;
    }

    /**
     * Leaving the screen during play switches to the pause menu, so the game does not keep running
     * unseen.
     */
    public final void hideNotify() {
        if (screenState == 4) {
            this.openMenu(0, 0);
        }
    }

    public final void showNotify() {
    }

    /**
     * The dialog takes half the screen height on the smallest class and two thirds otherwise. On a
     * 208-pixel class 2 screen that is 138, leaving 70 passed as the last setup value. The second
     * and third values are kept for the retry message.
     */
    public final void showDialog(String text, int firstValue, int secondValue, int thirdValue) {
        int top = 0;
        int dialogHeight;
        if (screenSizeClass == 3) {
            dialogHeight = screenHeight / 2;
        } else {
            dialogHeight = screenHeight * 2 / 3;
        }
        int width = screenWidth - 0;
        int bottom = screenHeight - dialogHeight;
        dialog = new Dialog();
        dialog.setup(0, dialogHeight, width, bottom, text, font, "\u041e\u043a", "\u041d\u0430\u0437\u0430\u0434");
        scoreA = secondValue;
        scoreB = thirdValue;
        screenState = 32;
        this.clearKeys();
    }

    /**
     * The action is polled before drawing so the dialog itself receives it. The left soft key
     * sends the retry message and waits in state 33; the right soft key returns to the menu.
     */
    public final void drawDialog(Graphics graphics) {
        int action = this.pollKey();
        dialog.draw(graphics, action);
        if (action == 262144) {
            screenState = 33;
            this.clearKeys();
            this.sendRetrySms();
            timestamp = System.currentTimeMillis();
        } else if (action == 524288) {
            this.openMenu(scrollOffset, cursorIndex);
        }
    }

    /**
     * Times out to the final failure screen (35).
     */
    public final void drawWaitUnlock(Graphics graphics) {
        GameUtil.clearScreen(graphics);
        GameUtil.drawOutlinedString(graphics, "8", screenWidth / 2, screenHeight * 2 / 3, 17, 538623, 9502715);
        if ((System.currentTimeMillis() - timestamp) / 1000L > 20L) {
            screenState = 35;
            this.clearKeys();
        }
    }

    /**
     * Success resumes play in state 4 with the current level as it is; failure returns to the
     * menu.
     */
    public final void drawFinalResult(Graphics graphics, boolean success, String text) {
        GameUtil.drawLabels(graphics, GameState.panelSheet, dialogButtons[5], null);
        GameUtil.drawOutlinedString(graphics, text, screenWidth / 2, screenHeight / 2 - lineHeight / 2, 17, 538623, 9502715);
        int action;
        if ((action = this.pollKey()) == 262144) {
            if (success) {
                screenState = 4;
            } else {
                this.openMenu(scrollOffset, cursorIndex);
            }
        }
    }

    // True once the current date and time is past clockLimit.
    public static final boolean isExpired() {
        // Reads YEAR, MONTH (0-based), DAY_OF_MONTH, HOUR (the 12-hour field), MINUTE and SECOND
        // via their Calendar constants. The array is sized from clockLimit, which must therefore
        // hold at least six entries.
        Calendar instance = Calendar.getInstance();
        instance.setTime(new Date());
        int[] now;
        (now = new int[clockLimit.length])[0] = instance.get(1);
        now[1] = instance.get(2);
        now[2] = instance.get(5);
        now[3] = instance.get(10);
        now[4] = instance.get(12);
        now[5] = instance.get(13);
        for (int i = 0; i < now.length; ++i) {
            System.out.println(now[i]);
        }
        // Compares field by field in order: the first field that differs decides. Greater returns
        // true and smaller stops with false. If all six fields are equal, the result is false.
        for (int i = 0; i < now.length; ++i) {
            if (now[i] > clockLimit[i]) {
                return true;
            }
            if (now[i] != clockLimit[i]) {
                break;
            }
        }
        return false;
    }

    /**
     * Shows the message with no soft-key labels for 12 frames, counted from handleMenuInput
     * resetting frameCounter, then returns to the menu.
     */
    public final void drawNoSave(Graphics graphics) {
        GameUtil.drawLabels(graphics, GameState.panelSheet, null, null);
        GameUtil.drawOutlinedString(graphics, "\u041d\u0435\u0442 \u0441\u043e\u0445\u0440\u0430\u043d\u0435\u043d\u0438\u044f", screenWidth / 2, screenHeight / 2, 17, 538623, 9502715);
        if (frameCounter >= 12) {
            this.openMenu(scrollOffset, cursorIndex);
        }
    }

    static {
        String[] touchHelp = {"\u041a\u043d\u043e\u043f\u043a\u0438 \u0443\u043f\u0440\u0430\u0432\u043b\u0435\u043d\u0438\u0435", "\u89e6\u78b0\u7b14\u70b9\u89e6\u5c4f\u5e55\u5411\u4e0a\u5212\uff1a", "\u0414\u0432\u0438\u0433\u0430\u0442\u044c\u0441\u044f", "\u89e6\u78b0\u7b14\u70b9\u89e6\u5c4f\u5e55\u5411\u5de6\u5212\uff1a", "\u0412\u043b\u0435\u0432\u043e", "\u89e6\u78b0\u7b14\u70b9\u89e6\u5c4f\u5e55\u5411\u53f3\u5212\uff1a", "\u0414\u0432\u0438\u0433\u0430\u0442\u044c\u0441\u044f \u0432\u043f\u0440\u0430\u0432\u043e", "\u89e6\u78b0\u7b14\u70b9\u89e6\u5c4f\u5e55\u5411\u4e0b\u5212\uff1a", "\u0414\u0432\u0438\u0433\u0430\u0442\u044c\u0441\u044f", "", "\u89e6\u78b0\u7b14\u70b9\u89e6\u5c4f\u5e55\u5de6\u4e0b\u89d2", "/\u62e8\u53f7\u952e\uff1a", "\u041e\u043a", "", "\u89e6\u78b0\u7b14\u70b9\u89e6\u5c4f\u5e55\u53f3\u4e0b\u89d2:", "\u041d\u0430\u0437\u0430\u0434", "", "", "", "2", "", "\u041f\u0435\u0440\u0435\u0432\u043e\u0434 \u043e\u0442 Rovan", " "};
        // Twenty-three entries, an odd count, as drawScrollList's pairing requires.
        controlsHelp = new String[]{"\u041a\u043d\u043e\u043f\u043a\u0438 \u0443\u043f\u0440\u0430\u0432\u043b\u0435\u043d\u0438\u0435", "\u4e0a\u952e/\u6570\u5b57\u952e2:", "\u0414\u0432\u0438\u0433\u0430\u0442\u044c\u0441\u044f", "\u5de6\u952e/\u6570\u5b57\u952e4:", "\u0412\u043b\u0435\u0432\u043e", "\u53f3\u952e/\u6570\u5b57\u952e6:", "\u0414\u0432\u0438\u0433\u0430\u0442\u044c\u0441\u044f \u0432\u043f\u0440\u0430\u0432\u043e", "\u4e0b\u952e/\u6570\u5b57\u952e8:", "\u0414\u0432\u0438\u0433\u0430\u0442\u044c\u0441\u044f", "\u6570\u5b57\u952e1:", "\u041a\u043e\u043d\u0442\u0435\u043a\u0441\u0442\u043d\u043e\u0435 \u043c\u0435\u043d\u044e/OK", "\u6570\u5b57\u952e3:\u8fd4\u56de", "", "\u041f\u043e\u0434\u0434\u0435\u0440\u0436\u043a\u0430 \u0444\u0443\u043d\u043a\u0446\u0438\u0438 \u0443\u0434\u0430\u0440\u043e\u0432", "\u0422\u0435\u043b\u0435\u0444\u043e\u043d:", "\u0424\u0443\u043d\u043a\u0446\u0438\u043e\u043d\u0430\u043b\u044c\u043d\u044b\u0435 \u043a\u043d\u043e\u043f\u043a\u0438", "\u0412\u044b\u0431\u043e\u0440 \u0442\u043e\u0447\u043a\u0438 \u0434\u043e\u043a\u0443\u043c\u0435\u043d\u0442\u0430", "", "", "Crazy Pacman", "", "\u041f\u0435\u0440\u0435\u0432\u043e\u0434 \u043e\u0442 Rovan", " "};
        keyQueue = new int[3];
        keyQueueTail = 0;
        keyQueueHead = 0;
        // The -1 values make the first paint measure the font.
        charWidth = -1;
        lineHeight = -1;
        font = null;
        itemY = 0;
        itemSpeed = 5;
        // Before resetMenu runs, the bounce starts at 9, so its first frames use the 7-pixel lift.
        exitTimer = 9;
        scrollBase = 0;
        visibleCount = 0;
        pageCount = 0;
        pageStart = 0;
        itemsPerPage = 0;
        itemSpacing = 0;
        listStart = 0;
        // Field order matches the array isExpired builds; comparison stops at the first field that
        // differs.
        clockLimit = new int[]{2007, 11, 1, 0, 0, 0};
    }
}

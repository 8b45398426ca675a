/*
 * Runs every screen of the game on one full-screen canvas: a splash/loading wait (state 1), the
 * in-game view (state 2), menus (state 3) and a progress screen (state 4). showLoading and
 * startThread start run(), which in state 1 loads a stage and waits for a timeout or a key press,
 * and in states 2 and 3 ticks the engine or the menu scroll animation about every 100 ms. paint
 * dispatches on state and then draws a soft-key bar from the commands that addCommand filed by
 * priority. Key events either fire those commands, fill the shared GameEngine key masks under
 * GameEngine.lock, or move the menu selection. Screen size, view offsets and a scratch position
 * array are static and shared with the rest of the game.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen MIDP canvas that runs the splash, in-game and menu screens, draws its own soft-key
 * bar in place of native commands, and turns key events into the bit masks in GameEngine.keysPressed,
 * keysHeld and keysReleased.
 */
public final class GameCanvas extends Canvas implements Runnable {

    /**
     * Receives command actions and hide/show notices, and supplies screenId, selectCommand, busy
     * and the progress bar used by paint and the key handlers.
     */
    private GameMidlet owner;
    /**
     * Set by stopThread only when a thread was running, so that resumeIfPaused restarts just that
     * case; while it is true, in-game key presses are dropped.
     */
    public boolean resumePending;
    /**
     * The run loop compares itself with this field on every tick and exits once they differ, so
     * nulling or replacing it stops the old loop at its next check.
     */
    private volatile Thread gameThread = null;
    public static int screenWidth;
    public static int screenHeight;
    /**
     * drawTimer adds these offsets to the right edge and top of the screen when placing the clock.
     */
    public static int viewX;
    public static int viewY;
    public static int displayWidth;
    public static int displayHeight;
    public Font boldFont = null;
    /**
     * 1 splash/loading wait, 2 game, 3 menu, 4 progress screen, as dispatched by run, paint and
     * keyPressed.
     */
    public int state = 0;
    public static boolean initialized = false;
    /**
     * Cleared before each splash repaint; the splash loop repeats its wait only if something sets
     * it back to true during that wait.
     */
    public boolean repaintPending;
    /**
     * Pixels removed from animOffset on each updateScroll tick, derived in moveSelection so the
     * offset and animRemaining run out together.
     */
    public int scrollStep;
    /**
     * Scratch pair reused by renderWorld to receive a facing direction and then hold the derived
     * effect position.
     */
    public static int[] tmpPos = new int[2];
    /**
     * -1 means not yet placed; drawGame then starts the hint at the right edge of the screen.
     */
    private int hintX = -1;
    private int hintY = 0;
    /**
     * keyPressed ignores every key while the third menu entry starts with this prefix.
     */
    public String menuPrefix = GameMidlet.menuPrefix;
    private String title;
    private int lineHeight;
    public boolean fullScreenMenu = true;
    public boolean leftAlignText = true;
    /**
     * Menu rectangle, recomputed by setMenuPosition from the screen size and the
     * compact/full-screen choice.
     */
    private int menuY;
    private int menuX;
    private int menuWidth;
    private int menuHeight;
    private Image upArrow;
    private Image downArrow;
    /**
     * Rows that fit in the menu rectangle after margins, reduced by one more in moveSelection and
     * drawMenu when a title is shown.
     */
    private int visibleItems;
    private Image scrollTile;
    private Image scrollEnd;
    /**
     * Number of scrollTile copies placed before scrollEnd so the strip drawn by drawTiles covers
     * the screen width.
     */
    public int tileCount;
    public boolean scrolling = false;
    /**
     * Remaining pixels of the row slide; the list menu draws the incoming row shifted by this
     * amount until updateScroll brings it to 0.
     */
    public int animRemaining = 0;
    /**
     * Horizontal shift of the row strips during a slide, counted down to 0 by scrollStep.
     */
    public int animOffset = 0;
    /**
     * Direction of the current slide, set by the last UP or DOWN in moveSelection.
     */
    public boolean scrollDown;
    private Command leftCommand;
    private Command rightCommand;
    /**
     * Non-null only while fireSoftKey is inside owner.commandAction, which blocks a nested
     * dispatch.
     */
    private Command pendingCommand;
    private Font softKeyFont;
    public boolean menuVisible;
    /**
     * True for wrapped text and compact lists, which scroll line by line; false for the three-row
     * sliding list drawn by drawMenu.
     */
    private boolean compactMenu;
    public static final Font menuFont = Font.getFont(0, 0, 0);
    private String[] items;
    /**
     * In the sliding list it is the chosen entry; in compact mode it also acts as the first line
     * shown, because topIndex stays 0 there.
     */
    public int selectedIndex;
    /**
     * Row of the selection inside the visible window; drawMenu subtracts it from selectedIndex to
     * get the first visible entry.
     */
    private int topIndex;
    /**
     * Frames painted since the last addCommand; on screen 24 the soft-key bar starts sliding down
     * one pixel per frame after 20 of them.
     */
    private int slideFrames = 0;
    /**
     * Stage to load and the splash timeout in ms, stored by showLoading for the state-1 branch of
     * run.
     */
    private int stageId, waitMillis;
    /**
     * Entry 0 is the splash and full-screen menu background; returnToMenu reloads the background
     * when it is missing.
     */
    public Image[] backgroundImages = new Image[8];

    /**
     * Full-screen mode is switched on before the size is read, so the stored dimensions include
     * the area the native soft keys would otherwise use.
     */
    public GameCanvas(GameMidlet midlet) {
        owner = midlet;
        setFullScreenMode(true);
        displayWidth = getWidth();
        displayHeight = getHeight();
        screenWidth = displayWidth;
        screenHeight = displayHeight;
    }

    /**
     * Registers this canvas with the engine and starts its loading thread with gameRunning
     * cleared, so processState is not called by the game loop until the engine sets it again.
     */
    public final void startGame() {
        GameEngine.setCanvas(this);
        GameEngine.gameRunning = false;
        GameEngine.startLoadingThread();
        GameEngine.setState(1);

    }

    /**
     * Called from the first paint; once boldFont is set the null test in paint skips it on later
     * frames.
     */
    private void loadFonts(Graphics g) {
        boldFont = Font.getFont(0, 1, 0);
        Font.getFont(0, 1, 16);

    }

    /**
     * Body of both worker threads: the splash/loading thread started by showLoading and the
     * game/menu loop started by startThread, chosen by state when the thread begins.
     */
    public final void run() {

        if (state == 1) {
            try {
                // A negative stageId shows the splash without loading anything.
                if (stageId >= 0) {
                    GameMidlet.loadStage(stageId);
                }
                do {
                    repaintPending = false;
                    repaint();
                    serviceRepaints();

                    // Waits on this canvas for at most waitMillis; keyPressed in state 1 calls
                    // notifyAll on the same monitor, so a key press ends the splash early.
                    synchronized (this) {
                        this.wait(waitMillis);
                    }
                } while (repaintPending);
                // Reached once a wait passes with repaintPending still false; any exception skips
                // this call and only prints the message.
                owner.onSplashDone();
            } catch (Exception ex) {
                System.out.println(ex.toString());
            }
        } else if (state == 2 || state == 3) {

            // The thread keeps its own identity so the loop can tell when stopThread or a later
            // startThread has taken over gameThread.
            Thread currentThread = Thread.currentThread();
            try {
                GameEngine.startTimeMillis = System.currentTimeMillis();

                while (true) {
                    if (currentThread != gameThread) {
                        break;
                    }

                    // Tick counter, also read by drawTimer to blink the clock.
                    GameEngine.phase++;

                    // State 2 advances the engine only while gameRunning is set; state 3 only
                    // advances the menu slide animation.
                    if (state == 2) {
                        if (GameEngine.gameRunning) {
                            GameEngine.processState();
                        }
                    } else {
                        updateScroll();
                    }

                    long currentTime = System.currentTimeMillis();

                    // Elapsed time since the previous tick, which includes the previous tick's
                    // sleeps; for example a 30 ms tick in state 2 sleeps 70 ms twice, and in state
                    // 3 70, 100 and 70 ms.
                    GameEngine.frameTime = (int) (currentTime - GameEngine.startTimeMillis);
                    GameEngine.startTimeMillis = currentTime;

                    // This is the same sleep as the last one in the loop, and both use the same
                    // frameTime. When frameTime is under 100, the loop therefore sleeps twice, plus
                    // an extra 100 ms in menu state 3.
                    if ((state == 2 || state == 3) && GameEngine.frameTime < 100) {
                        try {
                            Thread.sleep(100 - GameEngine.frameTime);
                        } catch (InterruptedException ex) {
                        }
                    }
                    if (state == 3) {
                        try {
                            Thread.sleep(100);
                        } catch (Exception ex) {
                        }
                    }
                    if (GameEngine.frameTime < 100) {
                        try {
                            Thread.sleep(100 - GameEngine.frameTime);
                        } catch (InterruptedException ex) {
                        }
                    }
                }

                // Reached only after the loop breaks; an exception inside the loop is swallowed
                // and ends the thread the same way.
                return;
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Called once per menu tick: animRemaining drops by 10 and animOffset by scrollStep down to 0.
     * With animRemaining 28 the values go 18, 8, then -2, which is clamped to 0 and ends the slide
     * after three ticks.
     */
    public final void updateScroll() {
        if (scrolling) {
            animRemaining -= 100 / 10;
            if (animOffset > 0) {
                animOffset -= scrollStep;
                animOffset = Math.max(0, animOffset);
            }
            repaint();
            if (animRemaining <= 0) {
                animRemaining = 0;
                scrolling = false;
            }
        }
    }

    /**
     * Clears all key masks so no key stays held while paused; nulling gameThread makes the running
     * loop exit at its next identity check.
     */
    public final void stopThread() {
        GameEngine.keysPressed = GameEngine.keysHeld = GameEngine.keysReleased = 0;

        if (gameThread != null) {
            gameThread = null;
            resumePending = true;
        }
    }

    public final void resumeIfPaused() {
        if (resumePending) {
            startThread();
        }
    }

    /**
     * A new thread is only created when none is recorded; after stopThread the old loop may still
     * finish its current tick while the new one starts.
     */
    public final void startThread() {
        resumePending = false;

        if (gameThread == null) {
            gameThread = new Thread(this);
            gameThread.start();
        }
    }

    /**
     * Draws world objects in screen space for layer 0 only: team trails, timed effects, parked
     * vehicles, overlay icons, then actors. World positions are fixed point with 10 fractional
     * bits, so >> 10 gives pixels before the viewport scroll is subtracted.
     */
    public final void renderWorld(Graphics g, int layer, int maxY) {
        int i;
        if (layer == 0) {
            int[][] bounds = GameEngine.cameraBounds;

            // Each of the three teams has two trail lists, each with its own point count.
            for (int team = 0; team < 3; ++team) {
                for (int f = 0; f < GameEngine.trailCountA[team]; ++f) {
                    // Anchor 20 is TOP | LEFT, so each trail point is the top-left corner of the
                    // image.
                    g.drawImage(GameEngine.uiImages[7], (GameEngine.trailA[team][f][0] >> 10) - GameEngine.viewport.scrollX, (GameEngine.trailA[team][f][1] >> 10) - GameEngine.viewport.scrollY, 20);
                }
                for (int f = 0; f < GameEngine.trailCountB[team]; ++f) {
                    g.drawImage(GameEngine.uiImages[7], (GameEngine.trailB[team][f][0] >> 10) - GameEngine.viewport.scrollX, (GameEngine.trailB[team][f][1] >> 10) - GameEngine.viewport.scrollY, 20);
                }
            }


            // Row 0 of the dirty rectangle is the view origin used for effects; row 1 column 1 is
            // the height used for vertical culling.
            int[][] view = GameEngine.viewport.dirtyRect;

            for (i = 0; i < 16; ++i) {
                if (GameEngine.effectActive[i] && GameEngine.effectAge[i] < GameEngine.effectDuration[i]) {
                    Image effectImage = GameEngine.effectImages[i];
                    // An effect sheet holds effectDuration frames side by side and effectAge picks
                    // the column; a 160 px sheet lasting 8 steps gives 20 px frames, and age 3
                    // starts at x 60.
                    int frameWidth = effectImage.getWidth() / GameEngine.effectDuration[i];
                    int height = effectImage.getHeight();
                    int effectX = (GameEngine.effectPos[i][0] >> 10) - view[0][0];
                    int effectY = (GameEngine.effectPos[i][1] >> 10) - view[0][1];
                    // Effects are culled only vertically, with half a frame of margin above and
                    // below.
                    if (effectY >= -(height >> 1) && effectY <= view[1][1] + (height >> 1)) {
                        drawClipped(g, effectImage, bounds, effectX - (frameWidth >> 1), effectY - (height >> 1), frameWidth, height, frameWidth * GameEngine.effectAge[i], 0, 0);
                    }
                }
            }

            // Vehicle entries with type 6 or more are skipped here.
            for (i = 0; i < GameMidlet.vehicleCount; ++i) {
                if (GameMidlet.vehicles[i][3] < 6) {
                    drawUnit(g, bounds, i);
                }
            }

            for (i = 0; i < 7; ++i) {
                int icon;
                // An overlay index of 0 means none; flipped actors get no overlay.
                if (GameEngine.actors[i].enabled && !GameEngine.actors[i].flipped && (icon = GameEngine.sprites[i].overlayIndex) > 0) {
                    int iconWidth = GameEngine.uiWidths[icon];
                    int iconHeight = GameEngine.uiHeights[icon];
                    int iconX = (GameEngine.sprites[i].overlayPos[0] >> 10) - GameEngine.viewport.scrollX - (iconWidth >> 1);
                    int iconY = (GameEngine.sprites[i].overlayPos[1] >> 10) - GameEngine.viewport.scrollY - (iconHeight >> 1);
                    // Drawn only when part of the icon rectangle lies on screen.
                    if (iconX + iconWidth > 0 && iconX < screenWidth && iconY + iconHeight > 0 && iconY < screenHeight) {
                        drawClipped(g, GameEngine.uiImages[icon], bounds, iconX, iconY, iconWidth, iconHeight, iconWidth * GameEngine.sprites[i].overlayFrame, 0, 0);
                    }
                }
            }

            for (i = 0; i < 7; ++i) {
                Mover actor = GameEngine.actors[i];
                if (actor.enabled && actor.present) {
                    int centerX = actor.pixelX - GameEngine.viewport.scrollX;
                    int centerY = actor.pixelY - GameEngine.viewport.scrollY;
                    // Actors whose centre is at or below maxY plus levelScaleX are left out.
                    if (centerY < maxY + GameEngine.levelScaleX) {
                        // moveStep 5 selects the head/body character sprite; any other value
                        // indexes the vehicle sheets, with spriteIndex picking the column.
                        if (actor.moveStep == 5) {
                            drawCharacter(g, bounds, actor);
                        } else {
                            Unit unit = GameEngine.unitStates[i];
                            int destX = centerX - (GameEngine.vehicleWidths[actor.moveStep] >> 1);
                            int destY = centerY - (GameEngine.vehicleHeights[actor.moveStep] >> 1);
                            int frameWidth = GameEngine.vehicleWidths[actor.moveStep];
                            int height = GameEngine.vehicleHeights[actor.moveStep];
                            if (destX + frameWidth > 0 && destX < screenWidth && destY + height > 0 && destY < screenHeight) {
                                drawClipped(g, GameEngine.vehicleImages[actor.moveStep], bounds, destX, destY, frameWidth, height, frameWidth * actor.spriteIndex, 0, 0);
                                // Linked units get a marker just above their sprite, except slot 2
                                // when objectiveType is 5.
                                if (unit.hasDirectLink() && (i != 2 || GameMidlet.objectiveType != 5)) {
                                    int arrowX = centerX - (GameEngine.uiWidths[6] >> 1);
                                    int arrowY = destY - (GameEngine.uiHeights[6] - 2);
                                    g.drawImage(GameEngine.uiImages[6], arrowX, arrowY, 20);
                                }

                                // A unit stopped for 300 or more gets a 16-frame effect from
                                // backgroundImage, placed beside the actor along its facing
                                // direction.
                                if (unit.stopped && unit.stopTime >= 300) {
                                    int effectWidth = GameEngine.backgroundImage.getWidth() / 16;
                                    int effectHeight = GameEngine.backgroundImage.getHeight();
                                    GameMidlet.getDirection(i, tmpPos);
                                    // Each direction component is scaled by half the radius plus
                                    // the effect size in fixed point; the y component is negated
                                    // before scaling.
                                    tmpPos[0] = tmpPos[0] * (GameEngine.actors[i].radius / 2 + effectWidth * 1024) >> 10;
                                    tmpPos[1] = -(tmpPos[1] * (GameEngine.actors[i].radius / 2 + effectHeight * 1024)) >> 10;
                                    // The addition happens before the shift, so the fixed-point
                                    // actor position plus the offset is converted to pixels in one
                                    // step.
                                    tmpPos[0] = GameEngine.actors[i].position[0] + tmpPos[0] >> 10;
                                    tmpPos[1] = GameEngine.actors[i].position[1] + tmpPos[1] >> 10;
                                    int effectX = tmpPos[0] - GameEngine.viewport.scrollX;
                                    int effectY = tmpPos[1] - GameEngine.viewport.scrollY;
                                    // These shifts move the frame's top-left corner so the effect
                                    // sits on the side of the actor that the offset points to.
                                    if (effectX < centerX) {
                                        effectY -= effectHeight;
                                    }

                                    if (effectX > centerX) {
                                        effectX -= effectWidth;
                                    }

                                    if (effectY > centerY) {
                                        effectY -= effectHeight;
                                        effectX -= effectWidth;
                                    }

                                    drawClipped(g, GameEngine.backgroundImage, bounds, effectX, effectY, effectWidth, effectHeight, effectWidth * actor.frameCount, 0, 0);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Draws parked vehicle i and reports whether it was on screen. With a null Graphics it only
     * tests visibility for ordinary types; type 5 is a walking figure, drawn without culling and
     * returning true only when g is non-null.
     */
    public static final boolean drawUnit(Graphics g, int[][] bounds, int i) {
        int type = GameMidlet.vehicles[i][3];
        if (type != 5) {
            int width = GameEngine.vehicleWidths[type];
            int height = GameEngine.vehicleHeights[type];
            int destX = GameMidlet.vehicles[i][0] - GameEngine.viewport.scrollX - (width >> 1);
            int destY = GameMidlet.vehicles[i][1] - GameEngine.viewport.scrollY - (height >> 1);
            if (destX + width > 0 && destX < screenWidth && destY + height > 0 && destY < screenHeight) {
                if (g != null) {
                    // The vehicle's heading is turned into a column of its sprite sheet.
                    drawClipped(g, GameEngine.vehicleImages[type], bounds, destX, destY, width, height, width * Actor.directionFor(GameMidlet.vehicles[i][2]), 0, 0);
                }

                return true;
            }
        } else {
            Image[][] images = GameEngine.walkImages;
            int[][] widths = GameEngine.walkWidths;
            int[][] heights = GameEngine.walkHeights;
            int spriteType = GameMidlet.vehicles[i][4];
            int anchorX = GameMidlet.vehicles[i][0] - GameEngine.viewport.scrollX;
            int anchorY = GameMidlet.vehicles[i][1] - GameEngine.viewport.scrollY;
            int left = anchorX - (widths[spriteType][0] >> 1);
            // Centres the combined head and body height on the anchor, allowing 2 px of overlap.
            int top = anchorY - ((heights[spriteType][0] + heights[spriteType][1] - 2) >> 1);
            int bodyWidth = widths[spriteType][1];
            int bodyHeight = heights[spriteType][1];

            if (g != null) {
                // quarter of the compass the unit is facing
                int frame = ((GameMidlet.vehicles[i][2] >> 10) + 45) * 4 / 360 % 4;
                // The body goes first, 10 px above the head's bottom edge, so the head drawn next
                // overlaps it.
                drawClipped(g, images[spriteType][1], bounds, left, top + heights[spriteType][0] - 10, bodyWidth, bodyHeight, bodyWidth * frame, 0, 0);
                drawClipped(g, images[spriteType][0], bounds, left, top, widths[spriteType][0], heights[spriteType][0], widths[spriteType][0] * frame, 0, 0);
                return true;
            }
        }
        return false;
    }

    /**
     * Draws an actor as head over body, using the walk or stand sheets. Each variant has three
     * images: 0 head, 1 body, 2 alternate head shown after a stop of 300 or more.
     */
    public final void drawCharacter(Graphics g, int[][] bounds, Mover mover) {
        boolean moving = mover.moving;

        Image[][] images = moving ? GameEngine.walkImages : GameEngine.standImages;
        int[][] widths = moving ? GameEngine.walkWidths : GameEngine.standWidths;
        int[][] heights = moving ? GameEngine.walkHeights : GameEngine.standHeights;

        int anchorX = mover.pixelX - GameEngine.viewport.scrollX;
        int anchorY = mover.pixelY - GameEngine.viewport.scrollY;
        int left = anchorX - (widths[mover.variant][0] >> 1);
        int top = anchorY - ((heights[mover.variant][0] + heights[mover.variant][1] - 2) >> 1);
        int bodyWidth = widths[mover.variant][1];
        int bodyHeight = heights[mover.variant][1];
        if (left + bodyWidth > 0 && left < screenWidth && top + bodyHeight > 0 && top < screenHeight) {
            // The body is drawn below the head, 10 px higher while moving and 5 px higher
            // otherwise, so the two overlap. walkFrame selects the row of the body sheet.
            drawClipped(g, images[mover.variant][1], bounds, left, top + heights[mover.variant][0] - (moving ? 10 : 5), bodyWidth, bodyHeight, bodyWidth * mover.spriteIndex, bodyHeight * mover.walkFrame, 0);
        }

        int slot = mover.slotId;
        Unit unit = GameEngine.unitStates[slot];
        // The alternate head is centred on the body width; a 30 px frame over a 20 px body shifts
        // left by 5, and frameCount picks its column.
        if (unit.stopped && unit.stopTime >= 300) {
            int altWidth = widths[mover.variant][2];
            int altHeight = heights[mover.variant][2];
            int shiftX = (widths[mover.variant][2] - widths[mover.variant][1]) >> 1;
            int shiftY = moving ? 4 : 2;
            if (left - shiftX + altWidth > 0 && left - shiftX < screenWidth && top - shiftY + altHeight > 0 && top - shiftY < screenHeight) {
                drawClipped(g, images[mover.variant][2], bounds, left - shiftX, top - shiftY, altWidth, altHeight, altWidth * mover.frameCount, 0, 0);
            }
        } else {
            int headWidth = widths[mover.variant][0];
            int headHeight = heights[mover.variant][0];
            if (left + headWidth > 0 && left < screenWidth && top + headHeight > 0 && top < screenHeight) {
                drawClipped(g, images[mover.variant][0], bounds, left, top, headWidth, headHeight, headWidth * mover.spriteIndex, headHeight * mover.walkFrame, 0);
            }
        }

        // Same link marker rule as in renderWorld, placed above the head.
        if (unit.hasDirectLink() && (slot != 2 || GameMidlet.objectiveType != 5)) {
            int arrowX = anchorX - (GameEngine.uiWidths[6] >> 1);
            int arrowY = top - (GameEngine.uiHeights[6] - 2);
            g.drawImage(GameEngine.uiImages[6], arrowX, arrowY, 20);
        }
    }

    /**
     * States 1 and 4 return after filling the screen; states 2 and 3 draw their content and then
     * the soft-key bar. A NullPointerException from missing images or fonts only prints a trace,
     * so the frame is left partly drawn.
     */
    public final void paint(Graphics g) {
        try {
            if (boldFont == null) {
                loadFonts(g);
            }

            if (state == 2) {
                // draw game
                drawGame(g);
            } else if (state == 1) {
                g.setColor(0x000000);
                g.fillRect(0, 0, displayWidth, displayHeight);
                drawSplash(g);
                return;
            } else if (state == 4) {
                g.setColor(0x000000);
                g.fillRect(0, 0, displayWidth, displayHeight);
                if (ResourceLoader.loadingImage != null) {
                    // barTop is the top of the progress bar, which sits just below the vertically
                    // centred loading image.
                    int barTop = ((displayHeight + ResourceLoader.loadingImage.getHeight()) >> 1) + 10;
                    g.drawImage(ResourceLoader.loadingImage, displayWidth >> 1, (displayHeight - ResourceLoader.loadingImage.getHeight()) >> 1, Graphics.TOP | Graphics.HCENTER);
                    owner.drawProgressBar(g, 10, barTop, displayWidth - 20, 10);
                }
                return;
            } else if (state == 3) {
                // draw menu
                drawBackground(g);
            }

            // draw soft keys
            g.setClip(0, 0, screenWidth, screenHeight);
            // The soft-key bar is a 15 px strip at the bottom of the screen, or at the bottom of
            // the box in a compact non-full-screen menu.
            int barWidth = screenWidth;
            int barY = screenHeight - 15;
            if (!fullScreenMenu && compactMenu) {
                barY = menuY + menuHeight - 15;
            }

            // On screen 24 the bar stays for 20 frames and then drops one pixel per frame; with
            // slideFrames at 25 it sits 5 px lower. Once it is past the screen, paint returns
            // before counting, so slideFrames stops growing.
            if (owner.screenId == 24) {
                barY = screenHeight - 15;
                if (slideFrames > 20) {
                    barY += slideFrames - 20;
                }
                if (barY > screenHeight) {
                    return;
                }

                ++slideFrames;
            }

            g.setClip(0, barY, barWidth, 15);
            String leftLabel = null;
            String rightLabel = null;
            if (leftCommand != null) {
                leftLabel = leftCommand.getLabel();
            }
            if (rightCommand != null) {
                rightLabel = rightCommand.getLabel();
            }

            if (leftLabel != null) {
                // A filled box is drawn behind the label when it equals text 97 or when the menu
                // is neither full screen nor compact.
                if (leftLabel.equals(GameMidlet.getText(97)) || !fullScreenMenu && !compactMenu) {
                    g.setColor(0x637dab);
                    g.fillRect(0, barY + 1 - 2, softKeyFont.stringWidth(leftLabel) + 8, softKeyFont.getHeight() + 4);
                }
                g.setFont(softKeyFont);
                g.setColor(0x000000);
                // Black copy one pixel right and down, then white on top, gives each label a
                // shadow.
                g.drawString(leftLabel, 5, barY + 1 + 1, Graphics.TOP | Graphics.LEFT);
                g.setColor(0xffffff);
                g.drawString(leftLabel, 4, barY + 1, Graphics.TOP | Graphics.LEFT);
            }
            if (rightLabel != null) {
                if (rightLabel.equals(GameMidlet.getText(97)) || !fullScreenMenu && !compactMenu) {
                    g.setColor(0x637dab);
                    // The right label and its box are measured from the right edge with the same 4
                    // px inset.
                    g.fillRect(screenWidth - 8 - softKeyFont.stringWidth(rightLabel), barY + 1 - 2, softKeyFont.stringWidth(rightLabel) + 8, softKeyFont.getHeight() + 4);
                }
                g.setFont(softKeyFont);
                g.setColor(0x000000);
                g.drawString(rightLabel, screenWidth - 4 + 1, barY + 1 + 1, Graphics.TOP | Graphics.RIGHT);
                g.setColor(0xffffff);
                g.drawString(rightLabel, screenWidth - 4, barY + 1, Graphics.TOP | Graphics.RIGHT);
            }

        } catch (NullPointerException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Copies the width by height window at srcX, srcY of img to x, y relative to bounds[0],
     * trimmed to the top-left edge, to bounds[1] and to the image size. It clips to the window and
     * draws the whole image offset. The caller's clip is always restored.
     */
    public static final void drawClipped(Graphics g, Image img, int[][] bounds, int x, int y, int width, int height, int srcX, int srcY, int reserved) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        if (img != null) {
            // Trimming the left edge shifts the source window too; x -5 with width 20 and srcX 40
            // becomes x 0, width 15, srcX 45.
            if (x < 0) {
                width += x;
                srcX -= x;
                x = 0;
            }
            if (y < 0) {
                height += y;
                srcY -= y;
                y = 0;
            }
            // bounds[1] holds the width and height of the drawable area in the same coordinates as
            // x and y.
            if (x + width > bounds[1][0]) {
                width = bounds[1][0] - x;
            }
            if (y + height > bounds[1][1]) {
                height = bounds[1][1] - y;
            }
            int imageWidth = img.getWidth();
            int imageHeight = img.getHeight();
            if (srcX + width > imageWidth) {
                width = imageWidth - srcX;
            }
            if (srcY + height > imageHeight) {
                height = imageHeight - srcY;
            }
            // Nothing is drawn when trimming leaves no area, but the clip is still restored below.
            if (width > 0 && height > 0) {
                g.setClip(bounds[0][0] + x, bounds[0][1] + y, width, height);
                g.drawImage(img, bounds[0][0] + x - srcX, bounds[0][1] + y - srcY, Graphics.TOP | Graphics.LEFT);
            }
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Paints the map through the viewport, then the HUD: a gauge cut to gaugeOffset pixels wide,
     * an optional compass frame, the speed text, the timer and a scrolling hint. Any exception
     * silently ends the frame.
     */
    public final void drawGame(Graphics g) {
        try {

            GameEngine.viewport.paint(g);
            int[][] bounds = GameEngine.cameraBounds;

            // Drawing only gaugeOffset pixels of the gauge image makes it a fill bar.
            drawClipped(g, GameEngine.uiImages[3], bounds, GameEngine.hudX, GameEngine.hudY, GameEngine.gaugeOffset, GameEngine.uiHeights[3], 0, 0, 0);
            if (GameEngine.showHud) {
                drawClipped(g, GameEngine.uiImages[1], bounds, GameEngine.hudRightX, GameEngine.hudBottomY, GameEngine.uiWidths[1], GameEngine.uiHeights[1], GameEngine.uiWidths[1] * GameEngine.compassDir, 0, 0);
            }
            g.setColor(0x0050a0);
            g.setFont(boldFont);
            g.drawString(new StringBuffer().append(GameEngine.speedGauge).append(" ").append(GameMidlet.speedUnit).toString(), GameEngine.hudMidX, GameEngine.hudBarY + 3, Graphics.TOP | Graphics.LEFT);

            drawTimer(g);

            // The first frame places the hint at the right edge.
            if (hintX == -1) {
                hintX = screenWidth;
            }
            g.setColor(0xffffff);

            // While the engine is in state 3 the hint moves 10 px left each paint and is cleared
            // once it reaches 0; in other states it waits at the right edge.
            if (GameEngine.hintShown && GameEngine.state == 3) {
                hintY = screenHeight - (boldFont.getHeight() + 2) - GameEngine.uiHeights[3];
                g.drawString(GameEngine.hintText, hintX, hintY, Graphics.TOP | Graphics.HCENTER);
                if ((hintX -= 10 / 10 * 10) <= 0) {
                    hintX = -1;
                    GameEngine.hintShown = false;
                }
            } else {
                hintX = screenWidth;
            }



        } catch (Exception e) {
        }
        return;

    }

    /**
     * Shows the time left only in engine state 3 and when a time limit is set. Milliseconds are
     * rounded to the nearest second, so 65400 gives 65 s, drawn as 1:05.
     */
    public final void drawTimer(Graphics g) {
        if (GameEngine.state != 3) {
            return;
        }
        String timer = "";
        int x = viewX + screenWidth;
        int y = viewY + 1;

        if (GameMidlet.timeLimit >= 0) {
            // blink during the last ten seconds
            if (GameEngine.timeLeft <= 0 || GameEngine.timeLeft > 10000 || (GameEngine.phase % 3) != 0) {
                // A negative value is written back to the engine as 0.
                GameEngine.timeLeft = Math.max(GameEngine.timeLeft, 0);
                int seconds = ((GameEngine.timeLeft + 500) / 1000) % 60;
                int minutes = ((GameEngine.timeLeft + 500) / 1000) / 60;

                int color = (GameEngine.timeLeft <= 10000 && GameEngine.timeLeft > 0) ? 0xff0000 : 0xffffff;
                timer += minutes + ":";
                if (seconds < 10) {
                    timer += "0";
                }
                timer += seconds;
                g.setFont(boldFont);
                g.setColor(color);
                g.drawString(timer, x, y, Graphics.TOP | Graphics.RIGHT);
            }
        }
    }

    /**
     * Puts the engine in state -1 and the canvas in menu state, frees vehicle and tile images, and
     * loads the background only when entry 0 is missing, then asks for garbage collection.
     */
    public final void returnToMenu() {
        resumePending = false;
        GameEngine.state = -1;
        state = 3;
        GameEngine.releaseVehicleImages();
        GameEngine.releaseTileImages();

        if (backgroundImages[0] == null) {
            GameEngine.loadBackground(false);
        }
        System.gc();
    }

    /**
     * Pausing and resuming are left to the owner.
     */
    public final void hideNotify() {
        owner.onHide();
    }

    public final void showNotify() {
        owner.onShow();
    }

    /**
     * State 4 ignores keys and state 1 only wakes the splash wait. Otherwise the soft keys go
     * first, then keys become engine masks in state 2 or menu moves in state 3.
     */
    public final void keyPressed(int keyCode) {
        if (state == 4) {
            return;
        }

        if (state == 1) {
            try {
                synchronized (this) {
                    this.notifyAll();
                }
                return;
            } catch (Exception ex) {
                return;
            }
        }

        if (items == null || items.length <= 2 || !items[2].startsWith(menuPrefix)) {
            // On screen 44, key -7, which fireSoftKey maps to rightCommand, is dropped when
            // selectCommand has priority 1, the left slot in addCommand; key -6 is dropped when it
            // has priority 2.
            if (owner.screenId == 44) {
                switch (keyCode) {
                    case -7: {
                        if (owner.selectCommand.getPriority() == 1) {
                            return;
                        }
                        break;
                    }
                    case -6: {
                        if (owner.selectCommand.getPriority() == 2) {
                            return;
                        }
                        break;
                    }
                }
            }
            // Screen 24 becomes 44 before the soft key is dispatched, so the command handler sees
            // the new screen.
            if (owner.screenId == 24 && state == 3 && (GameEngine.state == 8 || GameEngine.state == 11 || GameEngine.state == 10)) {
                owner.screenId = 44;
            }

            // A soft key that fired a command ends handling here.
            if (fireSoftKey(keyCode, this)) {
                repaint();
                return;
            }

            if (state == 2) {
                // in game
                if (resumePending) {
                    return;
                }

                // The key masks are shared with the game thread, so they are only changed under
                // GameEngine.lock.
                synchronized (GameEngine.lock) {
                    // Game actions set bits 1 up, 2 down, 4 left, 8 right and 16 fire in both the
                    // pressed and held masks.
                    switch (getGameAction(keyCode)) {
                        case UP: {
                            GameEngine.keysPressed |= 1;
                            GameEngine.keysHeld |= 1;
                            break;
                        }
                        case LEFT: {
                            GameEngine.keysPressed |= 4;
                            GameEngine.keysHeld |= 4;
                            break;
                        }
                        case RIGHT: {
                            GameEngine.keysPressed |= 8;
                            GameEngine.keysHeld |= 8;
                            break;
                        }
                        case DOWN: {
                            GameEngine.keysPressed |= 2;
                            GameEngine.keysHeld |= 2;
                            break;
                        }
                        case FIRE: {
                            GameEngine.keysPressed |= 16;
                            GameEngine.keysHeld |= 16;
                            break;
                        }
                    }

                    // Digit keys, pound and star set bits 32 through 65536; on devices where a
                    // digit also maps to a game action, one press sets both bits.
                    switch (keyCode) {
                        case KEY_NUM0: {
                            GameEngine.keysPressed |= 32;
                            GameEngine.keysHeld |= 32;
                            break;
                        }
                        case KEY_NUM1: {
                            GameEngine.keysPressed |= 64;
                            GameEngine.keysHeld |= 64;
                            break;
                        }
                        case KEY_NUM2: {
                            GameEngine.keysPressed |= 128;
                            GameEngine.keysHeld |= 128;
                            break;
                        }
                        case KEY_NUM3: {
                            GameEngine.keysPressed |= 256;
                            GameEngine.keysHeld |= 256;
                            break;
                        }
                        case KEY_NUM4: {
                            GameEngine.keysPressed |= 512;
                            GameEngine.keysHeld |= 512;
                            break;
                        }
                        case KEY_NUM5: {
                            GameEngine.keysPressed |= 1024;
                            GameEngine.keysHeld |= 1024;
                            break;
                        }
                        case KEY_NUM6: {
                            GameEngine.keysPressed |= 2048;
                            GameEngine.keysHeld |= 2048;
                            break;
                        }
                        case KEY_NUM7: {
                            GameEngine.keysPressed |= 4096;
                            GameEngine.keysHeld |= 4096;
                            break;
                        }
                        case KEY_NUM8: {
                            GameEngine.keysPressed |= 8192;
                            GameEngine.keysHeld |= 8192;
                            break;
                        }
                        case KEY_NUM9: {
                            GameEngine.keysPressed |= 16384;
                            GameEngine.keysHeld |= 16384;
                            break;
                        }
                        case KEY_POUND: {
                            GameEngine.keysPressed |= 32768;
                            GameEngine.keysHeld |= 32768;
                            break;
                        }
                        case KEY_STAR: {
                            GameEngine.keysPressed |= 65536;
                            GameEngine.keysHeld |= 65536;
                            break;
                        }
                    }
                }
            } else if (state == 3) {
                handleMenuKey(keyCode);
            }
        }
    }

    /**
     * Only in game state; each release sets the key's bit in keysReleased and clears it in
     * keysHeld. Unlike presses, releases are recorded even while resumePending is set.
     */
    public final void keyReleased(int keyCode) {
        if (state == 2) {
            synchronized (GameEngine.lock) {
                switch (this.getGameAction(keyCode)) {
                    case UP: {
                        GameEngine.keysReleased |= 1;
                        // Each negative mask is the complement of its bit; -2 is ~1, so only the
                        // up bit is cleared.
                        GameEngine.keysHeld &= -2;
                        break;
                    }
                    case LEFT: {
                        GameEngine.keysReleased |= 4;
                        GameEngine.keysHeld &= -5;
                        break;
                    }
                    case RIGHT: {
                        GameEngine.keysReleased |= 8;
                        GameEngine.keysHeld &= -9;
                        break;
                    }
                    case DOWN: {
                        GameEngine.keysReleased |= 2;
                        GameEngine.keysHeld &= -3;
                        break;
                    }
                    case FIRE: {
                        GameEngine.keysReleased |= 16;
                        GameEngine.keysHeld &= -17;
                        break;
                    }
                }

                switch (keyCode) {
                    case KEY_NUM0: {
                        GameEngine.keysReleased |= 32;
                        GameEngine.keysHeld &= -33;
                        break;
                    }
                    case KEY_NUM1: {
                        GameEngine.keysReleased |= 64;
                        GameEngine.keysHeld &= -65;
                        break;
                    }
                    case KEY_NUM2: {
                        GameEngine.keysReleased |= 128;
                        GameEngine.keysHeld &= -129;
                        break;
                    }
                    case KEY_NUM3: {
                        GameEngine.keysReleased |= 256;
                        GameEngine.keysHeld &= -257;
                        break;
                    }
                    case KEY_NUM4: {
                        GameEngine.keysReleased |= 512;
                        GameEngine.keysHeld &= -513;
                        break;
                    }
                    case KEY_NUM5: {
                        GameEngine.keysReleased |= 1024;
                        GameEngine.keysHeld &= -1025;
                        break;
                    }
                    case KEY_NUM6: {
                        GameEngine.keysReleased |= 2048;
                        GameEngine.keysHeld &= -2049;
                        break;
                    }
                    case KEY_NUM7: {
                        GameEngine.keysReleased |= 4096;
                        GameEngine.keysHeld &= -4097;
                        break;
                    }
                    case KEY_NUM8: {
                        GameEngine.keysReleased |= 8192;
                        GameEngine.keysHeld &= -8193;
                        break;
                    }
                    case KEY_NUM9: {
                        GameEngine.keysReleased |= 16384;
                        GameEngine.keysHeld &= -16385;
                        break;
                    }
                    case KEY_POUND: {
                        GameEngine.keysReleased |= 32768;
                        GameEngine.keysHeld &= -32769;
                        break;
                    }
                    case KEY_STAR: {
                        GameEngine.keysReleased |= 65536;
                        GameEngine.keysHeld &= -65537;
                        break;
                    }
                }
            }
        }
    }

    /**
     * Polls every 50 ms until the owner is no longer busy, shows this canvas, and enters splash
     * state. Without a positive waitMillis no thread starts, so nothing is loaded and onSplashDone
     * is not called from here.
     */
    public final void showLoading(final int stageId, final int waitMillis) {
        while (owner.busy) {
            try {
                Thread.sleep(50);
            } catch (Exception ex) {
            }
        }

        Display.getDisplay(owner).setCurrent(this);

        // Both values are stored before the thread starts, so run reads the new stage and timeout.
        this.stageId = stageId;
        this.waitMillis = waitMillis;
        state = 1;

        if (waitMillis > 0) {
            new Thread(this).start();
        }
    }

    /**
     * Entry 0 is centred on the screen.
     */
    public final void drawSplash(Graphics g) {
        g.drawImage(backgroundImages[0], screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
     * A full-screen menu draws on the background image or a solid colour; otherwise the game frame
     * is drawn underneath and clipped to the menu box before the menu itself.
     */
    public final void drawBackground(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        if (fullScreenMenu) {
            if (backgroundImages[0] != null) {
                drawSplash(g);
            } else {
                g.setColor(0x0f293c);
                g.fillRect(0, 0, screenWidth, screenHeight);
            }
        } else {
            drawGame(g);
            g.setClip(menuX - 1, menuY - 1, menuWidth + 1, menuHeight + 1);
        }
        if (menuVisible) {
            drawMenu(g);
        }
    }

    /**
     * Repaints only when moveSelection reports an UP or DOWN.
     */
    public final void handleMenuKey(int keyCode) {
        int action = getGameAction(keyCode);
        if (moveSelection(action)) {
            repaint();
        }
    }

    public final boolean isListMenu() {
        return menuVisible && !compactMenu;
    }

    /**
     * Wraps the text to the width left after the menu margin; with menuX 8 on a 240 px screen the
     * lines are at most 219 px. The selection is not reset here.
     */
    public final void showText(String title, String text) {
        this.title = title;
        items = wrapText(text, screenWidth - (menuX + 8) - 5, menuFont);
        menuVisible = true;
        compactMenu = true;
    }

    public final void showMenu(String title, String[] options, boolean compact) {
        this.title = title;
        this.items = options;
        menuVisible = true;
        this.compactMenu = compact;
    }

    /**
     * Resets the selection and recomputes the menu box. lineHeight must already be set, as
     * initLayout does, because visibleItems divides by it.
     */
    public final void setMenuPosition(boolean fullScreen) {
        fullScreenMenu = fullScreen;

        selectedIndex = 0;
        topIndex = 0;

        menuX = 8;
        if (!fullScreenMenu && compactMenu) {
            // A compact overlay leaves 18 px above and room for the margins, the soft-key bar and
            // the gauge image below.
            menuHeight = (screenHeight - 2 * 8 - 20) - GameEngine.uiHeights[3];
            menuWidth = screenWidth;
            menuY = 18;
        } else {
            menuHeight = screenHeight;
            menuWidth = screenWidth;
            menuY = 0;
        }
        // A 320 px menu with 16 px lines gives 304 / 16 - 2 = 17 rows.
        visibleItems = ((menuHeight - 2 * 8) / lineHeight) - 1 - (1);
    }

    public final String getSelectedItem() {
        return items[selectedIndex];
    }

    /**
     * Returns true for any UP or DOWN, even when the index is clamped, and false otherwise. FIRE
     * sends selectCommand to the owner unless the engine is in state 10 or 11. The sliding list
     * also starts its animation here.
     */
    private boolean moveSelection(int action) {

        boolean hasMoved = true;
        Command cmd = null;
        int visibleRows = visibleItems;
        if (title != null) {
            --visibleRows;
        }

        // The three-row window only slides when the selection is away from both ends; with 5
        // entries, DOWN from 1 slides but DOWN from 3 does not. While a slide runs, further
        // presses report a move without changing anything.
        if (!compactMenu && (action == UP && selectedIndex > 1 && selectedIndex < items.length - 1 || action == DOWN && selectedIndex > 0 && selectedIndex < items.length - 2)) {
            if (scrolling) {
                return true;
            }

            scrolling = true;
            // Rows slide by the row pitch, tile height plus 8. A 20 px tile gives 28, so riseTime
            // is 3; a 40 px end cap gives an offset of 36 and a step of 12, reaching 0 in three
            // ticks.
            animRemaining = scrollTile.getHeight() + 8;
            animOffset = scrollEnd.getWidth() - 4;
            int riseTime = (animRemaining + 5) / 10;
            scrollStep = (animOffset + riseTime / 2) / riseTime;

        }

        switch (action) {

            case UP: {

                scrollDown = false;

                // In compact mode selectedIndex is the first line shown, so it stops at 0.
                --selectedIndex;
                if (compactMenu) {
                    if (selectedIndex < 0) {
                        selectedIndex = 0;
                    }
                    break;
                }
                if (selectedIndex < 0) {
                    selectedIndex = 0;
                }

                if (topIndex > 0) {
                    --topIndex;
                }

                break;
            }
            case DOWN: {

                scrollDown = true;
                ++selectedIndex;
                if (compactMenu) {
                    // Stops when the last page is showing; with 20 lines and 16 visible rows the
                    // largest first line is 4.
                    if (selectedIndex >= items.length - visibleRows + 1) {
                        --selectedIndex;
                    }
                    break;
                }

                if (selectedIndex >= items.length) {
                    selectedIndex = items.length - 1;
                }

                // topIndex grows with the selection until it reaches the last visible row.
                if (topIndex < visibleRows - 1) {
                    ++topIndex;
                }

                break;
            }
            case FIRE: {
                // In engine states 10 and 11 FIRE does nothing.
                cmd = GameEngine.state != 10 && GameEngine.state != 11 ? owner.selectCommand : null;
                hasMoved = false;
                break;
            }
            default: {
                hasMoved = false;
                break;
            }
        }
        if (cmd != null) {
            owner.commandAction(cmd, this);
        }
        return hasMoved;
    }

    /**
     * lineHeight is set before setMenuPosition, which divides by it. The four scroll images are
     * fetched only once, with each resource slot released right after its fetch.
     */
    public final void initLayout() {
        lineHeight = menuFont.getHeight();
        setMenuPosition(true);
        softKeyFont = menuFont;

        if (scrollEnd == null) {
            upArrow = GameMidlet.resources.getImage(20);
            GameMidlet.resources.release(1, 20);
            downArrow = GameMidlet.resources.getImage(21);
            GameMidlet.resources.release(1, 21);
            scrollTile = GameMidlet.resources.getImage(18);
            GameMidlet.resources.release(1, 18);
            scrollEnd = GameMidlet.resources.getImage(19);
            GameMidlet.resources.release(1, 19);
        }

        int tileWidth = scrollEnd.getWidth();
        int count = 0;

        // Adds tiles until the strip reaches the screen width; a 40 px end cap and 20 px tiles on
        // a 240 px screen give 10 tiles.
        while (tileWidth < screenWidth) {
            tileWidth += scrollTile.getWidth();
            ++count;
        }
        tileCount = count;
    }

    /**
     * Draws tileCount tiles from left to right and then the end cap, so the strip is tileCount
     * tile widths plus one end cap wide.
     */
    public final void drawTiles(Graphics g, int x, int y) {
        for (int i = 0; i < tileCount; i++) {
            g.drawImage(scrollTile, x, y, Graphics.TOP | Graphics.LEFT);
            x += scrollTile.getWidth();
        }
        g.drawImage(scrollEnd, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws the title and either the three-row sliding list or the text/compact lines with a
     * scrollbar. Positions come from menuX, menuY, lineHeight and the scroll animation fields.
     */
    private void drawMenu(Graphics g) {

        g.setFont(menuFont);
        g.setClip(0, 0, screenWidth, screenHeight);

        // A compact overlay gets a filled panel with a light line at its top and bottom.
        if (!fullScreenMenu && compactMenu) {
            g.setColor(0x0f293c);
            g.fillRect(0, menuY - 1, menuWidth + 1, menuHeight + 1);
            g.setColor(0x9bddf3);
            g.drawLine(0, menuY - 1, menuWidth + 1, menuY - 1);
            g.drawLine(0, menuY + menuHeight, menuWidth + 1, menuY + menuHeight);
        }
        // first visible line and number of lines to show
        int firstIndex = selectedIndex - topIndex;
        // One row goes to the title when there is one; a compact overlay gives it back.
        int maxLines = title != null ? visibleItems - 1 : visibleItems;

        if (!fullScreenMenu && compactMenu) {
            if (title != null) {
                ++maxLines;
            }

        }
        int lastIndex = Math.min(selectedIndex - topIndex + maxLines, items.length);
        int x = menuX;
        int y = menuY;

        // A full-screen menu starts 16 px down.
        y += fullScreenMenu ? 2 * 8 : 0;

        // The title bar is skipped when the title equals text 128, but the 17 px it takes are
        // skipped in either case.
        if (title != null && title.compareTo(GameMidlet.getText(128)) != 0) {
            GameMidlet.fillGradient(g, true, 0, y, menuWidth, lineHeight, 0x5b739f, 0x40516f, 0, 1, 0);
            g.setColor(0x9ab6e7);
            g.drawString(title, screenWidth >> 1, y, Graphics.TOP | Graphics.HCENTER);
        }
        y += 16;
        ++y;

        if (isListMenu()) {
            // The sliding list shows at most three rows.
            int count = items.length < 3 ? items.length : 3;
            if (selectedIndex > 0) {
                g.drawImage(upArrow, (screenWidth >> 1) - 20, y, Graphics.TOP | Graphics.HCENTER);
            }
            y += upArrow.getHeight() + 8;

            g.setClip(0, y, menuWidth, count * (scrollTile.getHeight() + 8));

            g.setColor(0x333388);
            firstIndex = 0;
            if (items.length >= 3) {
                // Keeps the selection in the middle row except at the ends; with 6 entries,
                // selection 0 gives first 0, selection 3 gives 2 and selection 5 gives 3.
                firstIndex = selectedIndex - 1;

                if (selectedIndex <= 1) {
                    firstIndex = 0;
                }
                if (selectedIndex >= items.length - 2) {
                    firstIndex = items.length - 3;
                }
            }
            if (scrolling) {
                // item sliding out at the top while scrolling down
                if (scrollDown) {
                    int tileX = 0 - scrollEnd.getWidth() * (count + 1) + animOffset + count * 4;
                    int tileY = y - (scrollTile.getHeight() + 8 - animRemaining);
                    drawTiles(g, tileX, tileY);
                    g.drawString(items[firstIndex - 1], (3 - count) * animOffset + animOffset, tileY, Graphics.TOP | Graphics.LEFT);
                    y += animRemaining;
                } else {
                    y -= animRemaining;
                }
            }
            // draw menu items
            int i;
            // Each row's strip starts further left the higher it is, which staggers the rows. A
            // scroll down shifts them right by animOffset and a scroll up shifts them left.
            for (i = 0; i < 3; i++) {
                if (i > items.length - 1) {
                    continue;
                }

                int tileX;
                if (scrollDown) {
                    // With a 40 px end cap and no offset, row 0 starts at -112 and row 2 at -40.
                    tileX = 0 - scrollEnd.getWidth() * (3 - i) + animOffset + (2 - i) * 4;
                } else {
                    tileX = 0 - scrollEnd.getWidth() * (3 - i) - animOffset + (2 - i) * 4;
                }
                drawTiles(g, tileX, y);
                if (firstIndex + i == selectedIndex) {
                    g.setColor(0xffffff);
                } else {
                    g.setColor(0x333388);
                }
                // The label starts three end-cap widths into the strip.
                int textX = tileX + scrollEnd.getWidth() * 3;
                g.drawString(items[firstIndex + i], textX, y, Graphics.TOP | Graphics.LEFT);
                y = y + (scrollTile.getHeight() + 8);
            }

            if (scrolling) {
                // item sliding out at the bottom while scrolling up
                if (scrollDown) {
                    y -= animRemaining;
                } else {
                    int tileX = 0 - scrollEnd.getWidth() * 0 - animOffset - 4;
                    int tileY = y;
                    drawTiles(g, tileX, tileY);
                    g.drawString(items[firstIndex + i], 4 * (scrollEnd.getWidth() - 4) - animOffset, tileY, Graphics.TOP | Graphics.LEFT);
                    y += animRemaining;
                }
            }

            // The clip goes back to the menu box so the down arrow can sit below the rows.
            g.setClip(0, menuY, menuWidth, menuHeight);
            if (selectedIndex < items.length - 1) {
                g.drawImage(downArrow, (screenWidth >> 1) + 20, y, Graphics.TOP | Graphics.HCENTER);
            }
        } else {
            // Each line is drawn three times in black at small offsets and once in white, giving a
            // shadow.
            for (int line = firstIndex; line < lastIndex; line++) {
                int anchor = compactMenu && leftAlignText ? Graphics.TOP | Graphics.LEFT : Graphics.TOP | Graphics.HCENTER;
                int lineX = anchor == (Graphics.TOP | Graphics.LEFT) ? x : screenWidth >> 1;
                g.setColor(0);
                ++lineX;
                g.drawString(items[line], lineX, y, anchor);
                ++y;
                g.drawString(items[line], lineX, y, anchor);
                ++lineX;
                g.drawString(items[line], lineX, y, anchor);
                ++y;
                g.setColor(0xffffff);
                g.drawString(items[line], lineX, y, anchor);
                y = y + lineHeight;
            }

            if (items.length > maxLines) {
                // draw scrollbar
                int top = title == null ? 0 : lineHeight;
                if (fullScreenMenu) {
                    top = top * 2 + 2;
                }
                int barX = menuWidth - 4;
                int barY = menuY + top;
                int barHeight = (menuHeight - top) - (fullScreenMenu ? 15 : 0);
                int thumbY = (firstIndex * barHeight) / items.length;
                int thumbHeight = (maxLines * barHeight) / items.length;
                g.setClip(barX, barY, 4, barHeight);

                g.setColor(0x0050a0);
                g.fillRect(barX, barY, 4, barHeight);
                g.setColor(0xffffff);
                g.fillRect(barX, barY + thumbY, 4, thumbHeight + 1);
            }
        }
    }

    /**
     * Breaks text greedily by summed character widths, at newlines or at the last space before the
     * overflow; a word with no space to break at is cut. maxWidth must be positive, since the
     * Vector capacity estimate divides by it.
     */
    public static final String[] wrapText(String text, int maxWidth, Font font) {
        int width = 0;
        int lineStart = 0;
        int position = 0;
        int length = text.length();
        Vector lines = new Vector(font.stringWidth(text) / maxWidth, 4);

        while (position < length) {
            // The character that pushes the width past maxWidth is still counted, so position
            // stops one past the overflow.
            while (width < maxWidth && position < length && text.charAt(position) != '\n') {
                width += font.charWidth(text.charAt(position));
                ++position;
            }

            // Start of the next line unless a break point is found below.
            int next = position;

            if (position < length) {
                // break at the last space before the overflow, if there is one
                if (width > maxWidth || text.charAt(position) != '\n') {
                    // Walks back from the overflow point to the last space at or after lineStart.
                    // If there is none, position ends below lineStart and the else branch below
                    // cuts the word at the overflow point.
                    while (position >= lineStart && text.charAt(position) != ' ') {
                        --position;
                    }
                }
                // Breaking at a space drops that space from both lines.
                if (position >= lineStart) {
                    next = position + 1;
                } else {
                    position = next;
                }
            }

            // Consecutive newlines, or a space at lineStart, produce an empty line here rather than
            // a skipped one.
            lines.addElement(lineStart == position ? "" : text.substring(lineStart, position));
            position = next;
            lineStart = next;
            width = 0;
        }

        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /**
     * Priority 1 fills the left soft key and 2 the right; other priorities are ignored. Resetting
     * slideFrames brings the bar back on screen 24.
     */
    public final void addCommand(Command cmd) {
        slideFrames = 0;
        if (cmd != null) {
            int priority = cmd.getPriority();
            if (priority == 1) {
                leftCommand = cmd;
            } else if (priority == 2) {
                rightCommand = cmd;
            }

        }
    }

    /**
     * Commands are matched by identity, so only the same object clears a slot.
     */
    public final void removeCommand(Command cmd) {
        if (leftCommand == cmd) {
            leftCommand = null;
        }
        if (rightCommand == cmd) {
            rightCommand = null;
        }
    }

    /**
     * No listener is kept; fireSoftKey sends commands straight to the owner.
     */
    public final void setCommandListener(CommandListener cmdl) {
    }

    /**
     * Key -7 fires the right command and -6 the left. Returns true only when a command was
     * dispatched. The method holds this canvas's monitor, the one the splash thread waits on, for
     * as long as commandAction runs.
     */
    public final synchronized boolean fireSoftKey(int keyCode, Displayable disp) {
        Command command = null;
        switch (keyCode) {
            case -7:
                command = rightCommand;
                break;
            case -6:
                command = leftCommand;
                break;
        }

        // TO PREVENT SAME LISTENER REENTRENCY
        if (command != null && pendingCommand == null) {
            pendingCommand = command;
            owner.commandAction(pendingCommand, disp);
            pendingCommand = null;
            return true;
        }

        return false;
    }
}

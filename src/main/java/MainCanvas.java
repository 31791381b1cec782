/*
 * Runs the game loop on its own thread and turns key events into per-action flag arrays through a
 * key map read from the km.dat resource. The constructor allocates the arrays and the thread,
 * startGame starts it, and run does one-time setup before looping. Each pass may resume input,
 * measures the frame rate, paints into the canvas buffer and waits out the rest of the frame.
 * Hiding and showing the canvas pause and resume input, saving and restoring CGame.soundEnabled.
 * When CGame.running turns false the loop ends, input is paused and CGame.quit is called.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class MainCanvas extends GameCanvas
        implements Runnable, PlayerListener
{

    private static Graphics graphics = null;
    /**
     * While this time in milliseconds is still ahead, keyPressed and keyReleased clear the flags
     * instead of recording the key.
     */
    public static long inputBlockedUntil = 0L;
    private static boolean initialized = false;
    /**
     * Filled from one km.dat record and read in groups of three key codes, each group being one
     * action; group n drives flag n, so the 90 entries give actions 0 to 29.
     */
    private static short keyActions[];
    /**
     * Indexed by action; index 30 is raised along with any matched key, 31 by pauseInput, and 33
     * for key code 32.
     */
    public static byte keyHeldFlags[];
    public static byte keyReleasedFlags[];
    public static byte keyPressedFlags[];
    public static int tickCount = 0;
    private static int frameDelay = 50;
    private Thread gameThread;

    private long lastSecondStart;
    private long currentTime;
    private long frameCounter;
    private static int fps;
    private int fpsAccumulator;
    private long paintTime;
    private long paintSecondStart;
    private long paintFrameCounter;
    /**
     * Translates km.dat bytes 1 to 10 into key codes, byte b taking entry b - 1; run fills it
     * before the map is loaded.
     */
    private static int[] keyCodeMap = new int[10];
    /**
     * While set, every loop pass calls TileMap2.updateScroll.
     */
    public static boolean needsReload = false;
    public static Bitmap currentScene;
    private static boolean firstPaint = true;
    private static byte progressFlag = 0;
    private static int progressPercent = 0;
    private static int lastKeyCode = 0;
    private static int lastAction = 0;
    private static int lastIndex = -1;
    private static int loadedKeyMap = -1;
    private static boolean cacheDirty = false;
    private boolean started;
    /**
     * Sound setting saved by pauseInput as 1 or 0; -1 means nothing is saved, so a second pause
     * keeps the first saved value.
     */
    private static byte pendingSoundState = -1;
    /**
     * Set while paint's scene branch is drawing; a paint that arrives meanwhile skips that branch.
     */
    private static boolean painting = false;
    public static int paintInterval = 0;
    public static int paintCounter = 0;
    private static boolean paused = false;
    private static boolean wasPaused = false;
    private static long lastFrameTime = 0L;

    /**
     * The last 16 fps samples, used as a ring indexed by frameIndex so that fpsAccumulator holds
     * their sum.
     */
    private int[] frameTimes;
    private int frameIndex;
    private static boolean timerStarted = false;
    /**
     * Keeps only the first crash that run catches.
     */
    private static String crashReport = "";

    public final int getScreenHeight()
    {
        return getHeight();
    }

    public final int getScreenWidth()
    {
        return getWidth();
    }

    /**
     * Reuses the loaded map when the same record is asked for at the same TileMap2.zoomLevel and
     * cacheDirty is clear. km.dat is a run of records, each one id byte followed by 81 code bytes,
     * and a record whose id differs is skipped by 81 bytes. For index 2 with ids 0, 1, 2 in order
     * it reads id 0, skips, reads 1, skips, reads 2 and then its 81 bytes. Reaching the end of the
     * stream before a match, or any exception, returns false.
     */
    private static boolean loadKeyMap(int index)
    {
        if (lastIndex == index && loadedKeyMap == TileMap2.zoomLevel && !cacheDirty)
            return true;
        int k = -1;
        try
        {
            InputStream inputstream;
            if ((inputstream = TileMap2.openResource("/km.dat")) == null)
                return false;
            lastIndex = index;
            loadedKeyMap = TileMap2.zoomLevel;
            cacheDirty = false;
            while (k != index) 
            {
                if ((k = inputstream.read()) == -1)
                {
                    inputstream.close();
                    return false;
                }
                if (index != k)
                    inputstream.skip(81L);
            }

            for (int l = 0; l < 81; l++)
            {
                // Bytes 1 to 19 are looked up in keyCodeMap, while 0 and bytes of 20 or more are
                // stored unchanged as key codes. An end of stream here reads -1, whose lookup
                // throws, and the catch turns that into false.
                if ((k = inputstream.read()) < 20 && k != 0)
                    k = keyCodeMap[k - 1];
                keyActions[l] = (short)k;
            }

            inputstream.close();
            return true;
        }
        catch (Exception exception)
        {
            return false;
        }

    }

    /**
     * super(false) keeps key events flowing to keyPressed and keyReleased. keyActions has 90
     * entries but loadKeyMap fills only 81; the last nine stay 0, and handleKey returns early for
     * key code 0, so they never match.
     */
    public MainCanvas()
    {
        super(false);
        frameIndex = 0;
        lastSecondStart = 0L;
        currentTime = 0L;
        frameCounter = 0L;
        paintTime = 0L;
        paintSecondStart = 0L;
        paintFrameCounter = 0L;
        started = false;
        graphics = getGraphics();
        setFullScreenMode(true);
        keyActions = new short[90];
        keyHeldFlags = new byte[34];
        keyPressedFlags = new byte[34];
        keyReleasedFlags = new byte[34];
        // The thread is created here but started only by startGame; a second start throws, and
        // startGame swallows the exception.
        gameThread = new Thread(this);
        frameTimes = new int[16];
    }


    public final void startGame()
    {
        try
        {
            gameThread.start();
        }
        catch (Exception exception)
        {
            return;
        }
    }

    /**
     * k counts groups of three, so a code found at keyActions[12], [13] or [14] drives flag 4. A
     * press sets pressed and held for the action and for 30. A release clears pressed and sets
     * released, leaving held for clearKeys to reset. A code present in several groups affects
     * every one of those actions.
     */
    private static void handleKey(int keyCode, byte value)
    {
        int k = 0;
        int l = keyActions.length;
        if (keyCode == 0)
            return;
        if (value != 0)
        {
            // Key code 32 also drives flag 33, which lies outside the 30 groups.
            if (keyCode == 32)
            {
                keyPressedFlags[33] = 1;
                keyPressedFlags[30] = 1;
                keyHeldFlags[33] = 1;
                keyHeldFlags[30] = 1;
            }
            for (int i1 = 0; i1 < l; i1 += 3)
            {
                if (keyActions[i1] == keyCode || keyActions[i1 + 1] == keyCode || keyActions[i1 + 2] == keyCode)
                {
                    keyPressedFlags[k] = 1;
                    keyPressedFlags[30] = 1;
                    keyHeldFlags[k] = 1;
                    keyHeldFlags[30] = 1;
                }
                k++;
            }

        } else
        {
            if (keyCode == 32)
            {
                keyPressedFlags[33] = 0;
                keyPressedFlags[30] = 0;
                keyReleasedFlags[33] = 1;
                keyReleasedFlags[30] = 1;
            }
            for (int j1 = 0; j1 < l; j1 += 3)
            {
                if (keyActions[j1] == keyCode || keyActions[j1 + 1] == keyCode || keyActions[j1 + 2] == keyCode)
                {
                    keyPressedFlags[k] = 0;
                    keyPressedFlags[30] = 0;
                    keyReleasedFlags[k] = 1;
                    keyReleasedFlags[30] = 1;
                }
                k++;
            }

        }
    }

    public final void keyPressed(int kc)
    {
        if (inputBlockedUntil > System.currentTimeMillis())
        {
            clearKeys(false);
            return;
        }
        System.currentTimeMillis();
        handleKey(kc, (byte)1);
    }


    public final void keyReleased(int kc)
    {
        if (inputBlockedUntil > System.currentTimeMillis())
        {
            clearKeys(false);
            return;
        }
        System.currentTimeMillis();
        handleKey(kc, (byte)0);
    }

    /**
     * Covers indices 0 to 32 only, so flag 33 is left as it is; with saveBtn true, index 31 is
     * kept as well.
     */
    public static void clearKeys(boolean saveBtn)
    {
        for (int i = 0; i < 33; i++)
        {
            if (i != 31 || !saveBtn)
            {
                keyReleasedFlags[i] = 0;
                keyHeldFlags[i] = 0;
                keyPressedFlags[i] = 0;
            }
        }
    }


    /**
     * Does nothing until TileMap2.lastUpdateTime has passed. It clears the flags but keeps 31,
     * then raises released on 31 and 30 once if a pause was recorded. Sound returns to the value
     * pauseInput saved, and the saved value is then dropped.
     */
    private static void resumeInput()
    {
        if (System.currentTimeMillis() < TileMap2.lastUpdateTime)
        {
            return;
        } else
        {
            paused = false;
            clearKeys(true);
            if(wasPaused)
            {
                keyReleasedFlags[31] = 1;
                keyReleasedFlags[30] = 1;
                wasPaused = false;
            }
            if (pendingSoundState != -1)
                CGame.soundEnabled = pendingSoundState != 0;
            pendingSoundState = -1;
            painting = false;
            paused = false;
            return;
        }
    }

    /**
     * Also held back until TileMap2.lastUpdateTime. Sets held on 31 and 30, and saves and mutes
     * sound only when nothing is saved yet, so repeated pauses without a resume keep the original
     * setting rather than the forced false.
     */
    public static void pauseInput()
    {
        if (System.currentTimeMillis() < TileMap2.lastUpdateTime)
        {
            return;
        } else
        {
            wasPaused = true;
            clearKeys(true);
            keyHeldFlags[31] = 1;
            keyHeldFlags[30] = 1;
            paused = true;
            if (pendingSoundState == -1)
            {
                pendingSoundState = (byte)(CGame.soundEnabled ? 1 : 0);
                CGame.soundEnabled = false;
            }
            return;
        }

    }

    @Override
    protected final void showNotify()
    {
        if (System.currentTimeMillis() < TileMap2.lastUpdateTime)
        {
            return;
        }
        // Resets the clip of the shared buffer graphics to the full canvas before input resumes.
        graphics.setClip(0, 0, getWidth(), getHeight());
        resumeInput();
    }

    @Override
    protected final void hideNotify()
    {
        if (System.currentTimeMillis() < TileMap2.lastUpdateTime)
        {
            return;
        } else
        {
            pauseInput();
            return;
        }
    }

    /**
     * Paints straight into the GameCanvas buffer obtained in the constructor and flushes it; run
     * calls this once per frame from the game thread.
     */
    public final void repaintScreen()
    {
        paint(graphics);
        flushGraphics();
    }

    /**
     * Returns without drawing while CGame.running is false. This method never resets paintCounter,
     * so with the default paintInterval of 0 every call draws, and once the counter reaches a
     * larger interval every later call draws too.
     */
    @Override
    public final void paint(Graphics g)
    {
        if(!CGame.running)
        {
            return;
        }
        g.setClip(0, 0, getWidth(), getHeight());
        try
        {
            if(++paintCounter >= paintInterval)
            {
                // The first call that draws fills the whole canvas with white, once.
                if(firstPaint)
                {
                    g.setClip(0, 0, getWidth(), getHeight());
                    if(firstPaint)
                    {
                        g.setColor(255, 255, 255);
                    } else
                    {
                        g.setColor(0, 0, 0);
                    }
                    g.fillRect(0, 0, getWidth(), getHeight());
                    firstPaint = false;
                }
                if(CGame.running)
                {
                    // While a map is loading, this shows the current scene and a progress bar
                    // drawn from loadProgress as a percentage.
                    if(TileMap2.initialized)
                    {
                        // TileMap.loadLayers raises TileMap2.initialized while layer images load,
                        // so during that time this branch shows currentScene with the bar instead
                        // of rendering the map.
                        if (currentScene != null)
                        {
                            Bitmap gfx = currentScene;
                            // When resetFlag is set and a backdrop exists, a tint is applied and
                            // the scene clip is reset to the canvas size.
                            if(TileMap2.resetFlag && Sprite.backdrop != null)
                            {
                                Loader.setTint(100, 0);
                                if((progressPercent = 0 + 0 * TileMap2.loadProgress / 100) == 0)
                                {
                                    progressPercent = 0;
                                }
                                if(progressPercent >= 0)
                                {
                                    progressPercent = 0;
                                }
                                gfx.setClip(0, 0, getWidth(), getHeight());
                            }
                            if(TileMap2.loadingFlag && TileMap2.loadProgress >= 0)
                            {
                                // padTop serves as the bar's left x and padLeft as its height.
                                // barY works out to the canvas height minus twice padBottom; for
                                // example, a 320-pixel canvas with padBottom 20 gives 280.
                                int barWidth = (TileMap2.viewWidth - TileMap2.padTop) - TileMap2.padRight;
                                int barY = (TileMap2.viewHeight - (TileMap2.padBottom << 1)) - (TileMap2.viewHeight - getHeight());
                                // The filled width is loadProgress percent of the inner bar; for
                                // example an inner width of 200 at 50 gives 100.
                                int filledWidth = ((barWidth - (TileMap2.lineSpacing << 1)) * TileMap2.loadProgress) / 100;
                                gfx.setClip(0, 0, TileMap2.viewWidth, TileMap2.viewHeight);
                                // With smoothMove set, the bar area is blacked out first.
                                if(TileMap2.smoothMove)
                                {
                                    gfx.setColor(0, 0, 0);
                                    gfx.fillRect(TileMap2.padTop, barY, barWidth, TileMap2.padLeft);
                                }
                                gfx.setColor(TileMap2.maxAlpha, 0, 0);
                                // The frame is drawn one pixel outside the bar, the black inner
                                // fill is inset by lineSpacing on each side, and the progress fill
                                // then covers it from the left.
                                gfx.drawRect(TileMap2.padTop - 1, barY - 1, barWidth + 1, TileMap2.padLeft + 1);
                                int innerHeight = (TileMap2.padLeft - (TileMap2.lineSpacing << 1)) - 1;
                                gfx.setColor(0, 0, 0);
                                gfx.fillRect(TileMap2.padTop + TileMap2.lineSpacing, barY + TileMap2.lineSpacing, (barWidth - (TileMap2.lineSpacing << 1)) - 1, innerHeight);
                                gfx.setColor(TileMap2.minAlpha, 0, 0);
                                gfx.fillRect(TileMap2.padTop + TileMap2.lineSpacing, barY + TileMap2.lineSpacing, filledWidth - 1, innerHeight);
                            }
                            // Copies the whole scene bitmap to the canvas at the origin.
                            currentScene.drawTo(g, 0, 0, 0, 0, currentScene.width, currentScene.height);
                        }
                    } else
                    if(started)
                    {
                        if(!painting)
                        {
                            painting = true;
                            try
                            {
                                // Re-renders into currentScene only when TileMap2.viewDirty is
                                // set; otherwise the previous image is drawn again.
                                if(TileMap2.viewDirty)
                                {
                                    TileMap2.render(currentScene);
                                }
                                paintTime = System.currentTimeMillis();
                                paintFrameCounter++;
                                // Counts paints within the current second and restarts the count
                                // after more than 999 ms.
                                if(paintTime - paintSecondStart > 999L)
                                {
                                    paintFrameCounter = 0L;
                                    paintSecondStart = System.currentTimeMillis();
                                }
                                g.setClip(0, 0, getWidth(), getHeight());
                                if(currentScene != null)
                                {
                                    // Only the view-sized area is copied, unlike the loading
                                    // branch, which copies the whole bitmap.
                                    currentScene.drawTo(g, 0, 0, 0, 0, TileMap2.viewWidth, TileMap2.viewHeight);
                                }
                            }
                            catch(Exception exception)
                            {
                                // The exception is printed and painting is still reset below, so a
                                // failed paint does not block later ones.
                                exception.printStackTrace();
                            }
                            painting = false;
                        }
                    }
                }
            }
        }
        catch(Exception exception1)
        {
        }
    }


    /**
     * The setup block runs once, guarded by started, which also lets paint reach its scene branch.
     */
    public final void run()
    {
        if (!started)
        {
            setFullScreenMode(true);
            clearKeys(false);
            CGame.running = true;
            System.currentTimeMillis();
            // Slots 7 and 9 hold 0, so km.dat bytes 8 and 10 map to key code 0, which handleKey
            // ignores.
            keyCodeMap[0] = -3;
            keyCodeMap[1] = -4;
            keyCodeMap[2] = -1;
            keyCodeMap[3] = -2;
            keyCodeMap[4] = -5;
            keyCodeMap[5] = -6;
            keyCodeMap[6] = -7;
            keyCodeMap[7] = 0;
            keyCodeMap[8] = -10;
            keyCodeMap[9] = 0;
            
            FrameRate.setLimit(60);
            // Loads record 0; the result is not checked, so a failed load leaves keyActions as far
            // as they were filled.
            loadKeyMap(0);
            TileMap2.screenWidth = getWidth();
            TileMap2.screenHeight = getHeight();
            if(TileMap2.viewWidth == 0)
            {
                TileMap2.viewWidth = TileMap2.screenWidth;
            }
            if(TileMap2.viewHeight == 0)
            {
                TileMap2.viewHeight = TileMap2.screenHeight;
            }
            // Both view dimensions are replaced by the screen size divided by pixelScale, so the
            // two fallbacks above are always overwritten; pixelScale must not be zero.
            TileMap2.viewWidth = TileMap2.screenWidth / TileMap2.pixelScale;
            TileMap2.viewHeight = TileMap2.screenHeight / TileMap2.pixelScale;
            TileMap2.layerMin = 0;
            TileMap2.cameraLayer = 0;
            clearKeys(false);
            Sprite.ensureBackdrop();
            Sprite.init();
            System.currentTimeMillis();
            started = true;
        }
        try
        {
            do
            {
                if(!CGame.running)
                {
                    break;
                }
                long time = 0;
                if(!timerStarted)
                {
                    System.currentTimeMillis();
                    timerStarted = true;
                }
                long frameStart = System.currentTimeMillis();
                // While paused and the canvas is shown again, the loop waits a second and then
                // calls showNotify to resume input. showNotify returns early before
                // TileMap2.lastUpdateTime, so this can repeat on later passes.
                if(paused && CGame.canvas.isShown())
                {
                    try
                    {
                        Thread.sleep(1000L);
                    }
                    catch(InterruptedException interruptedexception) { }
                    showNotify();
                }
                if(needsReload)
                {
                    TileMap2.updateScroll();
                }
                currentTime = System.currentTimeMillis();
                frameCounter++;
                // fps becomes the number of passes counted once more than 999 ms have gone by
                // since the last sample.
                if(currentTime - lastSecondStart > 999L)
                {
                    fps = (int)frameCounter;
                    frameCounter = 0L;
                    lastSecondStart = System.currentTimeMillis();
                }
                // frameIndex wraps within 0 to 15 by masking with 0xf. The oldest sample leaves
                // fpsAccumulator as the new one enters, so the total stays the sum of the last 16;
                // for example, 16 samples of 20 give 320.
                frameIndex++;
                frameIndex &= 0xf;
                fpsAccumulator -= frameTimes[frameIndex];
                fpsAccumulator += fps;
                frameTimes[frameIndex] = fps;
                repaintScreen();
                lastFrameTime = System.currentTimeMillis();
                // The wait is frameDelay minus the time the pass took, but at least 5 ms: a 20 ms
                // pass waits 30 ms, and a 48 ms pass waits 5 instead of 2. The loop then yields
                // until the deadline passes instead of sleeping.
                if((time = (long)frameDelay - (lastFrameTime - frameStart)) <= 5L)
                {
                    time = 5L;
                }
                long deadline = System.currentTimeMillis() + time;
                do
                {
                    Thread.yield();
                } while(System.currentTimeMillis() <= deadline);
            } while(CGame.running);
        }
        catch(Throwable throwable)
        {
            // Any Throwable ends the loop; only the first one is kept as crashReport, and later
            // ones are just printed.
            throwable.printStackTrace();
            if(crashReport.length() == 0)
            {
                crashReport = (new StringBuffer()).append("crashed: \n").append(throwable.toString()).append(" \n").append(throwable.getMessage()).toString();
            }
        }
        // After the loop, input is paused, which also saves and mutes sound unless held back by
        // TileMap2.lastUpdateTime, and then CGame.quit runs.
        pauseInput();
        CGame.quit();
    }

    /**
     * On a deviceUnavailable event, input is paused and resumed 100 ms later, which clears the key
     * flags and restores the saved sound setting; an interrupted sleep skips the resume.
     */
    public final void playerUpdate(Player player, String event, Object eventData)
    {
        if(event.equals("deviceUnavailable"))
        {
            try
            {
                pauseInput();
                Thread.sleep(100L);
                resumeInput();
            }
            catch(InterruptedException interruptedexception) { }
        }
    }

}

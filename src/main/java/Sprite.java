/*
 * Keeps a table of script-driven sprites, loads each level's scripts and assets, and records draw
 * commands for the sprites. init and loadLevel both read a scripts file through loadScript and
 * then call rebuildSprites. That method runs the global function and attaches any script object it
 * leaves behind to a new sprite. Each tick, updateSprites resumes the sprite runners in the
 * sequence held in order, drops sprites whose runner comes back without open frames, and re-sorts
 * the rest by sortOrder plus posY. The draw methods set a sprite's bounds and write commands into
 * a bit buffer. updateSprites and switchBuffers rotate three buffer slots between writing and
 * replaying.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.rms.RecordStore;

final class Sprite extends TileMap2 {
    private Context script = null;
    private Runner scriptRunner = null;
    /**
     * An unscripted sprite always counts as alive in updateSprites. A scripted one with no runner
     * or script left is removed.
     */
    private boolean scripted = false;
    /**
     * Before every script step, these six values go in pairs to TileMap2.writePaletteIndexed on
     * channels 0, 1 and 2. The constructor sets them to 100 and 0.
     */
    public short maxWidth;
    public short originX;
    public short maxHeight;
    public short originY;
    public short baseHeight;
    public short baseY;
    private static int spriteCount;
    public static Sprite[] sprites;
    private static int activeCount;
    /**
     * Sprite indices in update and draw sequence. Entries 0 to activeCount - 1 are live, and
     * sortKeys holds each entry's key at the same position.
     */
    private static short[] order;
    private static int[] sortKeys;
    /**
     * Set to 100 when a sprite is removed. Any value above zero makes updateSprites re-sort at the
     * end of the tick.
     */
    private static short sortDelay;
    /**
     * The position in order that updateSprites has reached. rebuildSprites lowers it when it
     * removes an earlier entry, so no sprite is skipped.
     */
    private static int drawIndex;
    public static TileMap tileset;
    public static TileMap backdrop;
    public static boolean ready;
    public static String dataFileName = "txt.dat";
    public static String levelName;
    public static String imageName;
    public static String scriptName;
    public static String levelScript;
    public static String tileName;
    private static String nameCache;
    public static String bitmapName;
    /**
     * Besides entries 2 and 9, entry 0 holds the level bitmap name hash, 1 the image name hash, 5
     * the colour-table bitmap name hash and 7 the last level index.
     */
    private static int[] assetHashes;
    public static int clipLeft;
    public static int clipTop;
    public static int clipRight;
    public static int clipBottom;
    /**
     * Three command buffer slots, set to 0, 1 and 2 by init. updateSprites swaps slotA with slotB
     * and writes into slotB. switchBuffers swaps slotC with slotA and replays slotC.
     */
    private static int slotA;
    private static int slotB;
    private static int slotC;
    public static byte[] saveData;
    public static boolean dirty;
    public short animationFrame;
    private short phase;
    private byte frames;
    /**
     * A direction of -1 exempts the sprite from culling in updateSprites. A positive value widens
     * the culling box by that many tiles.
     */
    private byte direction;
    private short lastFrame;
    private short frameOffset;
    public short posX;
    public short posY;
    /**
     * Added to posY to form the draw sort key.
     */
    private int sortOrder;
    public short left;
    public short right;
    public short top;
    public short bottom;
    /**
     * Screen-relative position, filled in by isOnScreen and used by the draw commands.
     */
    private short relX;
    private short relY;
    public int scrollX;
    public int scrollY;
    private short slot = -1;
    public short spriteIndex;
    /**
     * Play direction of the last drawAnimation call. A change of direction resets the phase.
     */
    private boolean mirrored;

    public static boolean init() {
        // The character '\0' widens to 0, so this opens /scripts0.dat. It must be loaded before
        // rebuildSprites runs the global function it builds.
        loadScript('\0');
        cameraPixelX = 0;
        cameraPixelY = 0;
        rebuildSprites();
        // All ten hashes start at -1, so the first loadLevel reloads every asset.
        assetHashes = new int[10];
        for (int i1 = 0; i1 < 10; i1++) {
            assetHashes[i1] = -1;
        }
        TileMap2.initCommandBuffer();
        slotB = 1;
        slotA = 0;
        slotC = 2;
        MainCanvas.needsReload = true;
        ensureBackdrop();
        return true;
    }

    private static boolean loadScript(int stage) {
        String name;
        InputStream stream;
        // A missing resource stops start-up with a RuntimeException that names the file.
        if ((stream = TileMap2.openResource(name = new StringBuffer().append("/scripts").append(stage).append(".dat").toString())) == null) {
            throw new RuntimeException(new StringBuffer().append("could not open ").append(name).toString());
        }
        try {
            // Most of the twelve-byte header is skipped. Byte 6 equal to 1 selects little-endian
            // reading, and byte 8 gives the size width passed to Decoder.
            stream.read();
            stream.read();
            stream.read();
            stream.read();
            stream.read();
            stream.read();
            boolean littleEndian = stream.read() == 1;
            stream.read();
            int sizeWidth = stream.read();
            stream.read();
            stream.read();
            stream.read();
            Globals.globalObject = new Decoder(stream, littleEndian, null, sizeWidth);
            Globals.globalFunction = new Function(Globals.globalObject, Globals.globalScope);
            // The integer after the decoded objects sizes the global context's range table. It
            // only shrinks rangeSize when that is already large enough; otherwise it allocates or
            // grows rangeValues.
            int count = TileMap2.readInt(stream);
            Context target = Globals.globalScope;
            if (target.rangeSize >= count)
                target.rangeSize = count;
            else if (target.rangeValues == null)
                target.rangeValues = new SlotTable(count);
            else
                target.rangeValues.ensureCapacity(count);
            stream.close();
            System.gc();
        } catch (IOException e) {
            throw new RuntimeException(e.getMessage());
        }
        reportProgress(10);
        return true;
    }

    // Runs the global script, then attaches the script object it leaves behind to a new sprite.
    private static void rebuildSprites() {
        // order, sortKeys and sprites are all sized to maxSprites, so the slot-growing code below
        // has to stop before it runs past maxSprites - 1.
        sortKeys = new int[(order = new short[maxSprites]).length];
        // Slot 0 holds a bare sprite that stays first in order, so both counts start at 1.
        activeCount = 1;
        spriteCount = 1;
        (sprites = new Sprite[maxSprites])[0] = new Sprite((short) 0);
        Runner runner;
        (runner = new Runner(null, Globals.globalScope)).startCall(Globals.globalFunction, null);
        Globals.nullScope = null;
        runner.status = 0;
        runner.resume();
        if (Globals.nullScope != null) {
            Context base = Globals.nullScope;
            Context call;
            (call = new Context(3, 0, 0, 0)).overflow = base;
            Function fn = (Function) base.get(301);
            Runner callRunner = new Runner(null, Globals.globalScope);
            SlotTable slots;
            (slots = new SlotTable(1)).setObject(0, call);
            callRunner.startCall(fn, slots);
            Sprite cur = sprites[0];
            cur.slot = -1;
            // Looks for a free slot among the first spriteCount entries, using sprite 0's slot
            // field as scratch. The last null entry wins, and sprite 0 is never null. Right after
            // the table is rebuilt no entry is null, so a slot is appended: with spriteCount 1,
            // the script gets slot 1 and spriteCount becomes 2.
            for (int i3 = 0; i3 < spriteCount; i3++) {
                if (sprites[i3] == null) {
                    cur.slot = (short) i3;
                }
            }
            short slot;
            assign: {
                if (cur.slot == -1) {
                    // When the table is full, the script is attached to sprite 0 instead of a new
                    // sprite.
                    if (spriteCount >= maxSprites - 1) {
                        slot = 0;
                        break assign;
                    }
                    cur.slot = (short) spriteCount;
                    order[cur.slot] = cur.slot;
                    spriteCount++;
                }
                sprites[cur.slot] = new Sprite(cur.slot);
                // direction -1 and posX -1 make updateSprites run the new sprite without culling.
                sprites[cur.slot].direction = -1;
                sprites[cur.slot].posX = -1;
                sprites[cur.slot].sortOrder = 0;
                // Removes the new slot, and any slot whose sprite is gone, from the live range
                // before the slot is appended, so order never lists it twice. i3 steps back to
                // recheck the shifted entry.
                for (int i3 = 0; i3 < activeCount; i3++) {
                    short slot3;
                    if ((slot3 = order[i3]) == cur.slot || slot3 >= 0
                            && sprites[slot3] == null) {
                        System.arraycopy(order, i3 + 1, order, i3, activeCount
                                - i3 - 1);
                        order[--activeCount] = 0;
                        if (drawIndex > i3)
                            drawIndex--;
                        i3--;
                    }
                }
                order[activeCount++] = cur.slot;
                slot = cur.slot;
            }
            // The slot number goes into the call context under key 308 before the sprite takes the
            // context and runner.
            Globals.undefinedValue.set(1, slot, null);
            call.put(308, Globals.undefinedValue);
            sprites[slot].script = call;
            sprites[slot].scriptRunner = callRunner;
            sprites[slot].scripted = true;
        }
        // Keeps sprite 0 at the head of order.
        order[0] = 0;
    }

    public static void reportProgress(int step) {
        // Progress repaints only during a reset or a level load.
        if (!resetFlag && !loadingFlag)
            return;
        Sprite.loadProgress = step;
        CGame.instance.repaintScreen();
    }

    public static void ensureBackdrop() {
        // Creates the view-sized scene bitmap once, filled with colour 0. An existing scene is
        // left as it is.
        if (MainCanvas.currentScene == null) {
            Bitmap canvas = new Bitmap(TileMap2.viewWidth, TileMap2.viewHeight);
            MainCanvas.currentScene = canvas;
            canvas.color = 0;
            Loader.setTint(100, 0);
            MainCanvas.currentScene.fillRect(0, 0, TileMap2.viewWidth, TileMap2.viewHeight);
        }
    }

    public static void loadLevel(int index) {
        // loadingFlag must be set before the first reportProgress, or none of the progress steps
        // repaint.
        loadingFlag = true;
        reportProgress(0);
        tileBlockCount = 0;
        fixedCamera = false;
        TileMap2.initialized = true;
        reportProgress(5);
        // The level's scripts replace the global objects here, and rebuildSprites later builds
        // sprites from them.
        loadScript(index);
        assetHashes[7] = index;
        reportProgress(20);
        // Until rebuildSprites runs, the table holds a single sprite and order is null.
        spriteCount = 0;
        (sprites = new Sprite[1])[0] = new Sprite((short) 0);
        order = null;
        TileMap2.backBuffer = null;
        if (scriptName != null) {
            int hashCode = scriptName.hashCode();
            int dataHash = dataFileName.hashCode();
            // assetHashes caches name hashes so unchanged assets are not reloaded. Index 2 holds
            // the tileset name and index 9 holds the data file name, and a value of -1 always
            // forces a reload.
            if (hashCode != assetHashes[2] || dataHash != assetHashes[9]) {
                tileset = null;
                // The second argument is true when only the data file name changed.
                tileset = new TileMap(scriptName, hashCode == assetHashes[2]);
                // If the game stops while the tileset loads, the rest of the load is skipped.
                if (!CGame.running)
                    return;
                reportProgress(40);
                if (fonts != null && fonts.length > 0)
                    TileMap2.loadStringTable(dataFileName);
                assetHashes[2] = hashCode;
                assetHashes[9] = dataHash;
            }
        }
        reportProgress(80);
        ready = true;
        // In colour-table mode, the bitmap named by bitmapName is loaded only when its hash
        // differs, and the tileName map data goes to layer 1. Otherwise the alternate sprites are
        // dropped and their hashes reset.
        if (TileMap2.colorTableMode && colorTableEnabled) {
            int hashCode = bitmapName.hashCode();
            if (hashCode != assetHashes[5] || -1 != assetHashes[6])
                alternateSprites = Loader.load(new StringBuffer().append("/").append(bitmapName).append(".bmp").toString());
            assetHashes[5] = hashCode;
            assetHashes[6] = -1;
            loadMapData(tileName, 1);
        } else {
            alternateSprites = null;
            assetHashes[5] = -1;
            assetHashes[6] = -1;
        }
        reportProgress(85);
        int levelHash = -1;
        int nameHash = -1;
        String mapScript;
        // A levelScript of "*" or null falls back to levelName for the map data. A levelName of
        // "*" or null means a fixed camera.
        if (levelScript != null && !levelScript.equals("*"))
            mapScript = levelScript;
        else
            mapScript = levelName;
        if (levelName != null && !levelName.equals("*")) {
            levelHash = levelName.hashCode();
            fixedCamera = false;
        } else
            fixedCamera = true;
        if (imageName != null)
            nameHash = imageName.hashCode();
        if (mapScript != null)
            mapScript.hashCode();
        int changed = 0;
        // The level bitmap is reloaded when the level name hash changes. changed then forces the
        // image below to reload as well, even if its name is the same.
        if (levelHash != assetHashes[0] || -1 != assetHashes[8]) {
            fallbackSprites = null;
            if (!fixedCamera)
                fallbackSprites = Loader.load(new StringBuffer().append("/").append(levelName).append(".bmp").toString());
            assetHashes[0] = levelHash;
            assetHashes[8] = -1;
            changed = 1;
        }
        reportProgress(90);
        if (!fixedCamera) {
            if (loadMapData(mapScript, 0))
                updateViewport();
        } else {
            // A fixed camera gets a 100 by 100 grid of 16-pixel tiles in place of map data.
            tileWidth = 16;
            tileHeight = 16;
            mapWidthTiles = 100;
            mapHeightTiles = 100;
            updateViewport();
        }
        if (imageName != null && !imageName.equals("*")) {
            if (nameHash != assetHashes[1] || changed != 0) {
                primarySprites = Loader.load(new StringBuffer().append("/")
                        .append(imageName).append(".bmp").toString());
                // With clipping on, the image takes its palette from the level bitmap.
                if (clipEnabled && fallbackSprites != null)
                    primarySprites.copyPalette(0, fallbackSprites);
                primaryTileCount = primarySprites.tileCount();
            }
        } else
            primaryTileCount = 0;
        assetHashes[1] = nameHash;
        // A level bitmap with no tiles is dropped.
        if (fallbackSprites != null && fallbackSprites.tileCount() == 0)
            fallbackSprites = null;
        reportProgress(95);
        // Only a scrolling map gets a tile cache. A fixed camera frees the caches and the back
        // buffer.
        if (!fixedCamera)
            TileMap2.allocateTileCache();
        else {
            tileCache = null;
            tileCacheB = null;
            backBuffer = null;
        }
        reportProgress(97);
        // Sprites are rebuilt from the level's own global script, loaded above.
        rebuildSprites();
        sprites[0].direction = -1;
        viewDirty = false;
        overlayEnabled = false;
        ensureBackdrop();
        reportProgress(99);
        reportProgress(100);
        if (backdrop != null)
            backdrop = null;
        // levelName is cleared, so the next load gets a fixed camera unless a caller sets it
        // again.
        levelName = null;
        if (clipEnabled)
            nameCache = null;
        TileMap2.initialized = false;
        loadingFlag = false;
        redrawFlag = false;
        // Input is ignored for 200 ms after the load.
        MainCanvas.inputBlockedUntil = System.currentTimeMillis() + 200L;
        // This lets the first script that ends after the load keep its sprite once; updateSprites
        // clears the flag.
        Globals.initialized = true;
    }

    private Sprite(short spriteIndex) {
        this.spriteIndex = spriteIndex;
        maxWidth = 100;
        originX = 0;
        maxHeight = 100;
        originY = 0;
        baseHeight = 100;
        baseY = 0;
    }

    // Sorts the draw order by the keys in sortKeys.
    private static void quickSort(int first, int last) {
        int low = first;
        int high = last;
        // Hoare partition around the middle key. order and sortKeys move together so each key
        // stays with its sprite, and equal keys are not swapped. Keys 5, 2, 8 pivot on 2:
        // positions 0 and 1 swap, then the range 1 to 2 is sorted, giving 2, 5, 8.
        int pivot = sortKeys[(first + last) / 2];
        while (low <= high) {
            for (; sortKeys[low] < pivot; low++) {
            }
            for (; sortKeys[high] > pivot; high--) {
            }
            if (low <= high) {
                if (sortKeys[low] != sortKeys[high]) {
                    short tmp = order[low];
                    order[low] = order[high];
                    order[high] = tmp;
                    int tmpKey = sortKeys[low];
                    sortKeys[low] = sortKeys[high];
                    sortKeys[high] = tmpKey;
                }
                low++;
                high--;
            }
        }
        if (first < high)
            quickSort(first, high);
        if (low < last)
            quickSort(low, last);
    }

    public static void updateSprites() {
        TileMap2.resetPaletteState();
        // sortDelay is reset here and set only when a sprite is removed, so re-sorting happens
        // only on ticks that remove a sprite.
        sortDelay = 0;
        dirty = false;
        MainCanvas.tickCount++;
        drawIndex = 0;
        while (drawIndex < activeCount) {
            visit: {
                short index;
                // Entries of -9999 are skipped, and in fastMode only the sprite at lastTileIndex
                // runs.
                if ((index = order[drawIndex]) != -9999
                        && (!fastMode || index == lastTileIndex)) {
                    if (!CGame.running)
                        return;
                    if (sprites[index] != null) {
                        byte dir;
                        if ((dir = sprites[index].direction) != -1
                                && sprites[index].posX != -1
                                && sprites[index].frameOffset != -1) {
                            int padY = 0;
                            int padX = 0;
                            // A positive direction widens the box by that many tiles: direction 2
                            // with 16-pixel tiles adds 32 pixels on each side.
                            if (sprites[index].direction > 0) {
                                padX = dir * tileWidth;
                                padY = dir * tileHeight;
                            }
                            int cameraX = Sprite.cameraPixelX;
                            // Skip sprites outside the padded view.
                            if (sprites[index].right < cameraX - padX
                                    || sprites[index].left > (cameraX
                                            + viewWidth + padX)
                                    || sprites[index].top > (cameraPixelY
                                            + viewHeight + padY)
                                    || sprites[index].bottom < cameraPixelY - padY)
                                break visit;
                        }
                        nextSprite = index;
                        // A script may store a sprite index in nextSprite during its step. The
                        // loop then runs that sprite next, and it ends once the value stays -1.
                        do {
                            Sprite sprite = sprites[nextSprite];
                            nextSprite = -1;
                            TileMap2.writePaletteIndexed(sprite.maxWidth,
                                    sprite.originX, 0);
                            TileMap2.writePaletteIndexed(sprite.maxHeight,
                                    sprite.originY, 1);
                            TileMap2.writePaletteIndexed(sprite.baseHeight,
                                    sprite.baseY, 2);
                            int result;
                            if (!sprite.scripted)
                                result = 0;
                            else if (sprite.scriptRunner == null
                                     || sprite.script == null)
                                result = 1;
                            else {
                                Runner runner = sprite.scriptRunner;
                                runner.sprite = sprite;
                                runner.resume();
                                // Reduces the runner state to three cases. It is 0 when the runner
                                // has no caller and no frames, or when status is 2. It is 1 when
                                // there is no caller but frames are open, and -1 otherwise.
                                result = runner.caller == null
                                             && runner.frameDepth == 0
                                             || runner.status == 2
                                             ? 0
                                             : (runner.caller == null
                                                && runner.frameDepth != 0 ? 1
                                                   : -1);
                                // The switch inverts this for removal: only case 1 keeps the
                                // sprite. A finished runner loses its script and is removed,
                                // unless a level load has set Globals.initialized. A result of -1
                                // removes the sprite.
                                switch (result) {
                                case 1:
                                    result = 0;
                                    break;
                                case 0:
                                    if (Globals.initialized) {
                                        Globals.initialized = false;
                                        result = 0;
                                        break;
                                    }
                                    sprite.script = null;
                                    sprite.scriptRunner = null;
                                    result = 1;
                                    break;
                                default:
                                    result = 1;
                                    break;
                                }
                            }
                            if (!CGame.running)
                                return;
                            if (result != 0) {
                                // Removing a sprite clears its table entry but leaves it in order.
                                // The sort below gives such entries the largest key.
                                sprites[sprite.spriteIndex] = null;
                                sortDelay = (short) 100;
                            }
                        } while (nextSprite != -1);
                    }
                }
            }
            drawIndex++;
        }
        if (sortDelay > 0) {
            for (int i1 = 0; i1 < activeCount; i1++) {
                // Entries with no sprite get Integer.MAX_VALUE and sort to the end. Others use
                // sortOrder + posY: sortOrder 0 at posY 120 gives 120, and sortOrder 10 at posY
                // 115 gives 125, so the second comes later.
                int key = 2147483647;
                short entry;
                if ((entry = order[i1]) >= 0
                        && sprites[entry] != null
                        && sprites[entry].spriteIndex != -1)
                    key = (sprites[entry].sortOrder
                           + sprites[entry].posY);
                sortKeys[i1] = key;
            }
            quickSort(0, activeCount - 1);
        }
        // A scrolling map marked dirty during the tick has its tile cache refreshed.
        if (!fixedCamera && dirty) {
            ready = false;
            TileMap2.refreshTileCache();
        }
        // slotA and slotB swap, and writing restarts in the new slotB. Two zero 31-bit words go
        // into the old stream first.
        int tmp = Sprite.slotA;
        Sprite.slotA = slotB;
        slotB = tmp;
        TileMap2.writeBits(0, 31);
        TileMap2.writeBits(0, 31);
        TileMap2.beginBitWrite(slotB);
    }

    public final void updatePosition(short cell) {
        // Each cell has four tileset entries, so cell 5 is at offset 20. The bounds are the cell's
        // box moved to posX, posY.
        frameOffset = (short) (cell << 2);
        left = (short) (posX + tileset
                .getOffsetX(frameOffset));
        top = (short) (posY + tileset
                .getOffsetY(frameOffset));
        right = (short) (left
                          + tileset.getCellWidth(frameOffset));
        bottom = (short) (top
                           + tileset.getCellHeight(frameOffset));
    }

    public final void placeSprite(short cell, short anchorX,
                                  short anchorY) {
        frameOffset = (short) (cell << 2);
        int cellW = tileset.getCellWidth(frameOffset);
        int cellH = tileset.getCellHeight(frameOffset);
        int offX = tileset.getOffsetX(frameOffset);
        int offY = tileset.getOffsetY(frameOffset);
        // Moves the position so the cell's visible box sits at the old position according to the
        // anchor: 0 for left or top, 1 for centre, 2 for right or bottom. posX 100, offset 3,
        // width 20 and anchor 1 give posX 87, left 90 and right 110.
        posX -= offX;
        posY -= offY;
        if (anchorX == 1)
            posX -= cellW >> 1;
        else if (anchorX == 2)
            posX -= cellW;
        if (anchorY == 1)
            posY -= cellH >> 1;
        else if (anchorY == 2)
            posY -= cellH;
        left = (short) (posX + offX);
        top = (short) (posY + offY);
        right = (short) (left
                          + tileset.getCellWidth(frameOffset));
        bottom = (short) (top
                           + tileset.getCellHeight(frameOffset));
    }

    private boolean isOnScreen() {
        // Nothing counts as on screen while viewDirty is false, so no draw command is written
        // then.
        if (!viewDirty)
            return false;
        // relX and relY are set before the tests, whatever they return.
        relX = (short) (posX - cameraPixelX);
        relY = (short) (posY - cameraPixelY);
        if (left > (cameraPixelX + viewWidth))
            return false;
        if (top > (cameraPixelY + viewHeight))
            return false;
        if (left < cameraPixelX && right < cameraPixelX)
            return false;
        if (top < cameraPixelY && bottom < cameraPixelY)
            return false;
        return true;
    }

    public final void draw() {
        if (!isOnScreen())
            return;
        TileMap2.writeSimpleCommand(false, frameOffset, relX, relY);
        overlayEnabled = true;
    }

    public final void drawWithAnchor(int kind, int anchorX, int anchorY,
                                     int stringIndex, int extra) {
        // The bounds start as a point at the position. They are widened from the string's measured
        // size before the visibility test.
        right = posX;
        left = posX;
        bottom = posY;
        top = posY;
        int width = TileMap2.getStringWidth(stringIndex);
        switch (anchorX) {
        case 0:
            right += width;
        case 1:
            left -= width >> 1;
            right += width >> 1;
            break;
        case 2:
            left -= width;
        }
        int height = TileMap2.getStringHeight(stringIndex);
        switch (anchorY) {
        case 0:
            bottom += height;
        case 1:
            top -= height >> 1;
            bottom += height >> 1;
            break;
        case 2:
            top -= height;
        }
        if (!isOnScreen())
            return;
        TileMap2.writeStringCommand(false, 3, relX, relY,
                                    anchorX, anchorY,
                                    stringIndex, -32768);
        overlayEnabled = true;
    }

    public final void drawFrame(short command, short w, short h,
                                short hAnchor, short vAnchor) {
        // posX and posY move to the box's top-left corner only for isOnScreen, so relX and relY
        // refer to that corner, and are then restored. hAnchor 1 with w 40 at posX 100 gives left
        // 80 and right 120.
        short savedX = posX;
        short savedY = posY;
        right = posX;
        left = posX;
        bottom = posY;
        top = posY;
        if (hAnchor == 1)
            left -= w >> 1;
        else if (hAnchor == 2)
            left -= w;
        right = (short) (left + w);
        if (vAnchor == 1)
            top -= h >> 1;
        else if (vAnchor == 2)
            top -= h;
        bottom = (short) (top + h);
        posX = left;
        posY = top;
        // Command 13 is written even when the box is off screen.
        if (!isOnScreen() && command != 13) {
            posX = savedX;
            posY = savedY;
            return;
        }
        posX = savedX;
        posY = savedY;
        TileMap2.writeSpriteCommand(false, command, relX, relY, w, h);
        overlayEnabled = true;
    }

    public static void switchBuffers(Bitmap canvas, boolean flag) {
        // slotC and slotA swap, and the commands in the new slotC are replayed onto canvas with
        // the tileset.
        int tmp = Sprite.slotC;
        Sprite.slotC = slotA;
        slotA = tmp;
        TileMap2.beginBitRead(Sprite.slotC);
        TileMap2.runCommands(canvas, tileset);
    }

    public static boolean loadRecord(String name) {
        String lowerName = name.toLowerCase();
        TileMap2.initialized = true;
        reportProgress(0);
        reportProgress(5);
        reportProgress(10);
        reportProgress(15);
        // saveData is zeroed first, so a failed load leaves it all zeros.
        for (int i1 = 0; i1 < saveData.length; i1++)
            saveData[i1] = 0;
        String storeName = lowerName;
        // An empty name uses the store Example0, as saveRecord does.
        if (lowerName.length() == 0)
            storeName = new StringBuffer().append("Example").append(0)
                            .toString();
        RecordStore store = null;
        int numRecords;
        try {
            numRecords = (store = RecordStore.openRecordStore(
                                                              storeName, false)).getNumRecords();
        } catch (Exception ex) {
            TileMap2.initialized = false;
            return false;
        }
        // Only the first record is read, and an empty store counts as a failed load.
        if (numRecords == 0) {
            try {
                store.closeRecordStore();
            } catch (Exception ex) {
            }
            TileMap2.initialized = false;
            return false;
        }
        try {
            store.getRecord(1, saveData, 0);
            reportProgress(80);
        } catch (Exception ex) {
            TileMap2.initialized = false;
            return false;
        }
        try {
            if (store != null)
                store.closeRecordStore();
        } catch (Exception ex) {
            TileMap2.initialized = false;
            return false;
        }
        reportProgress(85);
        reportProgress(90);
        reportProgress(95);
        TileMap2.initialized = false;
        // Only a successful load clears the loading and reset flags.
        TileMap2.loadingFlag = false;
        TileMap2.resetFlag = false;
        return true;
    }

    public static boolean saveRecord(String name) {
        String lowerName = name.toLowerCase();
        RecordStore store = null;
        TileMap2.initialized = true;
        reportProgress(0);
        reportProgress(5);
        reportProgress(10);
        reportProgress(15);
        String storeName = lowerName;
        if (lowerName.length() == 0)
            storeName = new StringBuffer().append("Example").append(0)
                            .toString();
        boolean ok;
        try {
            try {
                // The store is deleted first, so the reopened store normally has no records and
                // the data goes in through addRecord. A failed delete is ignored.
                RecordStore.deleteRecordStore(storeName);
            } catch (Exception ex) {
            }
            int numRecords;
            if ((numRecords = (store = RecordStore.openRecordStore(
                                                                   storeName, true)).getNumRecords()) > 0)
                store.setRecord(1, saveData, 0, saveData.length);
            else
                store.addRecord(saveData, 0, saveData.length);
            ok = true;
            reportProgress(80);
        } catch (Exception ex) {
            ok = false;
        }
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception ex) {
            }
        }
        reportProgress(85);
        reportProgress(90);
        reportProgress(95);
        // The flags are cleared whether or not the save worked.
        TileMap2.initialized = false;
        TileMap2.loadingFlag = false;
        TileMap2.resetFlag = false;
        return ok;
    }

    public final void setAnchor(int x, int y, int anchor) {
        // Bits 0 and 1 pick the horizontal edge (0 left, 1 centre, 2 or 3 right of the view), and
        // bits 2 and 3 the vertical one. Adding the camera then turns the result into world
        // coordinates. Anchor 5 at 0, 0 in a 240 by 320 view gives 120, 160 plus the camera.
        switch (anchor & 3) {
        case 0:
            break;
        case 1:
            x += viewWidth >> 1;
            break;
        case 2:
        case 3:
            x += viewWidth;
            break;
        }
        switch (anchor & 12) {
        case 0:
            break;
        case 4:
            y += viewHeight >> 1;
            break;
        case 12:
        case 8:
            y += viewHeight;
        }
        posX = (short) (x + cameraPixelX);
        posY = (short) (y + cameraPixelY);
    }

    public final void drawAnimation(short frame, short count, short step,
                                    int mask, int flags) {
        short minLeft = 0;
        short maxRight = 0;
        short minTop = 0;
        short maxBottom = 0;
        int hasHit = 0;
        boolean reverse = false;
        // A negative mask plays backwards. The mask's size is the number of calls each phase
        // lasts.
        if (mask < 0) {
            reverse = true;
            mask = -mask;
        }
        // A new base frame or direction restarts the phase at 0, or at the last step when
        // reversed. The call counter is re-armed whenever it has run out.
        if (frame != lastFrame || mirrored != reverse
                || frames <= 0) {
            frames = (byte) mask;
            if (frame != lastFrame || mirrored != reverse)
                phase = (reverse ? (short) ((count - 1) * step)
                                   : (short) 0);
        }
        mirrored = reverse;
        lastFrame = frame;
        // The frame drawn is read before the phase moves. With frame 10, count 4, step 2 and mask
        // 3, cell 10 is shown for three calls, then 12, 14 and 16, and phase 8 wraps to 0.
        short cur = (short) (phase + frame);
        frames--;
        if (frames == 0) {
            if (reverse)
                phase -= step;
            else
                phase += step;
        }
        if (phase >= count * step)
            phase = 0;
        if (phase < 0)
            phase = (short) ((count - 1) * step);
        // Draws up to step consecutive cells from cur, each only when its bit of flags is set,
        // starting with bit 0, and keeps the union of their bounds. With no bit set, all four
        // bounds end as 0.
        for (int n = 0; n < step; n++) {
            if ((flags & 1) == 1) {
                updatePosition(cur);
                draw();
                if (hasHit == 0) {
                    minLeft = left;
                    maxRight = right;
                    minTop = top;
                    maxBottom = bottom;
                    hasHit = 1;
                } else {
                    if (minLeft > left)
                        minLeft = left;
                    if (maxRight < right)
                        maxRight = right;
                    if (minTop > top)
                        minTop = top;
                    if (maxBottom < bottom)
                        maxBottom = bottom;
                }
            }
            cur++;
            flags >>>= 1;
        }
        left = minLeft;
        right = maxRight;
        top = minTop;
        bottom = maxBottom;
    }

    static {
        // saveData is sized once from TileMap2.saveDataSize when the class loads.
        saveData = new byte[TileMap2.saveDataSize];
    }
}

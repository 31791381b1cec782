/*
 * Scrolls a tile map behind a 20.12 fixed-point camera, keeps the visible tiles in a ring-buffered
 * back bitmap, handles a packed text table with inline markup, and records draw commands in a bit
 * stream. loadMapData and updateViewport fix the geometry that allocateTileCache sizes its caches
 * from; setScrollTarget sets the camera goal, updateScroll eases toward it and redraws only tiles
 * that came into view, and render stitches the ring onto the screen. Text entries share one byte
 * array, each ending in '|', with width, height and flags cached per entry. runCommands replays,
 * field for field, what the write* methods packed.
 */
import java.io.IOException;
import java.io.InputStream;

/**
 * Every member is static: one map, camera, text table and command buffer exist for the whole
 * program, and all methods read and write them directly.
 */
public abstract class TileMap2 {
    public static boolean loaded = false;
    public static boolean paused = false;
    public static int cursorPos = 0;
    private static boolean useDirtyBits = false;
    private static boolean useCachedTiles = false;
    public static boolean fastMode = false;
    public static int lastTileIndex = -1;
    public static boolean wrapEnabled = false;
    public static long lastUpdateTime = 0;
    public static int tileBlockCount;
    public static boolean scrollLocked = false;
    public static boolean initialized = false;
    public static int loadProgress;
    public static boolean loadingFlag = false;
    /**
     * Set once a frame's update has begun and cleared by render; paint renders and sprites draw
     * only while it is set.
     */
    public static boolean viewDirty = false;
    /**
     * Inset in pixels of the loading bar's inner bar.
     */
    public static int lineSpacing = 1;
    public static boolean resetFlag = false;
    public static boolean repaintFlag;
    public static String currentTextTable = "";
    public static int textOffset = 0;
    public static int bitOffsetA = 0;
    public static int bitOffsetB = 0;
    public static boolean needsRefresh = false;
    public static int viewMode = 0;
    public static int zoomLevel = 1;
    public static int nextSprite = 0;
    /**
     * Layer A tile codes, one per map cell in column-major order; loadMapData fills either this
     * byte array or tileShortsA and nulls the other, and tileDataIsBytes tells drawCachedTile
     * which one is live.
     */
    private static byte[] tileBytesA;
    private static short[] tileShortsA;
    private static boolean tileDataIsBytes = false;
    /**
     * Per-cell collision bytes, replaced when layer 0 (or any layer outside colorTableMode) loads;
     * left all zero when the file's collision flag byte is not 1.
     */
    private static byte[] collisionBytes;
    public static int viewWidth;
    public static int viewHeight;
    public static int screenWidth;
    public static int screenHeight;
    public static int layerMin;
    public static int cameraLayer;
    /**
     * While true, updateScroll skips all tile-cache work and render skips the back-buffer blits.
     */
    public static boolean fixedCamera = true;
    /**
     * Colour appended after the header of shape commands 6, 7, 15, 25 and 26 by
     * writeSpriteCommand.
     */
    public static short paletteR = 255;
    public static short paletteG = 255;
    public static short paletteB = 255;
    public static int mapWidthTiles;
    public static int mapHeightTiles;
    private static int mapTileCount;
    private static int mapPixelWidth;
    private static int mapPixelHeight;
    public static int tileWidth;
    public static int tileHeight;
    /**
     * View size widened by one tile when it is not a whole number of tiles.
     */
    private static int visibleEndX;
    private static int visibleEndY;
    /**
     * Camera-centre limits in 20.12 fixed point: the centre stays at least half a view from each
     * map edge.
     */
    private static int minScrollX;
    private static int maxScrollX;
    private static int minScrollY;
    private static int maxScrollY;
    private static int firstTileCol;
    private static int firstTileRow;
    /**
     * Ring-buffer size in tiles, one more than the tiles in visibleEndX and visibleEndY, so a view
     * at any sub-tile offset is covered.
     */
    private static int cacheCols;
    private static int cacheRows;
    private static int cacheWidthPx;
    private static int cacheHeightPx;
    public static int primaryTileCount;
    public static int cameraPixelX;
    public static int cameraPixelY;
    private static int lastCameraX;
    private static int lastCameraY;
    /**
     * Current camera centre in 20.12 fixed point; updateScroll moves it toward targetX and
     * targetY.
     */
    private static int smoothX;
    private static int smoothY;
    /**
     * Requested camera centre in 20.12 fixed point, already clamped to the scroll limits.
     */
    private static int targetX;
    private static int targetY;
    private static int deltaX;
    private static int deltaY;
    /**
     * In view modes 0 and 4 the centre covers 1/smoothDivisor of the remaining distance per
     * update.
     */
    private static int smoothDivisor = 8;
    private static int halfViewX;
    private static int halfViewY;
    /**
     * Half the view size in 20.12 fixed point, subtracted from the centre to get the top-left
     * camera pixel.
     */
    private static int halfViewPxX;
    private static int halfViewPxY;
    public static Loader primarySprites;
    public static Loader fallbackSprites;
    public static boolean redrawFlag = false;
    public static boolean overlayEnabled = false;
    private static byte[] tileBytesB;
    private static short[] tileShortsB;
    private static boolean tileDataAsBytes2;
    public static boolean colorTableEnabled;
    public static Loader alternateSprites;
    public static Font[] fonts;
    public static boolean debugFlag = false;
    public static int maxSprites = 20;
    private static int unusedCounter = 0;
    public static boolean clipEnabled = true;
    public static int pixelScale = 1;
    /**
     * When true, layer 1 loads into the B arrays and drawCachedTile, if colorTableEnabled is also
     * set, draws layer B under layer A in each cell.
     */
    public static boolean colorTableMode = true;
    public static int saveDataSize = 500;
    public static int maxAlpha = 255;
    public static int offsetA;
    public static int offsetB;
    public static int minAlpha = 255;
    public static int offsetC;
    public static int offsetD;
    public static int offsetE;
    public static int offsetF;
    public static int offsetG;
    public static int offsetH;
    public static int offsetI;
    public static int offsetJ;
    public static boolean smoothMove = true;
    public static int padTop = 3;
    public static int padRight = 10;
    public static int padBottom = 10;
    public static int padLeft = 10;
    public static int padBottomAlt = 15;
    /**
     * First tile column and row the camera shows; lastCacheTileX and lastCacheTileY hold the
     * values the cache was last brought up to date for.
     */
    private static int cacheTileX;
    private static int cacheTileY;
    private static int lastCacheTileX;
    private static int lastCacheTileY;
    /**
     * Ring-buffer bitmap: a tile at map column x lands in slot x % cacheCols and row y in y %
     * cacheRows, and render wraps the slots back into screen order.
     */
    protected static Bitmap backBuffer;
    /**
     * Raw tile code last drawn into each ring slot, -1 when empty, so drawCachedTile skips slots
     * that already show the right tile; tileCacheB does the same for layer B.
     */
    public static short[] tileCache;
    public static short[] tileCacheB;
    private static String currentTextName;
    private static int stringCount;
    /**
     * stringCount + 1 offsets into stringBytes; entry i spans from offsets[i] up to offsets[i +
     * 1].
     */
    public static int[] stringOffsets;
    public static byte[] stringBytes;
    /**
     * Cached width per entry, -1 when computeStringMetrics must recompute it.
     */
    public static short[] stringWidths;
    private static short[] stringHeights;
    /**
     * Per-entry flags set by computeStringMetrics: low 4 bits the font measured with, 16 the entry
     * opens with its own font code, 32 later inline font, height or colour codes, 64 a '^'
     * placeholder, 128 a single line.
     */
    private static byte[] stringFlags;
    public static byte currentFont;
    public static byte currentColorCode;
    /**
     * Three banks of bitBufferSize words each; beginBitWrite and beginBitRead pick a bank by
     * number.
     */
    private static int[] bitBuffer;
    private static int bitBufferSize = 500;
    /**
     * Write position: the word index, the bit offset inside it, and bitWriteAccum holding the
     * partly filled word not yet stored.
     */
    private static int bitWriteWord;
    private static int bitWriteOffset;
    /**
     * Read position mirrors the write one; bitReadAccum holds the word currently being read.
     */
    private static int bitReadWord;
    private static int bitReadOffset;
    private static int bitWriteAccum;
    private static int bitReadAccum;
    /**
     * Last tint values sent for channels 0 to 2, so writePaletteShort and writePaletteIndexed emit
     * nothing when a tint is unchanged.
     */
    private static short lastPosX0;
    private static short lastPosY0;
    private static short lastPosX1;
    private static short lastPosY1;
    private static short lastPosX2;
    private static short lastPosY2;

    // ==================== IO HELPERS ====================
    public static int readFully(InputStream aStream, byte[] aBuffer, int unusedA, int aLength)
    {
        // Reads up to aLength bytes into aBuffer from index 0, or the whole buffer when aLength is
        // -1, looping because one read may return fewer bytes than asked.
        int vLength = aLength;
        if(vLength == -1)
            vLength = aBuffer.length;
        try
        {
            int bytesRead;
            int totalRead;
            // Stops at the requested count or when read returns 0 or -1 at end of stream, and
            // returns the bytes actually read.
            for(totalRead = 0; totalRead < vLength && (bytesRead = aStream.read(aBuffer, totalRead + 0, vLength - totalRead)) > 0; totalRead += bytesRead) { }
            return totalRead;
        }
        catch(IOException e)
        {
            // An IOException reports 0 even when some bytes were already stored.
            return 0;
        }
    }

    /**
     * Reads a little-endian 16-bit value: bytes 0x34 then 0x12 give 0x1234.
     */
    public static int readShort(InputStream aStream)
    {
        try
        {
            int b0, b1;
            int value;
            // At end of stream read() yields -1, which makes the result negative.
            value = (b0 = aStream.read()) | (b1 = aStream.read()) << 8;
            return value;
        }
        catch(IOException e)
        {
            return 0;
        }
    }

    /**
     * Reads a little-endian 32-bit value, low byte first; a last byte of 0x80 or more gives a
     * negative int.
     */
    public static int readInt(InputStream aStream)
    {
        try
        {
            int b0, b1, b2, b3;
            int value;
            value = (b0 = aStream.read()) | (b1 = aStream.read()) << 8 | (b2 = aStream.read()) << 16 | (b3 = aStream.read()) << 24;
            return value;
        }
        catch(IOException e)
        {
            return 0;
        }
    }

    /**
     * Adds a leading '/' if missing and lowercases the whole path, so 'Maps/Lvl.dat' opens
     * '/maps/lvl.dat'; returns null if CGame.getResourceStream throws.
     */
    public static InputStream openResource(String aPath)
    {
        InputStream vStream = null;
        String vPath = aPath;
        if(!vPath.startsWith("/"))
            vPath = "/" + vPath;
        vPath = vPath.toLowerCase();
        try
        {
            vStream = CGame.getResourceStream(vPath);
            return vStream;
        }
        catch(Exception e)
        {
            vStream = null;
        }
        return vStream;
    }

    /**
     * Layout of aBaseName + '.dat': two skipped bytes, tile width and height bytes, 16-bit map
     * width and height in tiles, a flag byte (1 for one byte per cell, else 16-bit cells), the
     * cells, then for layer 0 a collision flag byte and its cells. Returns false on any exception,
     * including a missing file, whose null stream fails on the first read.
     */
    protected static boolean loadMapData(String aBaseName, int aLayer)
    {
        InputStream vStream = openResource("/" + aBaseName + ".dat");
        boolean vHasCollision;

        try
        {
            vStream.read();
            vStream.read();

            // The header sets the shared map geometry on every call, layer 1 included;
            // updateViewport derives the cache size from it.
            tileWidth = vStream.read();
            tileHeight = vStream.read();
            mapWidthTiles = readShort(vStream);
            mapHeightTiles = readShort(vStream);

            mapTileCount = mapWidthTiles * mapHeightTiles;

            boolean vIsByteData = vStream.read() == 1;
            if(vIsByteData)
            {
                // In colorTableMode a nonzero layer allocates the B array; otherwise layer A's
                // array is replaced. The array of the other type is nulled and the flag records
                // which type is live.
                if(colorTableMode && aLayer != 0)
                {
                    tileBytesB = new byte[mapTileCount];
                    tileShortsB = null;
                    tileDataAsBytes2 = true;
                }
                else
                {
                    TileMap2.tileBytesA = new byte[mapTileCount];
                    TileMap2.tileShortsA = null;
                    tileDataIsBytes = true;
                }

                // Layer 1 in colorTableMode reads into tileBytesB; every other case reads into
                // tileBytesA.
                byte[] vByteData = TileMap2.tileBytesA;
                if(colorTableMode && aLayer == 1)
                    vByteData = tileBytesB;

                readFully(vStream, vByteData, 0, mapTileCount);
            }
            else
            {
                if(colorTableMode && aLayer != 0)
                {
                    tileShortsB = new short[mapTileCount];
                    tileBytesB = null;
                    tileDataAsBytes2 = false;
                }
                else
                {
                    TileMap2.tileShortsA = new short[mapTileCount];
                    TileMap2.tileBytesA = null;
                    tileDataIsBytes = false;
                }

                short[] vShortData = TileMap2.tileShortsA;
                if(colorTableMode && aLayer == 1)
                    vShortData = tileShortsB;

                // Cells are read one 16-bit little-endian value at a time.
                for(int i = 0; i < mapTileCount; i++)
                    vShortData[i] = (short)readShort(vStream);
            }

            // Only layer 0, or any layer outside colorTableMode, replaces collisionBytes; the new
            // array stays zeroed unless the flag byte is 1.
            if(!colorTableMode || aLayer == 0)
            {
                collisionBytes = new byte[mapTileCount];
                vHasCollision = vStream.read() == 1;
                if(vHasCollision)
                    readFully(vStream, collisionBytes, 0, mapTileCount);
            }

            vStream.close();
            return true;
        }
        catch(Exception e)
        {
            return false;
        }
    }

    /**
     * Must run after loadMapData and before allocateTileCache. Example: a 100-pixel view over
     * 16-pixel tiles gives visibleEndX 116, since 100 is not a multiple of 16, then 7 tile
     * columns, cacheCols 8 and cacheWidthPx 128.
     */
    protected static void updateViewport()
    {
        halfViewX = viewWidth >> 1;
        halfViewY = viewHeight >> 1;
        // Shifting by 12 converts pixels to 20.12 fixed point, the unit of targetX and smoothX.
        halfViewPxX = halfViewX << 12;
        halfViewPxY = halfViewY << 12;
        mapPixelWidth = mapWidthTiles * tileWidth;
        mapPixelHeight = mapHeightTiles * tileHeight;

        if(viewWidth % tileWidth == 0)
            visibleEndX = viewWidth;
        else
            visibleEndX = viewWidth + tileWidth;

        if(viewHeight % tileHeight == 0)
            visibleEndY = viewHeight;
        else
            visibleEndY = viewHeight + tileHeight;

        // viewWidth << 11 is half the view width in fixed point, the smallest centre that keeps
        // the left edge at pixel 0: a 100-pixel view gives 204800, which is 50 pixels.
        minScrollX = viewWidth << 11;
        // The largest centre keeps the view's right edge at the map's last pixel.
        maxScrollX = (mapPixelWidth << 12) - minScrollX;
        minScrollY = viewHeight << 11;
        maxScrollY = (mapPixelHeight << 12) - minScrollY;

        firstTileCol = visibleEndX / tileWidth;
        firstTileRow = visibleEndY / tileHeight;

        cacheCols = firstTileCol + 1;
        cacheRows = firstTileRow + 1;
        cacheWidthPx = cacheCols * tileWidth;
        cacheHeightPx = cacheRows * tileHeight;
    }

    /**
     * Sets the camera goal centre from pixel coordinates, clamped to the scroll limits. In view
     * modes 0 and 4 updateScroll then eases toward it; in modes 1 and 5 the centre jumps there at
     * once. Example: aX 60 gives 245760, above the 204800 minimum of a 100-pixel view, so it
     * stays.
     */
    public static void setScrollTarget(int aX, int aY)
    {
        targetX = aX << 12;
        targetY = aY << 12;

        if(targetX < minScrollX)
            targetX = minScrollX;
        else if(targetX > maxScrollX)
            targetX = maxScrollX;

        if(targetY < minScrollY)
            targetY = minScrollY;
        else if(targetY > maxScrollY)
            targetY = maxScrollY;

        if(viewMode == 1 || viewMode == 5)
        {
            // A jump wider than the visible area, or a pending refresh, is treated as a cut that
            // needs a full redraw.
            if((Math.abs(smoothX - targetX) > (visibleEndX << 12)) || (Math.abs(smoothY - targetY) > (visibleEndY << 12)) || needsRefresh)
            {
                Sprite.ready = true;
            }

            // Only on such a cut are the camera pixel, Sprite.dirty and needsRefresh set here;
            // smaller moves get their camera pixel from updateScroll.
            if(Sprite.ready)
            {
                cameraPixelX = (targetX - halfViewPxX) >> 12;
                cameraPixelY = (targetY - halfViewPxY) >> 12;
                Sprite.dirty = true;
                needsRefresh = true;
                Sprite.ready = false;
            }

            // Making the current centre equal the goal leaves updateScroll nothing to ease in
            // these modes.
            smoothX = targetX;
            smoothY = targetY;
        }

        // updateScroll moves the camera and cache only while this is set.
        redrawFlag = true;
    }

    /**
     * Runs once per frame update: advances the camera, brings the ring-buffer cache up to date,
     * and finally updates sprites, which happens even while redrawFlag is clear.
     */
    protected static void updateScroll()
    {
        viewDirty = true;
        if(redrawFlag)
        {
            if(viewMode == 0 || viewMode == 4)
            {
                // At the default divisor each update covers an eighth of the gap: 80 pixels away
                // (327680 fixed) moves 10 pixels. Integer division stops the easing within divisor
                // - 1 fixed-point units, under a pixel.
                deltaX = targetX - smoothX;
                deltaY = targetY - smoothY;
                smoothX += deltaX / smoothDivisor;
                smoothY += deltaY / smoothDivisor;
            }

            // Top-left camera pixel is the centre minus half the view, back in whole pixels.
            cameraPixelX = (smoothX - halfViewPxX) / 4096;
            cameraPixelY = (smoothY - halfViewPxY) / 4096;

            if(!fixedCamera)
            {
                int vEndCol = 0;
                int vStartCol = -1;
                boolean vLeft = false;
                boolean vRight = false;
                boolean vUp = false;
                boolean vDown = false;

                // The cache is patched incrementally only when the first visible tile moved by
                // less than one cache width and height and no refresh is pending; otherwise
                // refreshTileCache redraws it.
                cacheTileX = cameraPixelX / tileWidth;
                cacheTileY = cameraPixelY / tileHeight;

                // A negative first tile skips cache work for this update.
                if(cacheTileX >= 0 && cacheTileY >= 0)
                {
                    if(cacheTileX - lastCacheTileX < cacheCols && cacheTileX - lastCacheTileX > -cacheCols && cacheTileY - lastCacheTileY < cacheRows && cacheTileY - lastCacheTileY > -cacheRows && !needsRefresh)
                    {
                        // Ring slot of the first visible tile column; tile column x always
                        // occupies slot x % cacheCols.
                        int vCacheCol = cacheTileX % cacheCols;
                        int vFirstCacheCol = vCacheCol;
                        int vCacheRow = cacheTileY % cacheRows;

                        // redraw the columns that scrolled into view
                        if(lastCacheTileX != cacheTileX)
                        {
                            int vColCount;
                            // Moving right, the new columns start past the old cache span, one per
                            // column moved. Example: cacheCols 8, last 3, now 5 gives start 11 and
                            // count 2, so tiles 11 and 12 go to slots 3 and 4, clipped to the map
                            // width.
                            if(lastCacheTileX < cacheTileX)
                            {
                                vStartCol = lastCacheTileX + cacheCols;
                                vColCount = cacheTileX - lastCacheTileX;
                                vRight = true;
                            }
                            else
                            {
                                // Moving left, the new columns run from the new first tile up to
                                // the old one.
                                vColCount = lastCacheTileX - cacheTileX;
                                vStartCol = cacheTileX;
                                vLeft = true;
                            }

                            if(vColCount > cacheCols)
                                vColCount = cacheCols;

                            vEndCol = vStartCol + vColCount;
                            int vEndRow = cacheTileY + cacheRows;

                            if(vEndCol > mapWidthTiles)
                                vEndCol = mapWidthTiles;

                            if(vEndRow > mapHeightTiles)
                                vEndRow = mapHeightTiles;

                            // The walk starts at the first visible column so vCacheCol stays in
                            // step with the ring slots; only new columns draw, each over all its
                            // visible rows, wrapping the row slot at cacheRows.
                            for(int vTileX = cacheTileX; vTileX < vEndCol; ++vTileX)
                            {
                                if((vRight && vTileX >= vStartCol) || vLeft)
                                {
                                    int vRow = vCacheRow;

                                    for(int vTileY = cacheTileY; vTileY < vEndRow; ++vTileY)
                                    {
                                        drawCachedTile(vTileX, vTileY, vCacheCol, vRow, null);

                                        ++vRow;

                                        if(vRow == cacheRows)
                                            vRow = 0;
                                    }
                                }

                                ++vCacheCol;

                                if(vCacheCol == cacheCols)
                                    vCacheCol = 0;
                            }
                        }

                        // redraw the rows that scrolled into view
                        if(lastCacheTileY != cacheTileY)
                        {
                            int vStartRow;
                            int vRowCount;
                            if(lastCacheTileY < cacheTileY)
                            {
                                vStartRow = lastCacheTileY + cacheRows;
                                vRowCount = cacheTileY - lastCacheTileY;
                                vDown = true;
                            }
                            else
                            {
                                vRowCount = lastCacheTileY - cacheTileY;
                                vStartRow = cacheTileY;
                                vUp = true;
                            }

                            // Columns the column pass already redrew whole are left out: after a
                            // left move the row pass starts at vEndCol, where vCacheCol already
                            // points; after a right move it stops at vStartCol and restarts from
                            // the first slot.
                            int vFromCol = cacheTileX;

                            if(lastCacheTileX > cacheTileX)
                                vFromCol = vEndCol;

                            int vToCol = cacheTileX + cacheCols;

                            if(lastCacheTileX < cacheTileX)
                            {
                                vToCol = vStartCol;
                                vCacheCol = vFirstCacheCol;
                            }

                            if(vRowCount > cacheRows)
                                vRowCount = cacheRows;

                            // Every visible row is walked to keep vRow in step with the ring, but
                            // only the newly exposed rows are drawn.
                            int vEndRow = vStartRow + vRowCount;

                            if(vToCol > mapWidthTiles)
                                vToCol = mapWidthTiles;

                            if(vEndRow > mapHeightTiles)
                                vEndRow = mapHeightTiles;

                            for(int vTileX = vFromCol; vTileX < vToCol; ++vTileX)
                            {
                                int vRow = vCacheRow;

                                for(int vTileY = cacheTileY; vTileY < vEndRow; ++vTileY)
                                {
                                    if((vDown && vTileY >= vStartRow) || vUp)
                                    {
                                        drawCachedTile(vTileX, vTileY, vCacheCol, vRow, null);
                                    }

                                    ++vRow;

                                    if(vRow == cacheRows)
                                        vRow = 0;
                                }

                                ++vCacheCol;

                                if(vCacheCol == cacheCols)
                                    vCacheCol = 0;
                            }
                        }

                        // Records what the cache now holds, so the next update diffs against it.
                        lastCacheTileX = cacheTileX;
                        lastCacheTileY = cacheTileY;
                    }
                    else
                    {
                        // A jump of a whole cache size or more, or a pending refresh, redraws
                        // everything.
                        refreshTileCache();
                    }
                }
            }
        }

        Sprite.updateSprites();
    }

    /**
     * Unless fastMode or fixedCamera is set, copies the ring buffer onto aSurface clipped to the
     * view; four blits offset by one cache width and height cover the seam where the ring's last
     * slot meets slot 0. Then, when overlayEnabled, calls Sprite.switchBuffers.
     */
    protected static void render(Bitmap aSurface)
    {
        if(!fastMode && !fixedCamera)
        {
            Bitmap vCanvas = aSurface;
            int vOffsetX, vOffsetY;

            if(viewMode != 2)
            {
                // The offset lies in (-cacheWidthPx, 0]. Example: camera x 200 with cacheWidthPx
                // 128 gives -72, so buffer pixel 72 (slot 4, tile 12 plus 8) lands on screen x 0,
                // and the second copy at 56 starts with slot 0, tile 16.
                vOffsetX = -cameraPixelX % cacheWidthPx;
                vOffsetY = -cameraPixelY % cacheHeightPx;
            }
            else
            {
                // View mode 2 centres the buffer instead of following the camera; refreshTileCache
                // fills it from slot 0 in this mode.
                vOffsetX = viewWidth - visibleEndX >> 1;
                vOffsetY = viewHeight - visibleEndY >> 1;
            }

            vCanvas.setClip(0, 0, viewWidth, viewHeight);
            vCanvas.drawImage(backBuffer, vOffsetX, vOffsetY);
            vCanvas.drawImage(backBuffer, vOffsetX + cacheWidthPx, vOffsetY);
            vCanvas.drawImage(backBuffer, vOffsetX, vOffsetY + cacheHeightPx);
            vCanvas.drawImage(backBuffer, vOffsetX + cacheWidthPx, vOffsetY + cacheHeightPx);
        }

        if(overlayEnabled)
            Sprite.switchBuffers(aSurface, false);
        // One render a frame: a repaint the host asks for before the next update only shows it.
        viewDirty = false;
    }

    /**
     * Allocates slot caches for the current cacheCols by cacheRows and requests a full redraw, so
     * call it after updateViewport. The back buffer is created only when none exists, so it keeps
     * the size it had on first allocation.
     */
    public static void allocateTileCache()
    {
        int vCols = TileMap2.cacheCols;
        int vRows = TileMap2.cacheRows;
        tileCache = null;
        tileCacheB = null;
        needsRefresh = true;

        try
        {
            if(backBuffer == null)
                backBuffer = new Bitmap(visibleEndX + tileWidth, visibleEndY + tileHeight);
        }
        catch(NullPointerException e) { }

        tileCache = new short[vCols * vRows];
        if(colorTableMode)
            tileCacheB = new short[vCols * vRows];

        // -1 matches no raw tile code, since codes are masked to non-negative ints, so every slot
        // draws on first use.
        for(int i = 0; i < (vCols * vRows); ++i)
        {
            tileCache[i] = -1;
            if(colorTableMode)
                tileCacheB[i] = -1;
        }
    }

    /**
     * Redraws every visible tile into its ring slot when a refresh is pending, Sprite.dirty is
     * set, or the camera pixel changed since the last full redraw; drawCachedTile still skips
     * slots that already hold the right code.
     */
    static void refreshTileCache()
    {
        int vCols = TileMap2.cacheCols;
        int vRows = TileMap2.cacheRows;

        if(needsRefresh || Sprite.dirty || (cameraPixelX != lastCameraX) || (cameraPixelY != lastCameraY))
        {
            lastCameraX = cameraPixelX;
            lastCameraY = cameraPixelY;
            needsRefresh = false;

            cacheTileX = cameraPixelX / tileWidth;
            cacheTileY = cameraPixelY / tileHeight;

            // Columns and rows past the map's edge are not drawn.
            int vMaxTileX = cacheTileX + vCols;
            if(vMaxTileX > mapWidthTiles)
                vMaxTileX = mapWidthTiles;

            int vMaxTileY = cacheTileY + vRows;
            if(vMaxTileY > mapHeightTiles)
                vMaxTileY = mapHeightTiles;

            int vCacheCol, vCacheRow;

            if(viewMode != 2)
            {
                vCacheCol = cacheTileX % vCols;
                vCacheRow = cacheTileY % vRows;
            }
            else
            {
                vCacheCol = 0;
                vCacheRow = 0;
            }

            for(int vTileX = cacheTileX; vTileX < vMaxTileX; ++vTileX)
            {
                int vCurrentRow = vCacheRow;

                for(int vTileY = cacheTileY; vTileY < vMaxTileY; ++vTileY)
                {
                    drawCachedTile(vTileX, vTileY, vCacheCol, vCurrentRow, null);
                    ++vCurrentRow;
                    if(vCurrentRow == vRows)
                        vCurrentRow = 0;
                }

                ++vCacheCol;
                if(vCacheCol == vCols)
                    vCacheCol = 0;
            }

            lastCacheTileX = cacheTileX;
            lastCacheTileY = cacheTileY;
        }
    }

    /**
     * Decodes the cell at map tile (aTileX, aTileY) and draws it into ring slot (aCacheCol,
     * aCacheRow) of the back buffer, unless the slot already holds that code. A byte cell keeps
     * its row index in the top 2 bits and its frame in the low 6; a 16-bit cell uses 2 and 14
     * bits. Example: byte 0xC5 gives row 3, frame 5.
     */
    private static void drawCachedTile(int aTileX, int aTileY, int aCacheCol, int aCacheRow, Bitmap aSurface)
    {
        int vLayer = -1;
        int vFrameB = -1;
        int vRawB = -1;
        int vRawCacheB;
        // map data is stored column by column
        int vTileIndex = aTileY + aTileX * mapHeightTiles;
        // Example: with mapHeightTiles 20, tile (3, 5) is cell 65; with cacheCols 8, slot (2, 1)
        // is index 10.
        int vCacheSlot = aCacheCol + aCacheRow * TileMap2.cacheCols;

        // Out-of-range cells, such as tiles past the map's end, draw nothing.
        if(vTileIndex < 0 || vCacheSlot < 0)
            return;

        int vLayer2, vFrame2;

        if(tileDataIsBytes)
        {
            if(vTileIndex >= tileBytesA.length)
                return;

            vRawCacheB = tileBytesA[vTileIndex] & 0xFF;
            vLayer2 = vRawCacheB >>> 6;
            vFrame2 = vRawCacheB & 63;
        }
        else
        {
            if(vTileIndex >= tileShortsA.length)
                return;

            vRawCacheB = tileShortsA[vTileIndex] & 0xFFFF;
            vLayer2 = vRawCacheB >>> 14;
            vFrame2 = vRawCacheB & 16383;
        }

        // With both colour-table switches on, the layer B cell must exist too, or the whole cell
        // is skipped.
        if(colorTableMode && colorTableEnabled)
        {
            if(tileDataAsBytes2)
            {
                if(tileBytesB == null)
                    return;
                if(vTileIndex < 0 || vTileIndex >= tileBytesB.length)
                    return;

                vRawB = tileBytesB[vTileIndex] & 0xFF;
                vLayer = vRawB >>> 6;
                vFrameB = vRawB & 63;
            }
            else
            {
                if(tileShortsB == null)
                    return;
                if(vTileIndex < 0 || vTileIndex >= tileShortsB.length)
                    return;

                vRawB = tileShortsB[vTileIndex] & 0xFFFF;
                vLayer = vRawB >>> 14;
                vFrameB = vRawB & 16383;
            }
        }

        if(tileCache == null)
            return;

        // Without layer B, the cell draws only when the slot's cached code differs.
        if(!colorTableMode || !colorTableEnabled)
        {
            if(tileCache[vCacheSlot] == vRawCacheB)
                return;

            tileCache[vCacheSlot] = (short)vRawCacheB;
            int vDestX = aCacheCol * tileWidth;
            int vDestY = aCacheRow * tileHeight;
            drawTileSpan(vDestX, vDestY, vFrame2, vLayer2, 0, null);
        }
        else
        {
            // With layer B, a change in either code redraws both: B first as the base, then A on
            // top unless A's frame is 0.
            if((tileCache[vCacheSlot] == vRawCacheB) && (tileCacheB[vCacheSlot] == vRawB))
                return;

            tileCacheB[vCacheSlot] = (short)vRawB;
            tileCache[vCacheSlot] = (short)vRawCacheB;
            int vDestX = aCacheCol * tileWidth;
            int vDestY = aCacheRow * tileHeight;
            drawTileSpan(vDestX, vDestY, vFrameB, vLayer, 1, null);

            if(vFrame2 == 0)
                return;

            drawTileSpan(vDestX, vDestY, vFrame2, vLayer2, 0, null);
        }
    }

    /**
     * Draws frame aSrcX from row aSrcY of a sprite loader at (aX, aY), on aSurface or on the back
     * buffer when aSurface is null. Layer 1 in colorTableMode uses alternateSprites; otherwise
     * primarySprites, or fallbackSprites when primary is null.
     */
    private static void drawTileSpan(int aX, int aY, int aSrcX, int aSrcY, int aLayer, Bitmap aSurface)
    {
        Loader vSprites = TileMap2.primarySprites;

        if(colorTableMode && aLayer == 1)
            vSprites = alternateSprites;
        else
        {
            if(TileMap2.primarySprites == null)
                vSprites = fallbackSprites;

            // Frames at or above primaryTileCount come from fallbackSprites, renumbered from 0.
            if(aSrcX >= primaryTileCount)
            {
                aSrcX -= primaryTileCount;
                vSprites = fallbackSprites;
            }
        }

        // With no loader nothing is drawn.
        if(vSprites == null)
            return;

        Bitmap vDstSurface = aSurface;
        if(vDstSurface == null)
            vDstSurface = backBuffer;

        vSprites.drawTile(vDstSurface, aX, aY, aSrcX, aSrcY);
    }

    /**
     * Marks every entry's width stale, forcing the next measure or draw of it to recompute its
     * metrics.
     */
    public static void clearStringCache()
    {
        for(int i = 0; i < stringCount; ++i)
            stringWidths[i] = -1;
    }

    /**
     * Overwrites entry aIdx in place, one byte per char, and ends it with '|' unless it already
     * does. The text plus '|' must fit between stringOffsets[aIdx] and stringOffsets[aIdx + 1]; a
     * 0 byte after it marks the end when it is shorter than its slot.
     */
    private static void storeString(int aIdx, String aValue)
    {
        int vWrite = stringOffsets[aIdx];
        int vLen = aValue.length();

        for(int i = 0; i < aValue.length(); ++i)
            stringBytes[vWrite++] = (byte)aValue.charAt(i);

        if(vLen == 0 || (aValue.charAt(vLen - 1) != '|'))
            stringBytes[vWrite++] = (byte)'|';

        if(vWrite != stringOffsets[aIdx + 1])
            stringBytes[vWrite] = 0;

        // Its width is recomputed on next use.
        stringWidths[aIdx] = -1;
    }

    /**
     * Counts bytes up to a 0 byte or the next entry, minus one so the closing '|' is left out:
     * 'HI|' gives 2, an empty entry 0.
     */
    private static int measureStringLength(int aIdx)
    {
        int vEnd = stringOffsets[aIdx + 1];
        int vPos = stringOffsets[aIdx];
        int vCount = -1;

        while(vPos < vEnd && (stringBytes[vPos] != 0))
        {
            ++vPos;
            ++vCount;
        }

        return vCount > 0 ? vCount : 0;
    }

    /**
     * Uses the cached width unless it is stale, or was measured in another font and the entry does
     * not carry its own font (flag 16).
     */
    public static int getStringWidth(int aIdx)
    {
        if(stringWidths[aIdx] == -1 || (((stringFlags[aIdx] & 15) != currentFont) && ((stringFlags[aIdx] & 16) == 0)))
            computeStringMetrics(aIdx, currentFont);
        return stringWidths[aIdx];
    }

    /**
     * Same staleness rule as getStringWidth; the height is a line height times the line count.
     */
    public static int getStringHeight(int aIdx)
    {
        if(stringWidths[aIdx] == -1 || (((stringFlags[aIdx] & 15) != currentFont) && ((stringFlags[aIdx] & 16) == 0)))
            computeStringMetrics(aIdx, currentFont);
        return stringHeights[aIdx];
    }

    /**
     * Bytes above 127 become chars from 0xFF80 up; storeString's byte cast turns them back into
     * the same bytes.
     */
    private static String readString(int aFrom)
    {
        int vLen = measureStringLength(aFrom);
        int vStart = stringOffsets[aFrom];
        char[] vChars = new char[vLen];
        for(int vPos = 0; vPos < vLen; ++vPos)
            vChars[vPos] = (char)TileMap2.stringBytes[vStart + vPos];

        return new String(vChars, 0, vLen);
    }

    /**
     * Loads a string table, by default txt.dat, and does nothing if that name is already loaded.
     * Format: two skipped bytes, a width byte, a 32-bit count, count + 1 offsets, then the text
     * bytes. A read failure leaves an empty table and returns false.
     */
    public static boolean loadStringTable(String aDatPath)
    {
        if(aDatPath == null || aDatPath.length() == 0)
            aDatPath = "txt.dat";

        if(currentTextName == null)
            currentTextName = "";

        if(aDatPath.compareTo(currentTextName) == 0)
            return true;

        TileMap2.stringWidths = null;
        TileMap2.stringHeights = null;
        TileMap2.stringBytes = null;
        TileMap2.stringOffsets = null;
        TileMap2.currentFont = 0;
        currentTextName = aDatPath;

        // vFirstLoad holds when initialized is clear on entry; initialized then stays set for this
        // call and is cleared, with loadingFlag and resetFlag, at the end.
        boolean vFirstLoad = false;

        if(!initialized)
        {
            initialized = true;
            vFirstLoad = true;
            Sprite.reportProgress(0);
        }

        String vName = null;
        int vSep;
        // The extension is forced to .dat: 'intro.txt' and 'intro' both open '/intro.dat'.
        if((vSep = currentTextName.lastIndexOf('.')) != -1)
            vName = currentTextName.substring(0, vSep) + ".dat";
        else
            vName = currentTextName + ".dat";

        InputStream vStream = openResource("/" + vName);

        try
        {
            vStream.read();
            vStream.read();

            int vBits = vStream.read();
            TileMap2.stringCount = readInt(vStream);
            // Offsets are one longer than the count; the last gives the total text size.
            TileMap2.stringOffsets = new int[TileMap2.stringCount + 1];
            TileMap2.stringWidths = new short[TileMap2.stringCount];
            stringHeights = new short[TileMap2.stringCount];
            stringFlags = new byte[TileMap2.stringCount];

            if(vBits > 0xFFFF)
                for(int i = 0; i <= stringCount; ++i)
                    TileMap2.stringOffsets[i] = readInt(vStream);
            else
                for(int i = 0; i <= stringCount; ++i)
                    TileMap2.stringOffsets[i] = readShort(vStream);

            TileMap2.stringBytes = new byte[TileMap2.stringOffsets[TileMap2.stringCount] + 2];
            int vReadCount = TileMap2.stringOffsets[TileMap2.stringCount];
            readFully(vStream, TileMap2.stringBytes, 0, vReadCount);

            for(int i = 0; i < vReadCount; ++i)
            {
                byte vByte = TileMap2.stringBytes[i];

                // keep a space before '?', '!' or ':' from breaking the line
                if(i > 0 && (vByte == 63 || vByte == 33 || vByte == 58) && (TileMap2.stringBytes[i - 1] == 32))
                    TileMap2.stringBytes[i - 1] = (byte)-96;

                // Progress is reported every 1024 bytes: 0 to 50 on a first load, 40 to 60
                // otherwise. Example: byte 2048 of 8192 on a first load reports 12.
                if(i % 1024 == 0)
                {
                    int vProgress = 0;
                    if(vFirstLoad)
                        vProgress = i * 50 / vReadCount;
                    else
                        vProgress = 40 + i * 20 / vReadCount;
                    Sprite.reportProgress(vProgress);
                }
            }

            vStream.close();
        }
        catch(Exception e)
        {
            // A missing or unreadable table leaves no strings and is not recorded as loaded.
            TileMap2.stringCount = 0;
            currentTextName = null;
        }

        TileMap2.currentColorCode = 0;

        // Each entry is measured in font 0, since currentFont was reset above; progress then runs
        // 50 to 100 on a first load or 60 to 80, and the loop runs only when stringCount is
        // positive.
        for(int i = 0; i < TileMap2.stringCount; ++i)
        {
            computeStringMetrics(i, TileMap2.currentFont);
            if(i % 32 == 0)
            {
                int vProgress = 0;
                if(vFirstLoad)
                    vProgress = 50 + i * 50 / TileMap2.stringCount;
                else
                    vProgress = 60 + i * 20 / TileMap2.stringCount;
                Sprite.reportProgress(vProgress);
            }
        }

        if(vFirstLoad)
        {
            initialized = false;
            loadingFlag = false;
            resetFlag = false;
        }

        return currentTextName != null;
    }

    /**
     * Draws entry aStrIdx at (aX, aY) in font aFont, 0 if out of range. Align 0 anchors left or
     * top, 1 centre, 2 right or bottom. aValue replaces each '^'; -999999 means no value, and '^'
     * then prints literally. Inline codes take one argument byte: 170 switches to font (arg - 48),
     * 164 sets line height to the font's plus (arg - 52), 172 sets currentColorCode to (arg - 52);
     * an argument of '|' cancels the code.
     */
    private static void drawStringEntry(Bitmap aSurface, int aFont, int aX, int aY, int aHAlign, int aVAlign, int aStrIdx, int aValue)
    {
        if(aFont >= fonts.length)
            aFont = 0;

        TileMap2.currentColorCode = 0;
        int vLineHeight = fonts[aFont].measureLine();

        // Length includes the closing '|', so the scan below reaches it and flushes the last line.
        int vLen = measureStringLength(aStrIdx) + 1;

        if(stringWidths[aStrIdx] == -1 || (((stringFlags[aStrIdx] & 15) != aFont) && ((stringFlags[aStrIdx] & 16) == 0)))
            computeStringMetrics(aStrIdx, aFont);

        byte vFlags = stringFlags[aStrIdx];

        // single line without inline markup: draw in one call
        if((vFlags & 128) != 0 && ((vFlags & 64) == 0 || aValue == -999999) && (vFlags & 32) == 0)
        {
            int vStart = 0;
            int vCount;

            if((vCount = measureStringLength(aStrIdx)) <= 0)
                return;

            // Entries with flag 16 begin with code 170 (byte -86); its argument picks the font,
            // and both bytes are skipped when drawing.
            if(TileMap2.stringBytes[TileMap2.stringOffsets[aStrIdx]] == -86)
            {
                aFont = TileMap2.stringBytes[TileMap2.stringOffsets[aStrIdx] + 1] - 48;
                if(aFont < 0 || aFont >= fonts.length)
                    aFont = 0;

                vStart += 2;
                vCount -= 2;
                vLineHeight = fonts[aFont].measureLine();
            }

            Font vCurFont = fonts[aFont];

            if(aHAlign == 1)
                aX -= TileMap2.stringWidths[aStrIdx] >> 1;
            else if(aHAlign == 2)
                aX -= TileMap2.stringWidths[aStrIdx];

            // The y given to drawString sits half a line below aY before vertical alignment.
            int vY = aY + (vLineHeight >> 1);

            if(aVAlign == 1)
                vY -= TileMap2.stringHeights[aStrIdx] >> 1;
            else if(aVAlign == 2)
                vY -= TileMap2.stringHeights[aStrIdx];

            vCurFont.drawString(aSurface, TileMap2.stringBytes, TileMap2.stringOffsets[aStrIdx] + vStart, vCount, aX, vY, false);
            return;
        }

        // Multi-line or marked-up entries are scanned line by line: the scan measures while
        // applying codes, and at each line end the line is drawn, replaying its codes from the
        // state at line start.
        Font vCurFont = fonts[aFont];
        // The number text is built once; its bytes are drawn wherever '^' appears.
        String vDigitStr = "^";
        if(aValue != -999999)
            vDigitStr = Integer.toString(aValue);
        byte[] vDigits = new byte[vDigitStr.length()];
        for(int vPos = vDigitStr.length() - 1; vPos >= 0; --vPos)
            vDigits[vPos] = (byte)vDigitStr.charAt(vPos);

        int vLineStart = 0;
        int vLineWidth = 0;
        int vY = aY;

        if(aVAlign == 1)
            vY -= TileMap2.stringHeights[aStrIdx] >> 1;
        else if(aVAlign == 2)
            vY -= TileMap2.stringHeights[aStrIdx];

        boolean vCentered = false;
        boolean vHasMarkup = false;
        int vSavedLineHeight = vLineHeight;
        Font vSavedFont = vCurFont;
        byte vSavedColor = TileMap2.currentColorCode;

        for(int vCurChar = 0; vCurChar < vLen; ++vCurChar)
        {
            int vChar = TileMap2.stringBytes[TileMap2.stringOffsets[aStrIdx] + vCurChar] & 255;

            switch(vChar)
            {
                case 94:
                {
                    int vNumWidth = 0;
                    byte vSpacing = TileMap2.currentColorCode;
                    // Each digit adds its glyph width plus currentColorCode, which code 172 sets.
                    for(int vP = 0; vP < vDigits.length && vDigits[vP] != 0; ++vP)
                        vNumWidth += vCurFont.glyphWidths[Font.glyphIndex(vDigits[vP])] + vSpacing;

                    vLineWidth += vNumWidth;
                    vHasMarkup = true;
                    break;
                }

                case 124:
                    break;

                case 164:
                    // A '|' argument is consumed with the code, so it does not end the line.
                    if(TileMap2.stringBytes[TileMap2.stringOffsets[aStrIdx] + vCurChar + 1] == 124)
                    {
                        ++vCurChar;
                        break;
                    }

                    // Example: argument '6' (54) gives the font's line height plus 2.
                    vLineHeight = vCurFont.measureLine() + TileMap2.stringBytes[TileMap2.stringOffsets[aStrIdx] + vCurChar + 1] - 52;

                    // The first line's y drops by half a line only once, here or at the first line
                    // end.
                    if(!vCentered)
                        vY += vLineHeight >> 1;

                    vCentered = true;
                    vHasMarkup = true;
                    ++vCurChar;
                    break;

                case 170:
                    if(TileMap2.stringBytes[TileMap2.stringOffsets[aStrIdx] + vCurChar + 1] == 124)
                    {
                        ++vCurChar;
                        break;
                    }

                    vCurFont = fonts[TileMap2.stringBytes[TileMap2.stringOffsets[aStrIdx] + vCurChar + 1] - 48];
                    vLineHeight = vCurFont.measureLine();
                    vHasMarkup = true;
                    ++vCurChar;
                    break;

                case 172:
                    if(TileMap2.stringBytes[TileMap2.stringOffsets[aStrIdx] + vCurChar + 1] == 124)
                    {
                        ++vCurChar;
                        break;
                    }

                    TileMap2.currentColorCode = (byte)(TileMap2.stringBytes[TileMap2.stringOffsets[aStrIdx] + vCurChar + 1] - 52);
                    vHasMarkup = true;
                    ++vCurChar;
                    break;

                default:
                    vLineWidth += vCurFont.measureChar(vChar);
                    break;
            }

            // A line ends at a '|' or at the entry's closing byte.
            if(vCurChar == vLen - 1 || vChar == 124)
            {
                if(vLineWidth > 0)
                {
                    // One pixel is trimmed before alignment, as with the - 1 in command 5's width.
                    --vLineWidth;
                    int vX = aX;
                    int vLineEnd = vCurChar;

                    if(aHAlign == 1)
                        vX -= vLineWidth >> 1;
                    else if(aHAlign == 2)
                        vX -= vLineWidth;

                    if(!vCentered)
                    {
                        vY += vLineHeight >> 1;
                        vCentered = true;
                    }

                    // Plain lines draw in one call; vLineEnd points at the '|' itself, which is
                    // excluded.
                    if(!vHasMarkup)
                    {
                        vCurFont.drawString(aSurface, TileMap2.stringBytes, TileMap2.stringOffsets[aStrIdx] + vLineStart, vLineEnd - vLineStart, vX, vY, false);
                    }
                    else
                    {
                        // replay the line's markup from the state at its start, drawing segment by segment
                        vLineHeight = vSavedLineHeight;
                        vCurFont = vSavedFont;
                        TileMap2.currentColorCode = vSavedColor;

                        int vScan;
                        for(vScan = vLineStart; vScan < vLineEnd; ++vScan)
                        {
                            switch(TileMap2.stringBytes[TileMap2.stringOffsets[aStrIdx] + vScan] & 255)
                            {
                                case 94:
                                {
                                    // drawString's return value becomes the x where the next piece
                                    // starts.
                                    int vAfterText = vCurFont.drawString(aSurface, TileMap2.stringBytes, TileMap2.stringOffsets[aStrIdx] + vLineStart, vScan - vLineStart, vX, vY, false);
                                    vX = vCurFont.drawString(aSurface, vDigits, 0, vDigits.length, vAfterText, vY, false);
                                    vLineStart = vScan + 1;
                                    break;
                                }

                                case 164:
                                    if(vScan - vLineStart > 0)
                                        vX = vCurFont.drawString(aSurface, TileMap2.stringBytes, TileMap2.stringOffsets[aStrIdx] + vLineStart, vScan - vLineStart, vX, vY, false);
                                    if(TileMap2.stringBytes[TileMap2.stringOffsets[aStrIdx] + vScan + 1] == 124)
                                    {
                                        ++vScan;
                                        vLineStart = vScan + 1;
                                        break;
                                    }
                                    vLineHeight = vCurFont.measureLine() + TileMap2.stringBytes[TileMap2.stringOffsets[aStrIdx] + vScan + 1] - 52;
                                    ++vScan;
                                    vLineStart = vScan + 1;
                                    break;

                                case 170:
                                    if(vScan - vLineStart > 0)
                                        vX = vCurFont.drawString(aSurface, TileMap2.stringBytes, TileMap2.stringOffsets[aStrIdx] + vLineStart, vScan - vLineStart, vX, vY, false);
                                    if(TileMap2.stringBytes[TileMap2.stringOffsets[aStrIdx] + vScan + 1] == 124)
                                    {
                                        ++vScan;
                                        vLineStart = vScan + 1;
                                        break;
                                    }
                                    vCurFont = TileMap2.fonts[TileMap2.stringBytes[TileMap2.stringOffsets[aStrIdx] + vScan + 1] - 48];
                                    vLineHeight = vCurFont.measureLine();
                                    ++vScan;
                                    vLineStart = vScan + 1;
                                    break;

                                case 172:
                                    if(vScan - vLineStart > 0)
                                        vX = vCurFont.drawString(aSurface, TileMap2.stringBytes, TileMap2.stringOffsets[aStrIdx] + vLineStart, vScan - vLineStart, vX, vY, false);
                                    if(TileMap2.stringBytes[TileMap2.stringOffsets[aStrIdx] + vScan + 1] == 124)
                                    {
                                        ++vScan;
                                        vLineStart = vScan + 1;
                                        break;
                                    }
                                    TileMap2.currentColorCode = (byte)(TileMap2.stringBytes[TileMap2.stringOffsets[aStrIdx] + vScan + 1] - 52);
                                    ++vScan;
                                    vLineStart = vScan + 1;
                                    break;

                                default:
                                    break;
                            }
                        }

                        if(vScan - vLineStart > 0)
                            vCurFont.drawString(aSurface, TileMap2.stringBytes, TileMap2.stringOffsets[aStrIdx] + vLineStart, vScan - vLineStart, vX, vY, false);

                        // The state at this line's end is where the next line's replay begins.
                        vSavedLineHeight = vLineHeight;
                        vSavedFont = vCurFont;
                        vSavedColor = TileMap2.currentColorCode;
                    }
                }

                // y advances a line height even for an empty line.
                vHasMarkup = false;
                vLineWidth = 0;
                vLineStart = vCurChar + 1;
                vY += vLineHeight;
            }
        }
    }

    /**
     * Stores the widest line less the font's getSpacing(-1) as width, the final line height times
     * the number of lines as height, and the flag bits; no fonts or an out-of-range font stores -1
     * for both. Example: 'AB|CDE|' with 6-pixel glyphs gives lines of 12 and 18, width 18 minus
     * spacing, height two lines, and no flag 128.
     */
    private static void computeStringMetrics(int aTableIdx, int aCurFont)
    {
        if(fonts == null || aCurFont < 0 || aCurFont >= fonts.length)
        {
            stringWidths[aTableIdx] = -1;
            stringHeights[aTableIdx] = -1;
            return;
        }

        Font vFnt = fonts[aCurFont];
        int vSegmentCount = 1;
        // vCurHeight accumulates the current line's width in pixels.
        int vCurHeight = 0;
        int vCurFontHeight = vFnt.measureLine();
        int vLen = measureStringLength(aTableIdx);
        TileMap2.currentColorCode = 0;
        int vMaxHeight = 0;
        int vFlags = aCurFont;
        for(int vPos = 0; vPos < vLen; ++vPos)
        {
            int vChar = TileMap2.stringBytes[TileMap2.stringOffsets[aTableIdx] + vPos] & 255;

            switch(vChar)
            {
                case 94:
                    // '^' reserves three widths of '0' for the number.
                    vCurHeight += 3 * vFnt.measureChar(48);
                    vFlags |= 64;
                    break;

                case 170:
                    ++vPos;
                    if(TileMap2.stringBytes[TileMap2.stringOffsets[aTableIdx] + vPos] == 124)
                        break;

                    int vFontNo = TileMap2.stringBytes[TileMap2.stringOffsets[aTableIdx] + vPos] - 48;
                    if(vFontNo >= 0 && vFontNo < fonts.length)
                        vFnt = fonts[vFontNo];
                    else
                        vFnt = fonts[0];

                    vCurFontHeight = vFnt.measureLine();
                    // A font code at the very start (vPos 1 after stepping to its argument) makes
                    // that font part of the entry: flag 16 plus that font in the low bits, so its
                    // metrics stop depending on the caller's font.
                    if(vPos == 1)
                        vFlags = (byte)(vFontNo | 16);
                    else
                        vFlags |= 32;
                    break;

                case 164:
                    ++vPos;
                    if(TileMap2.stringBytes[TileMap2.stringOffsets[aTableIdx] + vPos] == 124)
                        break;

                    vCurFontHeight = vFnt.measureLine() + TileMap2.stringBytes[TileMap2.stringOffsets[aTableIdx] + vPos] - 52;
                    vFlags |= 32;
                    break;

                case 172:
                    ++vPos;
                    if(TileMap2.stringBytes[TileMap2.stringOffsets[aTableIdx] + vPos] != 124)
                    {
                        byte vAccent = (byte)((byte)TileMap2.stringBytes[TileMap2.stringOffsets[aTableIdx] + vPos] - 52);
                        TileMap2.currentColorCode = vAccent;
                        vFlags |= 32;
                    }
                    break;

                // Each '|' inside the entry starts a new line; the closing '|' lies outside vLen
                // and adds none.
                case 124:
                    ++vSegmentCount;
                    if(vMaxHeight < vCurHeight)
                        vMaxHeight = vCurHeight;
                    vCurHeight = 0;
                    break;

                default:
                    vCurHeight += vFnt.measureChar(vChar);
                    break;
            }
        }

        if(vMaxHeight < vCurHeight)
            vMaxHeight = (short)vCurHeight;

        int vSub = vMaxHeight - vFnt.getSpacing(-1);

        stringWidths[aTableIdx] = (short)vSub;
        // Height uses only the line height in force at the end, times the line count.
        TileMap2.stringHeights[aTableIdx] = (short)(vCurFontHeight * vSegmentCount);

        if(vSegmentCount == 1)
            vFlags |= 128;

        stringFlags[aTableIdx] = (byte)vFlags;
    }

    /**
     * Word-wraps entry aDstIdx to aMaxWidth pixels and stores the result from entry aSrcIdx on,
     * returning the line count. Bit 1 of aFlag joins all lines into entry aSrcIdx separated by
     * '|'; otherwise each line fills the next entry. Bit 2 makes each '|' force a break; without
     * it '|' counts as a space. Breaks fall at spaces, '|' and '~', a soft hyphen that is removed
     * and shows '-' when a break lands on it.
     */
    public static int wrapText(int aFlag, int aSrcIdx, int aDstIdx, int aMaxWidth)
    {
        int vLineCount = 0;
        // The appended '|' gives the final line a terminator to end at.
        String vText = readString(aDstIdx) + '|';
        String vJoined = "";
        String vLine = "";

        int vCurWidth = 0;
        int vIndex = 0;
        int vBreakPos = -1;
        int vHyphenPos = -1;

        int vLen = vText.length();
        int vLineStart = 0;

        Font vCurFont = fonts[currentFont];
        TileMap2.currentColorCode = 0;

        while(vIndex < vLen)
        {
            char vChar = vText.charAt(vIndex);
            switch(vChar & 255)
            {
                case 124:
                    if((aFlag & 2) != 0)
                    {
                        vBreakPos = -1;
                        // Width 9999 overflows at once with no break point, so the line is cut
                        // just before this '|'.
                        vCurWidth = 9999;
                    }
                    else
                    {
                        vBreakPos = vIndex;
                        vCurWidth += vCurFont.measureChar(' ');
                    }
                    break;

                case 172:
                    // Code arguments are skipped without measuring; 172's argument sets
                    // currentColorCode and 170's switches the measuring font.
                    ++vIndex;
                    TileMap2.currentColorCode = (byte)(vText.charAt(vIndex) - 52);
                    break;

                case 170:
                    ++vIndex;
                    int vNf = vText.charAt(vIndex) - 48;
                    if(vNf >= 0 && vNf < TileMap2.fonts.length)
                        vCurFont = TileMap2.fonts[vNf];
                    break;

                case 164:
                    ++vIndex;
                    break;

                case 126:
                    // '~' is a zero-width break point; when it is the current break, the width
                    // tested includes a '-'.
                    vBreakPos = vHyphenPos = vIndex;
                    break;

                // A space records a break point, then falls through to add its own width.
                case 32:
                    vBreakPos = vIndex;

                default:
                    vCurWidth += vCurFont.measureChar(vChar);
                    break;
            }

            ++vIndex;

            int vWidth = vCurWidth;

            if(vHyphenPos != -1 && vHyphenPos == vBreakPos)
                vWidth += vCurFont.measureChar('-');

            // Example, 6-pixel glyphs, width 30, text 'AB CD EF': the second space pushes the
            // width to 36, so the line ends at the last break, index 5, giving 'AB CD'; 'EF' ends
            // at the appended '|', so 2 is returned.
            if(vWidth > aMaxWidth || vIndex >= vLen)
            {
                int vLineEnd;
                if(vWidth > aMaxWidth && vBreakPos != -1)
                    vLineEnd = vBreakPos;
                else
                {
                    // With no usable break the cut is at the current index, splitting a word wider
                    // than the line; a '|' just before it is left out.
                    vLineEnd = vIndex;
                    if(vText.charAt(vIndex - 1) == '|')
                        --vLineEnd;
                    vBreakPos = vLineEnd;
                }

                vLine = "" + vText.substring(vLineStart, vLineEnd);

                // Flag values below 2 turn any '|' kept in the line into spaces.
                if(aFlag < 2)
                    vLine = vLine.replace('|', ' ');

                StringBuffer vBuffer = new StringBuffer(vLine);
                int vI = 0;

                while(vI < vBuffer.length())
                {
                    if(vBuffer.charAt(vI) == '~')
                        vBuffer.deleteCharAt(vI--);
                    ++vI;
                }

                // A line cut at a '~' shows a '-'.
                if(vBreakPos == vHyphenPos)
                    vBuffer.append('-');

                vBuffer.append('|');
                vLine = vBuffer.toString();

                if((aFlag & 1) != 0)
                {
                    vJoined += vLine;
                }
                else
                {
                    storeString(aSrcIdx, vLine);
                    ++aSrcIdx;
                }

                char vChar1;
                // Skip the space, '|' or soft hyphen at the break so the next line does not start
                // with it.
                if((vChar1 = vText.charAt(vLineEnd)) == ' ' || vChar1 == '|' || vChar1 == '~')
                    ++vLineEnd;

                vLineStart = vLineEnd;
                vIndex = vLineEnd;
                vBreakPos = vHyphenPos = -1;
                vCurWidth = 0;
                ++vLineCount;
            }
        }

        if((aFlag & 1) != 0)
        {
            // The joined text's last '|' is dropped because storeString appends one.
            if(vJoined.endsWith("|"))
                vJoined = vJoined.substring(0, vJoined.length() - 1);
            storeString(aSrcIdx, vJoined);
        }

        return vLineCount;
    }

    /**
     * Allocates the three banks, writes a command 7 rectangle of the full screen at (0, 0) into
     * bank 1, then points writing and reading at bank 0 and resets the tint cache.
     */
    public static void initCommandBuffer()
    {
        bitBuffer = new int[bitBufferSize * 3];
        beginBitWrite(1);
        writeSpriteCommand(false, 7, 0, 0, CGame.instance.getScreenWidth(), CGame.instance.getScreenHeight());
        bitWriteWord = 0;
        bitWriteOffset = 0;
        bitReadWord = 0;
        bitReadOffset = 0;
        resetPaletteState();
    }

    /**
     * Starts writing at the first word of bank aOffset with an empty accumulator.
     */
    public static void beginBitWrite(int aOffset)
    {
        bitWriteWord = bitBufferSize * aOffset;
        bitWriteOffset = 0;
        bitWriteAccum = 0;
    }

    /**
     * Starts reading at bank aOffset, loading its first word.
     */
    public static void beginBitRead(int aOffset)
    {
        bitReadWord = bitBufferSize * aOffset;
        bitReadOffset = 0;
        bitReadAccum = bitBuffer[bitReadWord];
    }

    /**
     * Appends the low aBitCount bits of aValue, least significant first. Example: at offset 28,
     * writing 12 bits of 0xABC puts 0xC in the top nibble, stores the word, and carries 0xAB into
     * the next at offset 8. A word reaches bitBuffer only once its 32 bits fill.
     */
    public static void writeBits(int aValue, int aBitCount)
    {
        int vMasked = aValue & ((1 << aBitCount) - 1);
        bitWriteAccum |= vMasked << bitWriteOffset;
        bitWriteOffset += aBitCount;

        if(bitWriteOffset > 31)
        {
            // Past the end of bitBuffer a full word is not stored.
            if(bitWriteWord >= bitBuffer.length)
                return;

            bitBuffer[bitWriteWord] = bitWriteAccum;
            ++bitWriteWord;
            bitWriteOffset -= 32;
            bitWriteAccum = vMasked >>> (aBitCount - bitWriteOffset);
        }
    }

    /**
     * Reads bits in the order writeBits wrote them, joining the tail of one word with the head of
     * the next: at offset 28 a 12-bit read takes 4 bits here and 8 from the next word.
     */
    private static int readBits(int aBitCount)
    {
        int vValue = bitReadAccum >>> bitReadOffset;
        int vResult = vValue & ((1 << aBitCount) - 1);
        bitReadOffset += aBitCount;

        if(bitReadOffset > 31)
        {
            ++bitReadWord;
            bitReadOffset -= 32;
            bitReadAccum = bitBuffer[bitReadWord];
            vResult |= (bitReadAccum & ((1 << bitReadOffset) - 1)) << (aBitCount - bitReadOffset);
        }

        return vResult;
    }

    /**
     * The command code is always 1, and aCmd fills the 20-bit field that command 1 hands to
     * paintCell as the cell. Coordinates keep 12 bits and read back signed, -2048 to 2047.
     */
    public static void writeSimpleCommand(boolean aRelative, int aCmd, int aX, int aY)
    {
        writeBits(1, 5);
        writeBits(aRelative ? 1 : 0, 1);
        writeBits(aX, 12);
        writeBits(aY, 12);
        writeBits(aCmd, 20);
    }

    /**
     * runCommands reads this layout for codes 3, 4 and 5. The 5-bit font field comes from
     * currentFont, and aFontIndex fills the 31-bit value field. For command 5, aStrIndex packs the
     * pad mode above its low 4 bits and the minimum digit count in them.
     */
    public static void writeStringCommand(boolean aRel, int aCmd, int aX, int aY, int aAlignA, int aAlignB, int aStrIndex, int aFontIndex)
    {
        writeBits(aCmd, 5);
        writeBits(aRel ? 1 : 0, 1);
        writeBits(aX, 12);
        writeBits(aY, 12);
        writeBits(aAlignA, 2);
        writeBits(aAlignB, 2);
        writeBits(currentFont, 5);
        writeBits(aStrIndex, 16);
        writeBits(aFontIndex, 31);
    }

    /**
     * Writes a 12-bit position and 11-bit width and height; shape codes also carry paletteR,
     * paletteG and paletteB. runCommands reads the size as unsigned except for command 15, where
     * it is a signed line delta from -1024 to 1023.
     */
    public static void writeSpriteCommand(boolean aRel, int aCmd, int aX, int aY, int aW, int aH)
    {
        writeBits(aCmd, 5);
        writeBits(aRel ? 1 : 0, 1);
        writeBits(aX, 12);
        writeBits(aY, 12);
        writeBits(aW, 11);
        writeBits(aH, 11);

        // shape commands carry their colour
        if(aCmd == 6 || aCmd == 7 || aCmd == 15 || aCmd == 25 || aCmd == 26)
        {
            writeBits(paletteR, 8);
            writeBits(paletteG, 8);
            writeBits(paletteB, 8);
        }
    }

    /**
     * Queues command 18 with two 16-bit tint values unless all three channel caches already hold
     * (aX, aY); afterwards all three do.
     */
    public static void writePaletteShort(int aX, int aY)
    {
        if((aX != lastPosX0) || (aY != lastPosY0) || (aX != lastPosX1) || (aY != lastPosY1) || (aX != lastPosX2) || (aY != lastPosY2))
        {
            writeBits(18, 5);
            writeBits(aX, 16);
            writeBits(aY, 16);
            lastPosX2 = lastPosX1 = lastPosX0 = (short)aX;
            lastPosY2 = lastPosY1 = lastPosY0 = (short)aY;
        }
    }

    /**
     * Queues command 19 for channel aIndex unless that channel's cache already holds (aX, aY);
     * indices other than 0 to 2 are always written and never cached.
     */
    public static void writePaletteIndexed(int aX, int aY, int aIndex)
    {
        switch(aIndex)
        {
            case 0:
                if((aX == lastPosX0) && (aY == lastPosY0))
                    return;
                lastPosX0 = (short)aX;
                lastPosY0 = (short)aY;
                break;

            case 1:
                if((aX == lastPosX1) && (aY == lastPosY1))
                    return;
                lastPosX1 = (short)aX;
                lastPosY1 = (short)aY;
                break;

            case 2:
                if((aX == lastPosX2) && (aY == lastPosY2))
                    return;
                lastPosX2 = (short)aX;
                lastPosY2 = (short)aY;
                break;
        }

        writeBits(19, 5);
        writeBits(aX, 16);
        writeBits(aY, 16);
        writeBits(aIndex, 16);
    }

    /**
     * Replays the bank chosen by beginBitRead onto aSurface until a zero command code. Codes 1 to
     * 17, 25 and 26 share a header of one flag bit and signed 12-bit x and y; 18 and 19 carry
     * 16-bit tint values instead. The tint is first set to (100, 0), the value resetPaletteState
     * caches.
     */
    public static void runCommands(Bitmap aSurface, TileMap aLayerMap)
    {
        Loader.setTint(100, 0);
        int vCmd = 0;

        while((vCmd = readBits(5)) != 0)
        {
            if(vCmd <= 17 || vCmd == 25 || vCmd == 26)
            {
                readBits(1);
                // Example: raw 0xFFF becomes -1 and 0x800 becomes -2048.
                int vRawX = readBits(12);
                int vRawY = readBits(12);
                // sign-extend the 12-bit coordinates
                int vPosX = vRawX << 20 >> 20;
                int vPosY = vRawY << 20 >> 20;

                switch(vCmd)
                {
                    case 1:
                        // Commands 1 and 2 differ only in paintCell's last argument.
                        aLayerMap.paintCell(aSurface, readBits(20), vPosX, vPosY, false);
                        continue;

                    case 2:
                        aLayerMap.paintCell(aSurface, readBits(20), vPosX, vPosY, true);
                        continue;

                    case 3:
                    case 4:
                    case 5:
                    {
                        int vHAlign = readBits(2);
                        int vVAlign = readBits(2);
                        int vFontNo = readBits(5);
                        int vStrIdx = readBits(16);
                        // The 31-bit value is sign-extended here and the string index as 16 bits
                        // below.
                        int vValue = readBits(31) << 1 >> 1;

                        if((vStrIdx & 32768) != 0)
                            vStrIdx |= -65536;

                        switch(vCmd)
                        {
                            case 3:
                                drawStringEntry(aSurface, vFontNo, vPosX, vPosY, vHAlign, vVAlign, vStrIdx, -999999);
                                continue;

                            case 4:
                                drawStringEntry(aSurface, vFontNo, vPosX, vPosY, vHAlign, vVAlign, vStrIdx, vValue);
                                continue;

                            case 5:
                            {
                                // number padded to a minimum digit count
                                int vPadMode = vStrIdx >> 4;
                                int vMinDigits = vStrIdx & 15;

                                Font vFont = fonts[vFontNo];
                                currentColorCode = 0;
                                int vDigitWidth = vFont.measureChar(48);
                                int vX = vPosX;

                                String vStr = Integer.toString(vValue);
                                int vNDigits = vStr.length();
                                // Example: pad field 0x13 (mode 1, three digits) with value 7
                                // draws '007'; other modes pad with spaces, and longer numbers are
                                // drawn in full.
                                int vSkip = vMinDigits - vNDigits;

                                if(vSkip < 0)
                                    vSkip = 0;

                                byte[] vBuf = new byte[vNDigits + vSkip];

                                for(int i = 0; i < vSkip; ++i)
                                    vBuf[i] = (byte)(vPadMode == 1 ? 48 : 32);

                                for(int i = 0; i < vNDigits; ++i)
                                    vBuf[vSkip + i] = (byte)vStr.charAt(i);

                                int vWidth;
                                // Width assumes every char is as wide as '0', less one pixel.
                                if(vNDigits < vMinDigits)
                                    vWidth = vMinDigits * vDigitWidth - 1;
                                else
                                    vWidth = vNDigits * vDigitWidth - 1;

                                if(vHAlign == 1)
                                    vX -= vWidth >> 1;
                                else if(vHAlign == 2)
                                    vX -= vWidth;

                                int vHeight = vFont.measureLine();
                                // Vertical placement matches drawStringEntry's single-line case
                                // but uses one line height.
                                int vY = vPosY + (vHeight >> 1);

                                if(vVAlign == 1)
                                    vY -= vHeight >> 1;
                                else if(vVAlign == 2)
                                    vY -= vHeight;

                                vFont.drawString(aSurface, vBuf, 0, vNDigits + vSkip, vX, vY, true);
                                continue;
                            }

                            default:
                                continue;
                        }
                    }

                    case 6:
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                    case 16:
                    case 25:
                    case 26:
                    {
                        // Sizes are unsigned 11-bit values, 0 to 2047; codes that draw nothing
                        // still read them so the next command starts on its own bits.
                        int vW = readBits(11);
                        int vH = readBits(11);

                        switch(vCmd)
                        {
                            case 6:
                            case 7:
                            case 25:
                            case 26:
                                // Java evaluates arguments left to right, so the three reads give
                                // red, green and blue in written order.
                                aSurface.setColor(readBits(8), readBits(8), readBits(8));

                                if(vCmd == 7)
                                {
                                    // Each shape draws only when TileMap.clipToViewport returns
                                    // true for the view rectangle.
                                    if(TileMap.clipToViewport(aSurface, 0, 0, viewWidth, viewHeight))
                                        aSurface.drawRect(vPosX, vPosY, vW, vH);
                                }
                                else if(vCmd == 6)
                                {
                                    if(TileMap.clipToViewport(aSurface, 0, 0, viewWidth, viewHeight))
                                        aSurface.fillRect(vPosX, vPosY, vW, vH);
                                }
                                else if(vCmd == 25)
                                {
                                    // ellipse outline, midpoint stepping
                                    if(TileMap.clipToViewport(aSurface, 0, 0, viewWidth, viewHeight))
                                    {
                                        // Radii are half the size around centre (vPosX, vPosY): 20
                                        // by 10 gives radii 10 and 5.
                                        int vRadiusX = vW / 2;
                                        int vRadiusY = vH / 2;
                                        if(vRadiusX < 0)
                                            vRadiusX = -vRadiusX;
                                        if(vRadiusY < 0)
                                            vRadiusY = -vRadiusY;

                                        aSurface.drawLine(vPosX - vRadiusX, vPosY, vPosX - vRadiusX + 1, vPosY);
                                        aSurface.drawLine(vPosX + vRadiusX, vPosY, vPosX + vRadiusX + 1, vPosY);

                                        int vLeft = vPosX - vRadiusX;
                                        int vLowerY = vPosY;
                                        int vRight = vPosX + vRadiusX;
                                        int vUpperY = vPosY;
                                        int vRx2 = vRadiusX * vRadiusX;
                                        int vRy2 = vRadiusY * vRadiusY;
                                        int vTwoRx2 = vRx2 << 1;
                                        int vTwoRy2 = vRy2 << 1;
                                        int vErr = vRadiusX * vRy2;
                                        int vStepX = vErr << 1;
                                        int vStepY = 0;
                                        int vRemaining = vRadiusX;

                                        // Each step moves a row outward while the error is
                                        // positive and a column inward when it is not, plotting
                                        // the four mirrored points until the x radius is used up.
                                        while(vRemaining > 0)
                                        {
                                            if(vErr > 0)
                                            {
                                                ++vLowerY;
                                                --vUpperY;
                                                vStepY += vTwoRx2;
                                                vErr -= vStepY;
                                            }
                                            if(vErr <= 0)
                                            {
                                                --vRemaining;
                                                ++vLeft;
                                                --vRight;
                                                vStepX -= vTwoRy2;
                                                vErr += vStepX;
                                            }

                                            aSurface.drawLine(vLeft, vLowerY, vLeft + 1, vLowerY);
                                            aSurface.drawLine(vLeft, vUpperY, vLeft + 1, vUpperY);
                                            aSurface.drawLine(vRight, vLowerY, vRight + 1, vLowerY);
                                            aSurface.drawLine(vRight, vUpperY, vRight + 1, vUpperY);
                                        }
                                    }
                                }
                                else if(vCmd == 26 && TileMap.clipToViewport(aSurface, 0, 0, viewWidth, viewHeight))
                                {
                                    // filled ellipse, one span per new row
                                    int vRadiusX = vW / 2;
                                    int vRadiusY = vH / 2;
                                    if(vRadiusX < 0)
                                        vRadiusX = -vRadiusX;
                                    if(vRadiusY < 0)
                                        vRadiusY = -vRadiusY;

                                    aSurface.drawLine(vPosX - vRadiusX, vPosY, vPosX + vRadiusX, vPosY);

                                    int vLeft = vPosX - vRadiusX;
                                    int vLowerY = vPosY;
                                    int vRight = vPosX + vRadiusX;
                                    int vUpperY = vPosY;
                                    int vRx2 = vRadiusX * vRadiusX;
                                    int vRy2 = vRadiusY * vRadiusY;
                                    int vTwoRx2 = vRx2 << 1;
                                    int vTwoRy2 = vRy2 << 1;
                                    int vErr = vRadiusX * vRy2;
                                    int vStepX = vErr << 1;
                                    int vStepY = 0;
                                    int vRemaining = vRadiusX;
                                    int vLastY = vLowerY;

                                    while(vRemaining > 0)
                                    {
                                        if(vErr > 0)
                                        {
                                            ++vLowerY;
                                            --vUpperY;
                                            vStepY += vTwoRx2;
                                            vErr -= vStepY;
                                        }
                                        if(vErr <= 0)
                                        {
                                            --vRemaining;
                                            ++vLeft;
                                            --vRight;
                                            vStepX -= vTwoRy2;
                                            vErr += vStepX;
                                        }
                                        // A span is drawn only when the row changed, so each row
                                        // is filled once.
                                        if(vLastY != vLowerY)
                                        {
                                            aSurface.drawLine(vLeft, vLowerY, vRight, vLowerY);
                                            aSurface.drawLine(vLeft, vUpperY, vRight, vUpperY);
                                            vLastY = vLowerY;
                                        }
                                    }
                                }
                                continue;

                            case 13:
                                // Command 13 sets the sprite clip rectangle; a zero width or
                                // height clears it to all zeros.
                                if(vW != 0 && vH != 0)
                                {
                                    Sprite.clipLeft = vPosX;
                                    Sprite.clipRight = vPosX + vW;
                                    Sprite.clipTop = vPosY;
                                    Sprite.clipBottom = vPosY + vH;
                                    continue;
                                }

                                Sprite.clipBottom = 0;
                                Sprite.clipTop = 0;
                                Sprite.clipRight = 0;
                                Sprite.clipLeft = 0;
                                continue;

                            default:
                                continue;
                        }
                    }

                    case 15:
                    {
                        int vDX = readBits(11);
                        int vDY = readBits(11);
                        // The 11-bit deltas are sign-extended to -1024 to 1023.
                        vDX <<= 21;
                        vDX >>= 21;
                        vDY <<= 21;
                        vDY >>= 21;

                        int vRGB = readBits(8) << 16;
                        vRGB |= readBits(8) << 8;
                        vRGB |= readBits(8);

                        if(TileMap.clipToViewport(aSurface, 0, 0, viewWidth, viewHeight))
                        {
                            aSurface.setColor((vRGB >> 16) & 255, (vRGB >> 8) & 255, vRGB & 255);
                            aSurface.drawLine(vPosX, vPosY, vPosX + vDX, vPosY + vDY);
                        }
                        continue;
                    }

                    default:
                        break;
                }
            }

            // Codes 18 and 19 bypass the first switch; their values are signed 16-bit.
            switch(vCmd)
            {
                case 18:
                case 19:
                    int vPosX = readBits(16);
                    vPosX <<= 16;
                    vPosX >>= 16;
                    int vPosY = readBits(16);
                    vPosY <<= 16;
                    vPosY >>= 16;

                    switch(vCmd)
                    {
                        case 18:
                            // Command 18 calls Loader.setTint; 19 also reads a signed 16-bit
                            // channel index for Loader.setChannelTint.
                            Loader.setTint((short)vPosX, (short)vPosY);
                            break;

                        case 19:
                            int vIndex = readBits(16);
                            vIndex <<= 16;
                            vIndex >>= 16;
                            Loader.setChannelTint(vIndex, (short)vPosX, (short)vPosY);
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * Caches tint (100, 0) for all three channels, matching the reset runCommands applies first,
     * so writing that tint again emits nothing.
     */
    public static void resetPaletteState()
    {
        lastPosX2 = 100;
        lastPosX1 = 100;
        lastPosX0 = 100;
        lastPosY2 = 0;
        lastPosY1 = 0;
        lastPosY0 = 0;
    }
}

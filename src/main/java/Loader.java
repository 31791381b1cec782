/*
 * Loads indexed-colour images from either a run-length sprite format or an 8-bit bitmap, and draws
 * them into a Bitmap's int pixel array. load fills the palette and pixel bytes; drawTile reads
 * those bytes as a plain row-major grid cut into tiles of TileMap2's tile size, while drawFrame
 * clips one frame against the target's clip rectangle and walks its run-length rows. The tint set
 * by setTint or setChannelTint is static and shared by every instance; while it is active,
 * drawFrame mixes each drawn pixel with the pixel already in the target through blend.
 */
import java.io.InputStream;

public final class Loader {
    private int width;
    private int height;
    private int colorCount;
    private int frameCount;
    private int[] palette;
    private byte[] pixels;
    private short[] shortColorTable;
    private int[] colorTable;
    private short[] frameOffsets;
    private byte[] frameWidths;
    private short[] frameBases;
    /**
     * Tint factors are fixed-point with 128 meaning 100 percent; each channel mixes the sprite
     * colour times its source factor with the background times its target factor.
     */
    private static int redSource = 128;
    private static int redTarget = 0;
    private static int greenSource = 128;
    private static int greenTarget = 0;
    private static int blueSource = 128;
    private static int blueTarget = 0;
    /**
     * True when any channel differs from the identity pair of source 128 and target 0; drawFrame
     * then sends every pixel through blend.
     */
    public static boolean tinted = false;

    private Loader() {
    }

    public static void setTint(int sourcePercent, int targetPercent) {
        // Percent becomes 1/128 units: 100 gives 128 and 50 gives 64, so setTint(50, 50) averages
        // sprite and background equally.
        int source = (sourcePercent << 7) / 100;
        blueSource = source;
        greenSource = source;
        redSource = source;
        int target = (targetPercent << 7) / 100;
        blueTarget = target;
        greenTarget = target;
        redTarget = target;
        tinted = sourcePercent != 100 || targetPercent != 0;
    }

    /**
     * Channel 0 is red, 1 green and 2 blue; any other channel changes no factor but still
     * recomputes tinted from all six.
     */
    public static void setChannelTint(int channel, int sourcePercent, int targetPercent) {
        int source = (sourcePercent << 7) / 100;
        int target = (targetPercent << 7) / 100;
        switch (channel) {
        case 0:
            redSource = source;
            redTarget = target;
            break;
        case 1:
            greenSource = source;
            greenTarget = target;
            break;
        case 2:
            blueSource = source;
            blueTarget = target;
        default:
            break;
        }
        tinted = redSource != 128 || redTarget != 0 || greenSource != 128 || greenTarget != 0 || blueSource != 128 || blueTarget != 0;
    }

    static Loader load(String name) {
        Loader loader = new Loader();

        try {
            InputStream stream = TileMap2.openResource(name);
            // The first two bytes pick the format: 82, 83 for the run-length sprite data and 66,
            // 77 for a bitmap; any other pair returns a loader with no palette or pixels.
            int first = stream.read();
            int second = stream.read();
            if (first == 82 && second == 83) {
                // "RS": palette, frame table, row offset table and run-length pixel data
                loader.colorCount = TileMap2.readShort(stream);
                loader.palette = new int[loader.colorCount];

                for (int i = 0; i < loader.colorCount; ++i) {
                    int red = stream.read() & 255;
                    int green = stream.read() & 255;
                    int blue = stream.read() & 255;
                    // Entries are packed as 0xRRGGBB; drawFrame adds a frame's base to each stored
                    // index before looking it up here.
                    loader.palette[i] = (red << 16) + (green << 8) + blue;
                }

                // A value of 1 selects 3-byte row offsets kept in colorTable; any other value
                // selects 2-byte offsets kept in shortColorTable.
                int tableFormat = stream.read();
                loader.frameCount = TileMap2.readShort(stream);
                // One entry beyond frameCount is read so that frame f's rows run from
                // frameOffsets[f] up to frameOffsets[f + 1]; the last offset is the total number
                // of rows.
                loader.frameOffsets = new short[loader.frameCount + 1];
                loader.frameBases = new short[loader.frameCount + 1];
                loader.frameWidths = new byte[loader.frameCount + 1];

                for (int i = 0; i <= loader.frameCount; ++i) {
                    loader.frameOffsets[i] = (short) TileMap2.readShort(stream);
                    loader.frameBases[i] = (short) TileMap2.readShort(stream);
                    loader.frameWidths[i] = (byte) stream.read();
                }

                // Each row-table entry is the position in pixels where that row's runs begin,
                // which lets drawFrame jump to any row even after clipping stopped the previous
                // row mid-run.
                int tableSize = loader.frameOffsets[loader.frameCount] & '\uffff';
                if (tableFormat == 1) {
                    loader.colorTable = new int[tableSize];

                    for (int i = 0; i < tableSize; ++i) {
                        // The three bytes are read low byte first.
                        loader.colorTable[i] = stream.read() & 255;
                        loader.colorTable[i] += (stream.read() & 255) << 8;
                        loader.colorTable[i] += (stream.read() & 255) << 16;
                    }
                } else {
                    loader.shortColorTable = new short[tableSize];

                    for (int i = 0; i < tableSize; ++i) {
                        loader.shortColorTable[i] = (short) (stream.read() & 255);
                        loader.shortColorTable[i] += (short) ((stream.read() & 255) << 8);
                    }
                }

                // The run data length is stored in three bytes, low byte first; with width fixed
                // at 1, height holds the byte count and pixels becomes one flat stream.
                loader.height = stream.read() & 255;
                loader.height += (stream.read() & 255) << 8;
                loader.height += (stream.read() & 255) << 16;
                loader.width = 1;
                loader.pixels = new byte[loader.width * loader.height];

                for (int i = 0; i < loader.width * loader.height; ++i) {
                    loader.pixels[i] = (byte) stream.read();
                }
            } else if (first == 66 && second == 77) {
                // "BM": 8-bit Windows bitmap, rows stored bottom-up and padded to 4 bytes
                stream.read();
                // Header fields the loader does not keep are read and discarded; only width,
                // height and the colour count are stored.
                stream.read();

                for (int i = 0; i < 14; ++i) {
                    stream.read();
                }

                loader.width = TileMap2.readShort(stream);
                stream.read();
                stream.read();
                loader.height = TileMap2.readShort(stream);

                for (int i = 0; i < 4; ++i) {
                    stream.read();
                }

                TileMap2.readShort(stream);

                for (int i = 0; i < 16; ++i) {
                    stream.read();
                }

                loader.colorCount = TileMap2.readShort(stream);
                // A colour count of 0 means a full 256-entry palette.
                if (loader.colorCount == 0) {
                    loader.colorCount = 256;
                }

                for (int i = 0; i < 6; ++i) {
                    stream.read();
                }

                loader.palette = new int[loader.colorCount];

                for (int i = 0; i < loader.colorCount; ++i) {
                    // Bitmap palette entries are stored blue, green, red and a pad byte, and are
                    // repacked here as 0xRRGGBB.
                    int blue = stream.read() & 255;
                    int green = stream.read() & 255;
                    int red = stream.read() & 255;
                    stream.read();
                    loader.palette[i] = (red << 16) + (green << 8) + blue;
                }

                loader.pixels = new byte[loader.width * loader.height];

                for (int row = 0; row < loader.height; ++row) {
                    // Rows are stored bottom-up, so the first row read fills the last image line.
                    int pos = (loader.height - row - 1) * loader.width;
                    int column;
                    for (column = 0; column < loader.width; ++column) {
                        loader.pixels[pos++] = (byte) stream.read();
                    }

                    // Each stored row is padded to a multiple of 4 bytes: width 10 reads 10 pixels
                    // and then skips 2.
                    for (; column < (loader.width + 3 & ~3); ++column) {
                        stream.read();
                    }
                }
            }

            stream.close();
            return loader;
        } catch (Exception ex) {
            // Any exception while reading makes load return null.
            return null;
        }
    }

    final void copyPalette(int slot, Loader other) {
        // Copies as many entries as the shorter palette holds, e.g. 16 when this palette has 16
        // entries and the other has 256.
        int count = palette.length;
        if (other.palette.length < count) {
            count = other.palette.length;
        }

        for (int i = 0; i < count; ++i) {
            palette[i] = other.palette[i];
        }
    }

    final int tileCount() {
        // Counts whole tiles in the image, e.g. 64 by 32 pixels with 16 by 16 tiles gives 8.
        return width * height / (TileMap2.tileWidth * TileMap2.tileHeight);
    }

    final void drawTile(Bitmap target, int x, int y, int tile, int flags) {
        int tileWidth = TileMap2.tileWidth;
        int tileHeight = TileMap2.tileHeight;
        // Tiles are numbered row by row across the sheet: width 64 with 16-pixel tiles gives 4 per
        // row, so tile 5 is row 1, column 1, starting at source 16 + 16 * 64 = 1040.
        int tilesPerRow = width / tileWidth;
        int tileRow = tile / tilesPerRow;
        int tileColumn = tile % tilesPerRow;
        int source = tileColumn * tileWidth + tileRow * tileHeight * width;
        int[] dest = target.pixels;
        int start = x + target.stride * y;
        int stepX = 1;
        int stride = target.stride;
        // A tile whose row lies below the image draws nothing; no clipping against the target is
        // done, so the caller must keep the whole tile inside target.pixels.
        if (tileRow < 0 || tileRow * tileHeight >= height) {
            return;
        }
        // bit 0 mirrors horizontally, bit 1 vertically
        if ((flags & 1) != 0) {
            // Starts at the tile's right edge and walks left.
            stepX = -1;
            start += tileWidth - 1;
        }

        if ((flags & 2) != 0) {
            // Starts at the bottom row and walks up by negating the stride.
            start += (tileHeight - 1) * stride;
            stride = -stride;
        }

        for (int row = 0; row < tileHeight; ++row) {
            int pos = start + row * stride;
            int src = source + row * width;

            for (int column = 0; column < tileWidth; ++column) {
                int color;
                // magenta is the transparent color
                if ((color = palette[pixels[src] & 255]) != 0xff00ff) {
                    dest[pos] = color;
                }

                ++src;
                pos += stepX;
            }
        }

    }

    final void drawFrame(Bitmap target, int x, int y, int frame, int flags, boolean skipDraw) {
        // skipX and skipY count the frame columns and rows cut off by the clip rectangle before
        // the first drawn pixel.
        int skipX = 0;
        int skipY = 0;
        // A frame index outside 0 to frameCount - 1 draws nothing.
        if (frame >= 0 && frame < frameCount) {
            // Added to every palette index of this frame, so frames can use different ranges of
            // one palette.
            short base = frameBases[frame];
            int stepX;
            int visibleWidth;
            if ((flags & 1) == 0) {
                if (x < target.clipLeft) {
                    skipX = target.clipLeft - x;
                    x = target.clipLeft;
                }

                stepX = 1;
                visibleWidth = target.clipRight - x;
            } else {
                // A horizontally mirrored frame treats x as its exclusive right edge and draws
                // leftward from x - 1; e.g. x 100 with clipRight 90 gives skipX 10 and starts at
                // column 89.
                --x;
                if (x >= target.clipRight) {
                    skipX = x - target.clipRight + 1;
                    x = target.clipRight - 1;
                }

                stepX = -1;
                visibleWidth = x - target.clipLeft + 1;
            }

            // Width is capped to the frame's own width minus skipped columns: a frame 20 wide at x
            // -5 with clipLeft 0 skips 5 and draws at most 15 columns.
            if (visibleWidth + skipX > (frameWidths[frame] & 255)) {
                visibleWidth = (frameWidths[frame] & 255) - skipX;
            }

            if (visibleWidth <= 0) {
                return;
            }

            int stepY;
            int visibleHeight;
            if ((flags & 2) == 0) {
                if (y < target.clipTop) {
                    skipY = target.clipTop - y;
                    y = target.clipTop;
                }

                stepY = 1;
                visibleHeight = target.clipBottom - y;
            } else {
                // As horizontally, a vertically mirrored frame treats y as its exclusive bottom
                // edge and draws upward from y - 1.
                --y;
                if (y >= target.clipBottom) {
                    skipY = y - target.clipBottom + 1;
                    y = target.clipBottom - 1;
                }

                stepY = -1;
                visibleHeight = y - target.clipTop + 1;
            }

            if (visibleHeight <= 0) {
                return;
            }

            // Clipped rows are skipped simply by starting further into the row table, since every
            // row has its own offset into pixels.
            int rowIndex = (frameOffsets[frame] & '\uffff') + skipY;
            int rowCount;
            // The frame's remaining rows, capped to the rows that fit inside the clip rectangle.
            if ((rowCount = (frameOffsets[frame + 1] & '\uffff') - rowIndex) > visibleHeight) {
                rowCount = visibleHeight;
            }

            // With skipDraw set, clipping is still computed but nothing is written to the target.
            if (!skipDraw) {
                int[] dest = target.pixels;
                int row = 0;

                while (row < rowCount) {
                    // Where this row's runs begin in pixels, taken from whichever row table load
                    // built.
                    int src = shortColorTable != null ? shortColorTable[rowIndex] & '\uffff' : colorTable[rowIndex];
                    int remaining = visibleWidth;
                    int toSkip = skipX;
                    int pos = x + y * target.stride;
                    // each run starts with a byte: top two bits are the run type, low six bits the length
                    if (!tinted) {
                        // Mode 0 is a transparent gap with no data bytes, 64 a literal run of
                        // indices, 128 a literal run where index 0 stays transparent, and 192 one
                        // index repeated length times; this loop first consumes the runs lying
                        // wholly in the clipped-off columns.
                        while (toSkip > 0) {
                            byte code = pixels[src++];
                            int mode = code & 192;
                            int length = code & 63;
                            // A run straddling the clip edge: literal modes skip toSkip data bytes
                            // and draw the rest, e.g. toSkip 5 on a mode 64 run of 8 advances src
                            // by 5 and draws 3.
                            if (length > toSkip) {
                                int count = length - toSkip;
                                if (mode == 64 || mode == 128) {
                                    src += toSkip;
                                }

                                if (count > remaining) {
                                    count = remaining;
                                }

                                remaining -= count;
                                if (stepX > 0) {
                                    switch (mode) {
                                    case 0:
                                        pos += count;
                                        break;
                                    case 64:
                                        while (count-- > 0) {
                                            dest[pos] = palette[base + (pixels[src++] & 255)];
                                            ++pos;
                                        }
                                        break;
                                    case 128:
                                        while (count-- > 0) {
                                            int index;
                                            if ((index = pixels[src++] & 255) != 0) {
                                                dest[pos] = palette[base + index];
                                            }

                                            ++pos;
                                        }
                                        break;
                                    case 192: {
                                        int color = palette[base + (pixels[src++] & 255)];

                                        while (count-- > 0) {
                                            dest[pos] = color;
                                            ++pos;
                                        }
                                        break;
                                    }
                                    default:
                                        break;
                                    }
                                } else {
                                    switch (mode) {
                                    case 0:
                                        pos -= count;
                                        break;
                                    case 64:
                                        while (count-- > 0) {
                                            dest[pos] = palette[base + (pixels[src++] & 255)];
                                            --pos;
                                        }
                                        break;
                                    case 128:
                                        while (count-- > 0) {
                                            int index;
                                            if ((index = pixels[src++] & 255) != 0) {
                                                dest[pos] = palette[base + index];
                                            }

                                            --pos;
                                        }
                                        break;
                                    case 192: {
                                        int color = palette[base + (pixels[src++] & 255)];

                                        while (count-- > 0) {
                                            dest[pos] = color;
                                            --pos;
                                        }
                                        break;
                                    }
                                    default:
                                        break;
                                    }
                                }

                                toSkip = 0;
                                continue;
                            }

                            toSkip -= length;
                            // A fill run owns a single data byte whatever its length, so skipping
                            // it advances src by one.
                            if (mode == 192) {
                                ++src;
                                continue;
                            }

                            if (mode != 0) {
                                src += length;
                            }
                        }

                        // Draws runs until the visible width is used up; a run cut at the right
                        // edge leaves src mid-run, which does no harm because the next row starts
                        // from its own table offset.
                        while (remaining > 0) {
                            byte code = pixels[src++];
                            int mode = code & 192;
                            int length = code & 63;
                            if (length > remaining) {
                                length = remaining;
                            }

                            remaining -= length;
                            if (stepX > 0) {
                                switch (mode) {
                                case 0:
                                    pos += length;
                                    break;
                                case 64:
                                    while (length-- > 0) {
                                        dest[pos] = palette[base + (pixels[src++] & 255)];
                                        ++pos;
                                    }
                                    break;
                                case 128:
                                    while (length-- > 0) {
                                        int index;
                                        if ((index = pixels[src++] & 255) != 0) {
                                            dest[pos] = palette[base + index];
                                        }

                                        ++pos;
                                    }
                                    break;
                                case 192: {
                                    int color = palette[base + (pixels[src++] & 255)];

                                    while (length-- > 0) {
                                        dest[pos] = color;
                                        ++pos;
                                    }
                                    break;
                                }
                                default:
                                    break;
                                }
                            } else {
                                switch (mode) {
                                case 0:
                                    pos -= length;
                                    break;
                                case 64:
                                    while (length-- > 0) {
                                        dest[pos] = palette[base + (pixels[src++] & 255)];
                                        --pos;
                                    }
                                    break;
                                case 128:
                                    while (length-- > 0) {
                                        int index;
                                        if ((index = pixels[src++] & 255) != 0) {
                                            dest[pos] = palette[base + index];
                                        }

                                        --pos;
                                    }
                                    break;
                                case 192: {
                                    int color = palette[base + (pixels[src++] & 255)];

                                    while (length-- > 0) {
                                        dest[pos] = color;
                                        --pos;
                                    }
                                    break;
                                }
                                default:
                                    break;
                                }
                            }
                        }

                        // Moves to the next target line, upward for vertically mirrored frames.
                        y += stepY;
                    } else {
                        // Same run walk as the untinted branch, but every pixel goes through
                        // decodeRow, which blends it with what is already in the target.
                        while (toSkip > 0) {
                            byte code = pixels[src++];
                            int mode = code & 192;
                            int length = code & 63;
                            if (length > toSkip) {
                                int count = length - toSkip;
                                if (mode == 64 || mode == 128) {
                                    src += toSkip;
                                }

                                if (count > remaining) {
                                    count = remaining;
                                }

                                // decodeRow works on its own copy of pos and returns only the
                                // advanced src, so pos is moved here by count in the drawing
                                // direction.
                                src = this.decodeRow(mode, count, src, target.pixels, pos, stepX, base);
                                if (stepX > 0) {
                                    pos += count;
                                } else {
                                    pos -= count;
                                }

                                remaining -= count;
                                toSkip = 0;
                                continue;
                            }

                            toSkip -= length;
                            if (mode == 192) {
                                ++src;
                                continue;
                            }

                            if (mode != 0) {
                                src += length;
                            }
                        }

                        int length;
                        for (; remaining > 0; remaining -= length) {
                            byte code = pixels[src++];
                            int mode = code & 192;
                            if ((length = code & 63) > remaining) {
                                length = remaining;
                            }

                            // Mode 0 leaves src unchanged in decodeRow, so a gap only moves pos.
                            src = this.decodeRow(mode, length, src, target.pixels, pos, stepX, base);
                            if (stepX > 0) {
                                pos += length;
                            } else {
                                pos -= length;
                            }
                        }

                        y += stepY;
                    }

                    ++row;
                    ++rowIndex;
                }
            }
        }

    }

    /**
     * Red is shifted down 7 bits before multiplying, so the product lands back at bits 16 to 23
     * with no overflow, while green and blue multiply first and shift the whole sum right by 7.
     * E.g. red 0xFF0000 with source 64 and target 0 gives 0x1FE00 * 64 = 0x7F8000, later masked to
     * 0x7F0000.
     */
    public static final int blend(int color, int background) {
        int result_r = (((color & 16711680) >> 7) * redSource) + (((background & 16711680) >> 7) * redTarget);
        int result_g = (((color & 65280) >> 0) * greenSource) + (((background & 65280) >> 0) * greenTarget) >> 7;
        int result_b = (((color & 255) >> 0) * blueSource) + (((background & 255) >> 0) * blueTarget) >> 7;
        // Each channel is clamped to its own byte's range, so an oversaturated sum, such as full
        // red with source 128 and target 128 giving 0x1FE0000, becomes 0xFF0000.
        if (result_r < 0) {
            result_r = 0;
        } else if (result_r > 16711680) {
            result_r = 16711680;
        }

        if (result_g < 0) {
            result_g = 0;
        } else if (result_g > 65280) {
            result_g = 65280;
        }

        if (result_b < 0) {
            result_b = 0;
        } else if (result_b > 255) {
            result_b = 255;
        }

        // The masks drop the bits that fall below each channel's byte after the shifts, such as
        // the 0x8000 left in 0x7F8000.
        result_r &= 16711680;
        result_g &= 65280;
        result_b &= 255;
        return result_r | result_g | result_b;
    }

    /**
     * Draws one run of count pixels blended with the target, stepping pos by step, and returns src
     * just past the run's data bytes; mode 0 and unknown modes consume no data.
     */
    private int decodeRow(int mode, int count, int src, int[] dest, int pos, int step, int base) {
        switch (mode) {
        case 64:
            while (count-- > 0) {
                dest[pos] = blend(palette[base + (pixels[src++] & 255)], dest[pos]);
                pos += step;
            }
            break;
        case 128:
            while (count-- > 0) {
                int index;
                if ((index = pixels[src++] & 255) != 0) {
                    dest[pos] = blend(palette[base + index], dest[pos]);
                }

                pos += step;
            }
            break;
        case 192:
            int color = palette[base + (pixels[src++] & 255)];

            while (count-- > 0) {
                dest[pos] = blend(color, dest[pos]);
                pos += step;
            }
            break;
        default:
            break;
        }

        return src;
    }
}

import java.io.InputStream;

public final class TileMap
{

    private int rows;
    private int columns;
    private Loader layers[];
    private byte cellFields[];
    private byte cellOffsets[];
    private String baseName;
    private int layerCount;

    private boolean loadData(String s, boolean flag)
    {
        int ai[] = null;
        int n = 0;
        try
        {
            baseName = s;
            InputStream inputstream;
            // The name is the base path; ".dat" holds the header and both lookup tables, and layer
            // files are named from the same base.
            if ((inputstream = TileMap2.openResource((new StringBuffer()).append(s).append(".dat").toString())) == null)
                return false;
            inputstream.read();
            inputstream.read();
            columns = TileMap2.readShort(inputstream);
            rows = TileMap2.readShort(inputstream);
            layerCount = inputstream.read();
            inputstream.read();
            // one value per layer is read and skipped
            for (int l = 0; l < layerCount; l++)
                TileMap2.readShort(inputstream);

            // The top bit of this count byte is masked off, so at most 127 font ids follow.
            if ((n = inputstream.read() & 0x7f) != 0)
            {
                ai = new int[n];
                for (int i1 = 0; i1 < n; i1++)
                    ai[i1] = TileMap2.readShort(inputstream);

            }
            // Five bytes per row: bytes 0-1 form a little-endian frame number, 2 and 3 are width
            // and height, and 4 indexes the layer.
            cellFields = new byte[rows * 5];
            // Four bytes per column: signed X and Y offsets, then a 12-bit row index, with the
            // sign and transform bits in byte 3.
            cellOffsets = new byte[columns << 2];
            int j1 = columns;
            if (rows > j1)
                j1 = rows;
            // One scratch buffer sized to the larger dimension serves both the row pass and the
            // column pass.
            byte abyte0[] = new byte[j1];
            // The file stores each field as a separate plane of all rows; this loop interleaves
            // the planes into five-byte records.
            for (int k1 = 0; k1 < 5; k1++)
            {
                TileMap2.readFully(inputstream, abyte0, 0, rows);
                for (int l1 = 0; l1 < rows; l1++)
                    cellFields[l1 * 5 + k1] = abyte0[l1];

            }

            // The column planes are interleaved the same way, into four-byte records.
            for (int j2 = 0; j2 < 4; j2++)
            {
                TileMap2.readFully(inputstream, abyte0, 0, columns);
                for (int k2 = 0; k2 < columns; k2++)
                    cellOffsets[(k2 << 2) + j2] = abyte0[k2];

            }

            inputstream.close();
            // Only when flag is false are the shared fonts and string cache replaced; passing true
            // leaves the current fonts in place.
            if (!flag)
            {
                TileMap2.clearStringCache();
                TileMap2.fonts = null;
                // When the count byte is zero this allocates an empty array and ai stays null, so
                // the loop below never reads it.
                TileMap2.fonts = new Font[n];
                for (int l2 = 0; l2 < n; l2++)
                    TileMap2.fonts[l2] = new Font(this, ai[l2]);

            }
            return true;
        }
        catch (Exception exception)
        {
            // Any read failure counts as not loaded, and the constructor then skips allocating the
            // layers.
            return false;
        }
    }

    public TileMap(String s, boolean flag)
    {
        if (!loadData(s, flag))
        {
            return;
        } else
        {
            layers = new Loader[layerCount];
            loadLayers();
            return;
        }
    }

    private void loadLayers()
    {
        boolean flag = false;
        // Only the call that sets the shared initialized flag clears it and the loading flags
        // again, so a nested load leaves the outer load's state alone.
        if (!TileMap2.initialized)
        {
            TileMap2.initialized = true;
            flag = true;
        }
        for (int j = 0; j < layerCount; j++)
        {
            String s = (new StringBuffer()).append(baseName).append(j).append(
                    ".dkrls").toString();
            // Slots already holding a layer are kept; only empty ones are loaded.
            if (layers[j] == null)
                layers[j] = Loader.load(s);
        }

        if (flag)
        {
            TileMap2.initialized = false;
            TileMap2.loadingFlag = false;
            TileMap2.resetFlag = false;
        }
    }

    /**
     * The argument is a byte offset into the four-byte column records, a multiple of 4. The low 12
     * bits of bytes 2-3 select the row, scaled by 5 to give its record offset. For example bytes
     * 0x03,0x01 give index 0x103 = 259, which is offset 1295.
     */
    private int cellOffset(int i)
    {
        return ((cellOffsets[i + 2] & 0xff | cellOffsets[i + 3] << 8) & 0xfff) * 5;
    }

    /**
     * Bit 6 of byte 3 acts as the sign of the X byte, so the byte can be widened to a negative int
     * before the result is negated.
     */
    public final int getOffsetX(int i)
    {
        int j = cellOffsets[i] & 0xff;
        if ((cellOffsets[i + 3] & 0x40) != 0)
            j |= 0xffffff00;
        return -j;
    }

    /**
     * Bit 7 of byte 3 acts as the sign of the Y byte, in the same way as bit 6 does for X.
     */
    public final int getOffsetY(int i)
    {
        int j = cellOffsets[i + 1] & 0xff;
        if ((cellOffsets[i + 3] & 0x80) != 0)
            j |= 0xffffff00;
        return -j;
    }

    public final int getCellFrame(int i)
    {
        int j = cellOffset(i);
        int k = cellFields[j + 2] & 0xff;
        return k;
    }

    public final int getCellFlag(int i)
    {
        int j = cellOffset(i);
        int k = cellFields[j + 3] & 0xff;
        return k;
    }

    /**
     * A non-zero bound in Sprite's state narrows the clip to that rectangle; with all four at zero
     * the clip is set unchanged. It returns false, leaving the clip untouched, when nothing is
     * left to draw.
     */
    public static boolean clipToViewport(Bitmap gfx, int i, int j, int k, int l)
    {
        if (Sprite.stateA != 0 || Sprite.stateC != 0 || Sprite.stateB != 0 || Sprite.stateD != 0)
        {
            if (Sprite.stateA > i)
            {
                k -= Sprite.stateA - i;
                i = Sprite.stateA;
            }
            if (Sprite.stateB > j)
            {
                l -= Sprite.stateB - j;
                j = Sprite.stateB;
            }
            if (Sprite.stateC < i + k)
                k = Sprite.stateC - i;
            if (Sprite.stateD < j + l)
                l = Sprite.stateD - j;
            if (k <= 0)
                return false;
            if (l <= 0)
                return false;
        }
        gfx.setClip(i, j, k, l);
        return true;
    }


    public final void paintCell(Bitmap j, int i, int k, int l, boolean flag)
    {
        int width = TileMap2.viewWidth;
        int height = TileMap2.viewHeight;
        int cellOffset = this.cellOffset(i);
        int width0 = cellFields[cellOffset + 2] & 0xff;
        int height0 = cellFields[cellOffset + 3] & 0xff;
        // Bits 4-5 of byte 3 select one of four transforms; the shift keeps the sign bits out of
        // the result.
        int transform = cellOffsets[i + 3] >> 4 & 3;
        // A cell with zero width draws nothing.
        if(width0 > 0)
        {
            // The uncut size is kept because flipped draws anchor at the far edge of the full
            // cell, not of its clipped part.
            int orgW = width0;
            int orgH = height0;
            int moduleIdx = cellFields[cellOffset + 4] & 0xff;
            k += this.getOffsetX(i);
            l += this.getOffsetY(i);
            // the clip rectangle is cut to the screen, the draw position is not
            int clipX = k;
            int clipY = l;
            if (k < 0)
            {
                width0 += k;
                clipX = 0;
            }
            if (l < 0)
            {
                height0 += l;
                clipY = 0;
            }
            if (clipY + height0 > height)
            {
                height0 = height - clipY;
            }
            if (clipX + width0 > width)
            {
                width0 = width - clipX;
            }
            if (width0 > 0 && height0 > 0)
            {
                if(clipToViewport(j, clipX, clipY, width0, height0))
                {
                    // The frame number is little-endian across the first two bytes of the row
                    // record.
                    int frame = ((cellFields[cellOffset] & 0xff) & 0xff) + (((cellFields[cellOffset + 1] & 0xff) & 0xff) << 8);
                    switch((int)transform)
                    {
                        // Cases 1 and 3 shift the anchor right by the width and cases 2 and 3
                        // shift it down by the height, so the flipped image still covers the
                        // original cell area.
                        case 0:
                            layers[moduleIdx].drawFrame(j, (int)k, (int)l, (int)frame, transform, flag);
                            break;
                        case 1:
                            layers[moduleIdx].drawFrame(j, (int)(k + orgW), (int)l, (int)frame, transform, flag);
                            break;
                        case 2:
                            layers[moduleIdx].drawFrame(j, (int)k, (int)(l + orgH), (int)frame, transform, flag);
                            break;
                        case 3:
                            layers[moduleIdx].drawFrame(j, (int)(k + orgW), (int)(l + orgH), (int)frame, transform, flag);
                            break;
                    }
                }
            }
        }
    }
}

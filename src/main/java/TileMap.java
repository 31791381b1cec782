/*
 * Loads a map layout from a .dat resource and the layer images named after it, then paints single
 * cells of the layout into a Bitmap. The constructor calls loadData, which reads the header,
 * optional Font entries and two byte tables, and on success calls loadLayers, which loads one
 * Loader per layer. paintCell reads a 4-byte cell record holding position bytes, sign bits, a
 * transform and the index of a 5-byte record with frame, size and layer. It clips against the view
 * and Sprite's bounds and passes the frame to that layer's Loader.
 */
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

    /**
     * The stream holds two ignored bytes, then columns and rows, the layer count, another ignored
     * byte, one skipped value per layer, a count byte with its Font values, and finally the two
     * tables stored as planes. Any exception makes this return false and keeps the fields read so
     * far.
     */
    private boolean loadData(String name, boolean keepFonts)
    {
        int fontFlags[] = null;
        int n = 0;
        try
        {
            baseName = name;
            InputStream inputstream;
            if ((inputstream = TileMap2.openResource((new StringBuffer()).append(name).append(".dat").toString())) == null)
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

            // Only the low seven bits give the Font count, so the byte's top bit is dropped.
            if ((n = inputstream.read() & 0x7f) != 0)
            {
                fontFlags = new int[n];
                for (int i1 = 0; i1 < n; i1++)
                    fontFlags[i1] = TileMap2.readShort(inputstream);

            }
            // Each of the five planes holds one field for every row record, and the loop
            // interleaves them into 5-byte records: with 3 rows the array has 15 bytes, and byte 1
            // of plane 2 lands at index 7.
            cellFields = new byte[rows * 5];
            // The four planes of column bytes likewise become 4-byte records, with record n
            // starting at index 4n; that start index is the cell value paintCell and the getters
            // take.
            cellOffsets = new byte[columns << 2];
            // One buffer sized for the longer of the two plane lengths serves both passes.
            int planeSize = columns;
            if (rows > planeSize)
                planeSize = rows;
            byte plane[] = new byte[planeSize];
            for (int k1 = 0; k1 < 5; k1++)
            {
                TileMap2.readFully(inputstream, plane, 0, rows);
                for (int l1 = 0; l1 < rows; l1++)
                    cellFields[l1 * 5 + k1] = plane[l1];

            }

            for (int j2 = 0; j2 < 4; j2++)
            {
                TileMap2.readFully(inputstream, plane, 0, columns);
                for (int k2 = 0; k2 < columns; k2++)
                    cellOffsets[(k2 << 2) + j2] = plane[k2];

            }

            inputstream.close();
            // Only when keepFonts is false are the shared fonts and string cache replaced; passing
            // true leaves the current fonts in place.
            if (!keepFonts)
            {
                TileMap2.clearStringCache();
                TileMap2.fonts = null;
                // When the count byte is zero this allocates an empty array and fontFlags stays
                // null, so the loop below never reads it.
                TileMap2.fonts = new Font[n];
                for (int l2 = 0; l2 < n; l2++)
                    TileMap2.fonts[l2] = new Font(this, fontFlags[l2]);

            }
            return true;
        }
        catch (Exception exception)
        {
            return false;
        }
    }

    /**
     * When loadData fails, the constructor returns with layers still null.
     */
    public TileMap(String name, boolean keepFonts)
    {
        if (!loadData(name, keepFonts))
        {
            return;
        } else
        {
            layers = new Loader[layerCount];
            loadLayers();
            return;
        }
    }

    /**
     * Raises TileMap2.initialized while layer images load, which makes MainCanvas.paint show its
     * loading screen. Only the call that raised the flag lowers it again, and that call also
     * clears loadingFlag and resetFlag, so a load inside an ongoing one does not end that screen
     * early. Layer j is named baseName, then j, then ".dkrls", and only null entries are loaded.
     */
    private void loadLayers()
    {
        boolean setInitialized = false;
        if (!TileMap2.initialized)
        {
            TileMap2.initialized = true;
            setInitialized = true;
        }
        for (int j = 0; j < layerCount; j++)
        {
            String layerName = (new StringBuffer()).append(baseName).append(j).append(
                    ".dkrls").toString();
            if (layers[j] == null)
                layers[j] = Loader.load(layerName);
        }

        if (setInitialized)
        {
            TileMap2.initialized = false;
            TileMap2.loadingFlag = false;
            TileMap2.resetFlag = false;
        }
    }

    /**
     * The low 12 bits of bytes 2 and 3 select a 5-byte record, so higher flag bits of byte 3 are
     * ignored: bytes 0x10 and 0x41 give 0x110, which is 272, and position 1360.
     */
    private int cellOffset(int cell)
    {
        return ((cellOffsets[cell + 2] & 0xff | cellOffsets[cell + 3] << 8) & 0xfff) * 5;
    }

    /**
     * Byte 0 holds the magnitude, and bit 0x40 of byte 3 extends it to a negative value before the
     * result is negated: 0x10 gives -16, and with the bit set 0xffffff10, which is -240, gives
     * 240.
     */
    public final int getOffsetX(int cell)
    {
        int offset = cellOffsets[cell] & 0xff;
        if ((cellOffsets[cell + 3] & 0x40) != 0)
            offset |= 0xffffff00;
        return -offset;
    }

    /**
     * Uses the same scheme for y, taking byte 1 and bit 0x80 of byte 3.
     */
    public final int getOffsetY(int cell)
    {
        int offset = cellOffsets[cell + 1] & 0xff;
        if ((cellOffsets[cell + 3] & 0x80) != 0)
            offset |= 0xffffff00;
        return -offset;
    }

    public final int getCellWidth(int cell)
    {
        return cellFields[cellOffset(cell) + 2] & 0xff;
    }

    public final int getCellHeight(int cell)
    {
        return cellFields[cellOffset(cell) + 3] & 0xff;
    }

    /**
     * A non-zero bound among Sprite's clip fields narrows the clip to that rectangle; with all four
     * at zero the clip is set unchanged. It returns false, leaving the clip untouched, when nothing is
     * left to draw.
     */
    public static boolean clipToViewport(Bitmap target, int x, int y, int w, int h)
    {
        if (Sprite.clipLeft != 0 || Sprite.clipRight != 0 || Sprite.clipTop != 0
                || Sprite.clipBottom != 0)
        {
            // Each side is pulled in to Sprite's bound: with clipLeft 10, x 4 and w 20, the
            // rectangle becomes x 10 and w 14.
            if (Sprite.clipLeft > x)
            {
                w -= Sprite.clipLeft - x;
                x = Sprite.clipLeft;
            }
            if (Sprite.clipTop > y)
            {
                h -= Sprite.clipTop - y;
                y = Sprite.clipTop;
            }
            if (Sprite.clipRight < x + w)
                w = Sprite.clipRight - x;
            if (Sprite.clipBottom < y + h)
                h = Sprite.clipBottom - y;
            if (w <= 0)
                return false;
            if (h <= 0)
                return false;
        }
        target.setClip(x, y, w, h);
        return true;
    }


    public final void paintCell(Bitmap target, int cell, int x, int y, boolean skipDraw)
    {
        int width = TileMap2.viewWidth;
        int height = TileMap2.viewHeight;
        int cellOffset = this.cellOffset(cell);
        int width0 = cellFields[cellOffset + 2] & 0xff;
        int height0 = cellFields[cellOffset + 3] & 0xff;
        // Bits 4 and 5 of byte 3 give the transform, a value from 0 to 3.
        int transform = cellOffsets[cell + 3] >> 4 & 3;
        // A record with zero width draws nothing.
        if(width0 > 0)
        {
            int orgW = width0;
            int orgH = height0;
            int layer = cellFields[cellOffset + 4] & 0xff;
            x += this.getOffsetX(cell);
            y += this.getOffsetY(cell);
            // the clip rectangle is cut to the screen, the draw position is not
            int clipX = x;
            int clipY = y;
            if (x < 0)
            {
                width0 += x;
                clipX = 0;
            }
            if (y < 0)
            {
                height0 += y;
                clipY = 0;
            }
            // The clip is then cut to the view size taken from TileMap2.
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
                if(clipToViewport(target, clipX, clipY, width0, height0))
                {
                    // The frame number is bytes 0 and 1 of the record, low byte first, and byte 4
                    // chooses the layer's Loader.
                    int frame = (cellFields[cellOffset] & 0xff) + ((cellFields[cellOffset + 1] & 0xff) << 8);
                    // For transform 1 the drawn x moves right by the uncut width, for 2 y moves
                    // down by the uncut height, and for 3 both move, using orgW and orgH saved
                    // before clipping.
                    switch(transform)
                    {
                        case 0:
                            layers[layer].drawFrame(target, x, y, frame, transform, skipDraw);
                            break;
                        case 1:
                            layers[layer].drawFrame(target, x + orgW, y, frame, transform, skipDraw);
                            break;
                        case 2:
                            layers[layer].drawFrame(target, x, y + orgH, frame, transform, skipDraw);
                            break;
                        case 3:
                            layers[layer].drawFrame(target, x + orgW, y + orgH, frame, transform, skipDraw);
                            break;
                    }
                }
            }
        }
    }
}

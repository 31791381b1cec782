/**
 * Builds a table of character advance widths from the cells of a tile map, then uses it to draw
 * and measure byte strings. The constructor splits flags into an edge bit (0x8000) and a base
 * cell. For each glyph index from 1 to 223 it takes the horizontal span of the glyph's cell.
 * Unless the edge bit is set or the second layer is empty, it also takes in the second-layer cell
 * 896 entries further on. drawString paints both layers from Sprite.tileset and moves x on by the
 * table width plus TileMap2.currentColorCode, which measureChar also adds.
 */
final class Font {
    byte[] glyphWidths;
    private int baseCell;
    private int spacing;
    private boolean hasEdge;

    Font(TileMap tileMap, int flags) {
        hasEdge = (flags & 0x8000) != 0;
        baseCell = flags & 0x7FFF;
        glyphWidths = new byte[224];
        spacing = Integer.MAX_VALUE;
        for (int ch = 1; ch < 224; ch++) {
            int base;
            // Precedence makes this (ch + baseCell) << 2 and not ch + (baseCell << 2). The
            // second layer sits 896 entries further on, which is 224 cells times 4.
            int baseBottom = (base = ch + baseCell << 2) + 896;
            int first = tileMap.getOffsetX(base);
            int second = tileMap.getOffsetX(baseBottom);
            int firstEnd = first + tileMap.getCellWidth(base);
            int secondEnd = second + tileMap.getCellWidth(baseBottom);
            if (second != secondEnd && !hasEdge) {
                int min = first < second ? first : second;
                int max = firstEnd > secondEnd ? firstEnd : secondEnd;
                // This is the union of both layers' spans, minus one: a first layer at 2..10 and a
                // second at 0..8 give 10 - 0 - 1 = 9.
                glyphWidths[ch] = (byte) (max - min - 1);
            } else
                glyphWidths[ch] = (byte) (firstEnd - first - 1);
        }
        // Index 0 is what glyphIndex gives space and control codes, and index 128 is code 160.
        // Both take two thirds of the width at index 33 (code 65), minus one: a width of 9 gives 9
        // * 2 / 3 - 1 = 5.
        glyphWidths[128] = glyphWidths[0]
            = (byte) (glyphWidths[33] * 2 / 3 - 1);
    }

    public final void setSpacing(int newSpacing) {
        // Every glyph width grows by the change in spacing. The first call sees a spacing of -1,
        // so delta is -1 - newSpacing.
        int delta = getSpacing(-1) - newSpacing;
        spacing = newSpacing;
        for (int i1 = 1; i1 < 224; i1++)
            glyphWidths[i1] -= delta;
    }

    public final int getSpacing(int index) {
        if (spacing == Integer.MAX_VALUE)
            return -1;
        return spacing;
    }

    static int glyphIndex(int ch) {
        int code;
        // Code 65 maps to 33, and ch is masked first, so 288 becomes 32 and then index 0.
        int index = (code = ch & 0xFF) - 32;
        if (code < 32)
            index = 0;
        return index;
    }

    final int drawString(Bitmap bitmap, byte[] text, int start,
                         int charCount, int x, int y, boolean compact) {
        byte colorCode = TileMap2.currentColorCode;
        int first = text[start] & 0xFF;
        int group;
        int leading;
        // The leftmost offset of the first glyph over both layers becomes the start shift, so its
        // painted edge lands on x. Index 0 measures the cell for code 65 instead.
        if ((group = glyphIndex(first)) == 0)
            leading
                = (Sprite.tileset.getOffsetX(baseCell
                                + glyphIndex(65) << 2));
        else {
            int offsetA = (Sprite.tileset.getOffsetX(baseCell
                                + group << 2));
            if (hasEdge)
                leading = offsetA;
            else {
                int offsetB = (Sprite.tileset
                    .getOffsetX(baseCell + group + 224 << 2));
                leading = offsetA < offsetB ? offsetA : offsetB;
            }
        }
        int shift = -leading;
        int end = charCount + start;
        // Drawing stops after charCount bytes or at the first zero byte, whichever comes first.
        for (int pos = start; pos < end && text[pos] != 0; pos++) {
            int glyph;
            // Glyph index 124 is neither painted nor advanced.
            if ((glyph = glyphIndex(text[pos])) != 124) {
                int cell = glyph + baseCell << 2;
                if (Sprite.tileset.getCellWidth(cell) != 0) {
                    Sprite.tileset.paintCell(bitmap, cell, x + shift, y,
                                             false);
                    Sprite.tileset.paintCell(bitmap, cell + 896, x + shift, y,
                                             false);
                }
                // compact gives every glyph the width at index 16, which is code 48.
                x += (compact ? glyphWidths[16] : glyphWidths[glyph])
                     + colorCode;
            }
        }
        return x;
    }

    final int measureChar(int ch) {
        return glyphWidths[glyphIndex(ch)] + TileMap2.currentColorCode;
    }

    final int measureLine() {
        // Line height is 10/8 of the height of the cell for code 65, so a height of 8 gives 80 >>
        // 3 = 10.
        return (Sprite.tileset.getCellHeight((baseCell + 65 - 32 << 2))
                * 10) >> 3;
    }
}

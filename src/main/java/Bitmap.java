import javax.microedition.lcdui.Graphics;

/**
 * The software drawing surface: 0xRRGGBB pixels, row by row, with a clip rectangle whose right
 * and bottom bounds are exclusive. Fills, lines and rectangles take the current color and honour
 * the tint that Loader's draw paths use.
 */
public final class Bitmap {
    public int width;
    public int height;
    public int stride;
    public int[] pixels;
    public int clipLeft;
    public int clipTop;
    public int clipRight;
    public int clipBottom;
    public int color;

    public Bitmap(int width, int height) {
        this.width = width;
        this.height = height;
        // Rows are stride pixels apart, and every pixel index below goes through stride. Here it
        // equals the width, so a row starts at row * width.
        stride = width;
        pixels = new int[width * height];
        setClip(0, 0, width, height);
    }

    /**
     * The clip is the given rectangle cut to the surface.
     */
    public final void setClip(int x, int y, int w, int h) {
        clipLeft = Math.max(x, 0);
        clipTop = Math.max(y, 0);
        // Right and bottom stay exclusive. For example, setClip(-5, 0, 20, h) gives clipLeft 0 and
        // clipRight 15.
        clipRight = Math.min(x + w, width);
        clipBottom = Math.min(y + h, height);
    }

    public final void setColor(int r, int g, int b) {
        color = (r & 255) << 16 | (g & 255) << 8 | b & 255;
    }

    /**
     * Fills w x h pixels from (x, y), inside the clip.
     */
    public final void fillRect(int x, int y, int w, int h) {
        int left = Math.max(x, clipLeft);
        // A zero or negative width makes right <= left, so the inner loop never runs and nothing
        // is drawn.
        int right = Math.min(x + w, clipRight);
        int bottom = Math.min(y + h, clipBottom);
        for (int row = Math.max(y, clipTop); row < bottom; row++) {
            for (int pos = row * stride + left, end = row * stride + right; pos < end; pos++) {
                // With Loader.tinted set, each pixel becomes Loader.blend of the color and the
                // pixel already there, so painting a pixel twice changes it twice.
                pixels[pos] = Loader.tinted ? Loader.blend(color, pixels[pos]) : color;
            }
        }
    }

    /**
     * Outlines the rectangle from (x, y) to (x + w, y + h), both corners included, as MIDP's
     * Graphics.drawRect does.
     */
    public final void drawRect(int x, int y, int w, int h) {
        // The sides start at y + 1 and run h - 1 rows, so each corner is filled once when h >= 1.
        // This matters under the tint.
        fillRect(x, y, w + 1, 1);
        fillRect(x, y + h, w + 1, 1);
        fillRect(x, y + 1, 1, h - 1);
        fillRect(x + w, y + 1, 1, h - 1);
    }

    /**
     * Draws a line with both end points included.
     */
    public final void drawLine(int x1, int y1, int x2, int y2) {
        int dx = Math.abs(x2 - x1);
        // dy is kept negative so that one error term serves both axes. From (0, 0) to (3, 1): dx
        // 3, dy -1, err 2.
        int dy = -Math.abs(y2 - y1);
        int sx = x1 < x2 ? 1 : -1;
        int sy = y1 < y2 ? 1 : -1;
        int err = dx + dy;
        for (;;) {
            fillRect(x1, y1, 1, 1);
            if (x1 == x2 && y1 == y2) {
                return;
            }
            int e2 = err << 1;
            if (e2 >= dy) {
                err += dy;
                x1 += sx;
            }
            // Both steps can run in one pass, which gives a diagonal move.
            if (e2 <= dx) {
                err += dx;
                y1 += sy;
            }
        }
    }

    /**
     * Copies the whole of source with its top-left corner at (x, y), inside the clip.
     */
    public final void drawImage(Bitmap source, int x, int y) {
        int left = Math.max(x, clipLeft);
        int right = Math.min(x + source.width, clipRight);
        int bottom = Math.min(y + source.height, clipBottom);
        // arraycopy throws on a negative length, so an image that is fully clipped sideways must
        // stop here.
        if (right <= left) {
            return;
        }
        for (int row = Math.max(y, clipTop); row < bottom; row++) {
            // left - x skips the source columns cut by the clip. With x = -3 and clipLeft 0,
            // copying starts at source column 3.
            System.arraycopy(source.pixels, (row - y) * source.stride + left - x, pixels, row * stride + left, right - left);
        }
    }

    /**
     * Copies the w x h pixels at (sx, sy) to the screen at (dx, dy).
     */
    public final void drawTo(Graphics g, int dx, int dy, int sx, int sy, int w, int h) {
        try {
            // sy * stride + sx is the first source pixel, and stride is the scan length between
            // its rows.
            g.drawRGB(pixels, sy * stride + sx, stride, dx, dy, w, h, false);
        } catch (ArrayIndexOutOfBoundsException e) {
            // The host's GameCanvas buffer keeps the size the canvas had before full-screen mode,
            // and its drawRGB does not clip to it; the copy to the display itself still fits.
        }
    }
}

/*
 * Shows an image cut into rows as a scrollable panel inside a framed border, with a scrollbar when
 * the rows are taller than the view. The constructor and relayout turn the image into rows and
 * measure their total length. paintItems draws the window from the fixed-point scrollPos, which
 * handleInput steers by setting velocity and update advances and clamps. A back key resets the
 * scroll and returns control to the parent row.
 */
import javax.microedition.lcdui.Graphics;

public final class Slider extends ItemRow {

    private int imageId;
    public int margin;
    // Scroll position in fixed point with 10 fractional bits
    private int scrollPos;
    private int spacing;
    private int anchorFlags;
    private byte[][] tiles;
    private int totalLength;
    private boolean flipped;
    private int velocity;

    public Slider(int imageId, ItemRow parent, int spacing, int mask, boolean flipped) {
        super(mask, parent);
        this.imageId = imageId;
        this.flipped = flipped;
        this.anchorFlags = mask;
        this.margin = 6;
        this.spacing = spacing;
        // Runs last because row wrapping depends on margin and spacing, so both must be set first.
        relayout();
    }

    public void relayout() {
        tiles = Painter.tileRows(imageId, 128 - 2 * margin, false);
        // Spacing falls only between rows, so for example 4 rows of extent 10 with spacing 2 total
        // 4*12-2 = 46.
        totalLength = tiles.length * (Painter.imageWidth(imageId) + spacing) - spacing;
    }

    public void paintItems(Graphics g, int contentX, int contentY) {
        int firstVisible = scrollPos >> 10;
        int visibleHeight = 128 - Game.margin - Game.panelHeight;
        // Both thumb ends are fractions of totalLength in 10-bit fixed point, rounded to nearest:
        // with total 200, view 100 and first row 50, top = 256 and bottom = 768.
        int thumbTop = ((firstVisible << 10) + totalLength / 2) / totalLength;
        int thumbBottom = ((firstVisible + visibleHeight << 10) + totalLength / 2) / totalLength;
        int anchor = anchorFlags;
        if (firstVisible + visibleHeight <= totalLength) {
            // While more content lies below the view, bit 2 of the anchor flags is cleared.
            anchor = anchorFlags & 0xD;
        }
        int tileW = Painter.tileOriginX(imageId);
        int tileH = Painter.tileOriginY(imageId);
        g.setColor(14277598);
        g.fillRect(margin + 10, Game.margin + 10, 128 - 2 * margin - 20, visibleHeight - 20);

        g.drawImage(BattleshipGame.spriteSheet.images[14], margin - 10, Game.margin - 10, 0);
        g.drawImage(BattleshipGame.spriteSheet.images[15], margin - 10, Game.margin + visibleHeight + 10, 36);
        g.drawImage(BattleshipGame.spriteSheet.images[16], 128 - margin + 10, Game.margin - 10, 24);
        g.drawImage(BattleshipGame.spriteSheet.images[13], 128 - margin + 10, Game.margin + visibleHeight + 10, 40);

        int capW = BattleshipGame.spriteSheet.widths[14];
        int segW = BattleshipGame.spriteSheet.widths[10];
        // The extra segment covers the remainder left by integer division, so the edge reaches the
        // far corner.
        int hCount = (128 - 2 * margin - 2 * capW + 20) / segW + 1;
        for (int i = 0; i < hCount; i++) {
            g.drawImage(BattleshipGame.spriteSheet.images[10], margin + capW + i * segW - 10, Game.margin - 10, 0);
            g.drawImage(BattleshipGame.spriteSheet.images[9], margin + capW + i * segW - 10, Game.margin + visibleHeight + 10, 36);
        }

        int segH = BattleshipGame.spriteSheet.heights[14];
        int segV = BattleshipGame.spriteSheet.heights[12];
        int vCount = (visibleHeight - 2 * segH + 20) / segV + 1;
        for (int i = 0; i < vCount; i++) {
            g.drawImage(BattleshipGame.spriteSheet.images[12], margin - 10, Game.margin + segH + i * segV - 10, 0);
            g.drawImage(BattleshipGame.spriteSheet.images[11], 128 - margin + 10, Game.margin + segH + i * segV - 10, 24);
        }

        if (Game.currentScreen != Game.saveScoreDoneScreen) {
            Painter.drawTiles(tiles, firstVisible, margin, Game.margin, 128 - 2 * margin, visibleHeight, g, anchor, spacing, tileW, tileH);
        }

        g.setClip(0, 0, 128, 128);
        // The thumb is drawn only when it spans less than the whole track, meaning the content
        // overflows the view.
        if (thumbBottom - thumbTop < 1024) {
            g.setColor(1328764);
            g.fillRect(128 - margin, Game.margin, 6, visibleHeight);
            g.setColor(12706303);
            // The thumb ends are scaled onto the track minus its 2-pixel border: 256*98>>10 gives
            // 24 and 768*98>>10 gives 73.
            int topOffset = thumbTop * (visibleHeight - (1 << 1)) >> 10;
            int bottomOffset = thumbBottom * (visibleHeight - (1 << 1)) >> 10;
            g.fillRect(128 - margin + 1, Game.margin + topOffset + 1, 6 - (1 << 1), bottomOffset - topOffset);
            g.setColor(0);
            g.drawRect(128 - margin, Game.margin, 5, visibleHeight - 1);
        }

        if (flipped) {
            BattleshipGame.paintHeaders(g, -1, -1, 13);
        } else {
            BattleshipGame.paintHeaders(g, 15, -1, 24);
        }
    }

    public void update(int t) {
        int visibleHeight = 128 - Game.margin - Game.panelHeight;
        if (visibleHeight > totalLength) {
            return;
        }
        // At 5 rows per second in fixed point (5*1024 per row per second), a 10-wide image with
        // spacing 2 gives 61440; t is in milliseconds.
        int speed = 5120 * (Painter.imageWidth(imageId) + spacing);
        scrollPos += velocity * speed * t / 1000;
        if (scrollPos < 0) {
            scrollPos = 0;
        }
        if ((visibleHeight << 10) + scrollPos > totalLength << 10) {
            // The scroll position is clamped so the last row stays at the bottom edge of the view.
            scrollPos = totalLength - visibleHeight << 10;
        }
    }

    public void tick() {
        // Each tick counts as 100 ms, advancing half a row.
        update(100);
    }

    public void refresh() {
        return;
    }

    public void handleInput(int key) {
        if (key == 256 || key == 1024 || key == 2048) {
            velocity = 0;
            scrollPos = 0;
            // Velocity and scroll position are cleared first, so reopening starts at the top and
            // stands still.
            Game.currentScreen = parent;
            Game.currentScreen.refresh();
        }
        if (key == 1) {
            velocity = -1;
        } else if (key == 2) {
            velocity = 1;
        }
    }

    public void stopScroll() {
        velocity = 0;
    }
}

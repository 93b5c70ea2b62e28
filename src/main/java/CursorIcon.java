/*
 * Keeps a grid cursor's cell, an eight-frame blink counter and a four-tick step toward a
 * neighbouring cell, and draws the cursor as a directional image or an outlined diamond.
 * loadCursorImages fills a shared image array, startMove queues one step, update runs once per
 * tick to animate and commit that step, and drawCursor renders the current state. releaseImages
 * empties the shared array, so loadCursorImages must run again before images are drawn.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CursorIcon
{
    public static final byte DIR_CROSS = -3;
    public static final byte DIR_DIAGONAL = -2;
    public static final byte DIR_NONE = -1;
    public static final byte DIR_LEFT = 6;
    public static final byte DIR_RIGHT = 1;
    public static final byte DIR_UP = 2;
    public static final byte DIR_DOWN = 5;

    /**
     * Shared by every instance; for a direction d the image index is 2d plus 0 or 1 depending on
     * the blink half.
     */
    private static Image[] cursorImages = new Image[10];

    public byte gridX = 0;
    public byte gridY = 0;
    public boolean moved = false;

    public byte direction = -1;

    private byte animFrame = 0;
    private byte moveTimer = 0;

    public byte offsetX = 0;
    public byte offsetY = 0;

    /**
     * DIR_NONE means idle; any other value is the step currently sliding.
     */
    public byte pendingDirection = -1;

    public static void loadCursorImages(GameCanvas renderer)
    {
        try
        {
            for (int i = 0; i < 10; i++)
            {
                cursorImages[i] = Image.createImage("/img/cursor_" + i + ".png");

                // Progress is reported after each image, passing values 91 through 100.
                renderer.drawLoading(1, i + 91);
            }
        }
        catch (Exception ex)
        {
            // An exception ends the loop, so later entries keep their previous contents.
            System.err.println("CursorIcon.loadCursorImages(): " + ex.toString());
        }
    }

    /**
     * A request made while a step is pending is dropped, so the step in progress always completes
     * first. Setting DIR_DIAGONAL selects the darker outline colour and suppresses image drawing
     * while moving.
     */
    public final void startMove(int direction)
    {
        if (pendingDirection != DIR_NONE)
            return;

        moved = false;
        pendingDirection = (byte)direction;
        this.direction = DIR_DIAGONAL;
        moveTimer = 0;
    }

    public final void drawCursorShape(Graphics g, int centerX, int centerY)
    {
        int halfWidth = 44;
        int halfHeight = 22;

        // Frames 4 to 7 shrink the diamond from 44x22 to 40x20, giving a pulse.
        if (animFrame >= 4)
        {
            halfWidth -= 4;
            halfHeight -= 2;
        }

        // At full size these give 21 and 10; each edge is drawn twice, one pixel apart, to thicken
        // it.
        int widthEven = (halfWidth >> 1) - 1;
        int heightEven = (halfHeight >> 1) - 1;
        int startX = centerX - (halfWidth >> 1);
        // At full size this is centerY - 11 + 11, so drawing starts level with centerY.
        int startY = (centerY - 11) + (halfHeight >> 1);

        g.drawLine(++startX, startY - (heightEven + 1), startX + widthEven, startY - (heightEven + 1) + heightEven);
        g.drawLine(startX + 2, startY - (heightEven + 1), startX + widthEven, (startY - (heightEven + 1) + heightEven) - 1);

        startY = startY - (heightEven + 1) + heightEven;
        startX += widthEven - 1;

        g.drawLine(startX, startY, startX + widthEven, startY - heightEven);
        g.drawLine(startX, startY - 1, (startX + widthEven) - 2, startY - heightEven);

        startX += widthEven;
        startY -= heightEven + 1;

        g.drawLine(startX, startY, startX - widthEven, startY - heightEven);
        g.drawLine(startX - 2, startY, startX - widthEven, (startY - heightEven) + 1);

        startX -= widthEven - 1;
        startY -= heightEven;

        g.drawLine(startX, startY, startX - widthEven, startY + heightEven);
        g.drawLine(startX, startY + 1, (startX - widthEven) + 2, startY + heightEven);
    }

    public final void drawCursor(Graphics g, int startX, int startY, boolean drawImage)
    {
        int cursorY = 93;
        int cursorX = 104;

        if (drawImage)
        {
            if (direction >= 0)
            {
                g.drawImage(cursorImages[(direction << 1) + (animFrame / 4)], cursorX, cursorY - 11, Graphics.HCENTER | Graphics.BOTTOM);
            }
        }
        else
        {
            // Red marks DIR_CROSS or direction 0, darker green a pending step, bright green
            // anything else.
            switch (direction)
            {
                case DIR_DIAGONAL:
                    g.setColor(0x00cc33);
                    break;

                case DIR_CROSS:
                case 0:
                    g.setColor(0xff0000);
                    break;

                default:
                    g.setColor(0x00ff00);
                    break;
            }

            drawCursorShape(g, cursorX, cursorY);
        }
    }

    public final boolean update()
    {
        ++animFrame;

        if (animFrame >= 8)
            animFrame = 0;

        if (pendingDirection == DIR_NONE)
            return false;

        ++moveTimer;

        // Ticks 1 to 3 only set slide offsets; the fourth tick changes the grid cell.
        if (moveTimer >= 4)
        {
            switch (pendingDirection)
            {
                case DIR_RIGHT:
                    ++gridX;
                    break;
                case DIR_UP:
                    --gridY;
                    break;
                case DIR_DOWN:
                    ++gridY;
                    break;
                case DIR_LEFT:
                    --gridX;
                    break;
            }

            // Offsets reset here so the next draw sits exactly on the new cell; true is returned
            // only on this committing tick.
            moved = true;
            pendingDirection = DIR_NONE;
            offsetX = 0;
            offsetY = 0;
            return true;
        }

        // For example, moveTimer 2 gives (10, 4), which DIR_RIGHT turns into (-10, 4) and DIR_DOWN
        // into (-10, -4).
        offsetX = (byte)(5 * moveTimer);
        offsetY = (byte)(2 * moveTimer);

        switch (pendingDirection)
        {
            case DIR_RIGHT:
                offsetX = (byte)(-offsetX);
                break;

            case DIR_DOWN:
                offsetX = (byte)(-offsetX);
                offsetY = (byte)(-offsetY);
                break;

            case DIR_LEFT:
                offsetY = (byte)(-offsetY);
                break;
        }

        return false;
    }

    public static void releaseImages()
    {
        for (int i = 0; i < 10; i++)
            cursorImages[i] = null;
    }
}

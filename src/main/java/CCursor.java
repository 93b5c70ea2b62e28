/*
 * Grid cursor with image frames from one sprite sheet and a pulsing diamond outline. Each tick of
 * tact() drives both the pulse and a four-frame slide between cells. setMoveDir starts a step, and
 * tact() later commits it to x and y. The dx and dy pixel offsets exist only while a slide is
 * under way.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class CCursor
{
	private static final byte qImg = 10;
	/**
	 * Shared by all cursors: two animation frames per type from 0 to 4, so the array has ten
	 * entries.
	 */
	private static Image[] imgCursor = new Image[qImg];
	public byte x = 0;
	public byte y = 0;
	public boolean active = false;

//type:
	public static final byte CURSOR_ENEMY = -3;
	public static final byte CURSOR_SIMPLE = -2;
	public static final byte CURSOR_ON_UNIT = -1;
	public static final byte CURSOR_ATTACK = 0;
	public static final byte CURSOR_MOVE = 1;
	public static final byte CURSOR_HEAL = 2;
	public static final byte CURSOR_FIX = 3;
	public static final byte CURSOR_DIG = 4;
	public byte type = -1;
	/**
	 * Pulse counter that cycles 0 to 7; values 4 and up select the second image frame and the
	 * smaller outline.
	 */
	private byte tact = 0;
	private static final byte tactCount = 4;
	public byte curFrame = 0;
	public byte dx = 0;
	public byte dy = 0;
	/**
	 * -1 means idle; 1, 2, 5 and 6 are the step codes handled in tact().
	 */
	public byte moveDir = -1;
	private int xanim = 0;
	private int yanim = 0;

	public CCursor(CCanvas Canvas)
	{
	}

	public void loadImages(CCanvas canvas)
	{
		try
		{
			Image img = Image.createImage("/img/cursor.png");
			canvas.drawLoading(1, 98); //98%
			int cols = 2;
			int rows = 5;
			int l = cols*rows;
			int fw = img.getWidth()/cols;
			int fh = img.getHeight()/rows;
			// Frame i is cut from column i%2 and row i/2, so type t uses frames 2t and 2t+1.
			for(int i = 0; i < l; i++)
			{
				imgCursor[i] = canvas.createImage(img, i%cols, i/cols, fw, fh, false);
				if(i == 5)
				canvas.drawLoading(1, 99);
			}
			img = null;
			canvas.drawLoading(1, 100);
		}
		catch(Exception e)
		{
			System.err.println("CCursor.loadImages(): "+e.toString());
		}
	}

	public void setMoveDir(int dir)
	{
		// A step already in progress is not replaced; later requests are dropped until tact()
		// finishes it.
		if(moveDir != -1)
		return;

		active = false;
		moveDir = (byte)dir;
		type = CURSOR_SIMPLE;
		curFrame = 0;
	}

	public void drawImg(Graphics g, int x1, int y1)
	{
		// For example, type 3 with tact 5 draws frame 7. Only types 0 to 4 map into the array,
		// which is why draw() checks for a non-negative type.
		g.drawImage(imgCursor[(type<<1)+(tact/4)], x1, y1-(22>>1), Graphics.BOTTOM|Graphics.HCENTER);
	}

	public void drawRect(Graphics g, int x1, int y1)
	{
		int x0 = 0;
		int y0 = 0;
		int dx = 0;
		int dy = 0;

		int h = 22;
		int w = 44;

		// Shrinking to 40x20 on alternate halves of the cycle makes the outline pulse.
		if(tact >= 4)
		{
			h -= 2;
			w -= 4;
		}

		dx = (w>>1) -1; //+-
		dy = (h>>1) -1;
		x0 = x1-(w>>1)+1;
		y0 = y1-(22>>1);

		//left -> bottom
		g.drawLine(x0, y0, x0+dx, y0+dy);
		// Each edge is drawn twice, offset by a pixel, to make it thicker.
		g.drawLine(x0+2, y0, x0+dx, y0+dy-1);
		//bottom -> right
		x0 += dx-1;
		y0 += dy;
		g.drawLine(x0, y0, x0+dx, y0-dy);
		g.drawLine(x0, y0-1, x0+dx-2, y0-dy);
		//right -> top
		x0 += dx;
		y0 -= dy+1;
		g.drawLine(x0, y0, x0-dx, y0-dy);
		g.drawLine(x0-2, y0, x0-dx, y0-dy+1);
		//top -> left
		x0 -= dx-1;
		y0 -= dy;
		g.drawLine(x0, y0, x0-dx, y0+dy);
		g.drawLine(x0, y0+1, x0-dx+2, y0+dy);
	}

	public void draw(Graphics g, int x_, int y_, boolean game)
	{
		if(game)
		{
			if(type >= 0)
			drawImg(g, x_, y_);
		}
		else
		{
			switch(type)
			{
				case CURSOR_SIMPLE:
				g.setColor(0x00CC33);
				break;

				case CURSOR_ATTACK:
				case CURSOR_ENEMY:
				g.setColor(0xFF0000);
				break;

				default:
				g.setColor(0x00FF00);
				break;
			}
			drawRect(g, x_, y_);
		}
	}

	public boolean tact()
	{
		if(++tact >= 8)
		tact = 0;

		if(moveDir == -1)
		return false;

		// On the fourth frame the cell coordinate changes and the offsets reset. The method
		// returns true only on that call.
		if(++curFrame >= 4)
		{
			switch(moveDir)
			{
				case 2:
				y--;
				break;

				case 1:
				x++;
				break;

				case 5:
				y++;
				break;

				case 6:
				x--;
				break;
			}

			active = true;
			moveDir = -1;
			dx = 0;
			dy = 0;

			return true;
		}

//cur Frame: 1-3
		dx = (byte)5;
		// Offsets grow by 5 and 2 pixels per frame. For example, direction 1 at frame 2 gives dx
		// -10 and dy 4.
		dx *= curFrame;
		dy = (byte)2;
		dy *= curFrame;
		switch(moveDir)
		{
			case 2:
			{
				break;
			}
			case 1:
			{
				dx = (byte)-dx;
				break;
			}
			case 5:
			{
				dx = (byte)-dx;
				dy = (byte)-dy;
				break;
			}
			case 6:
			{
				dy = (byte)-dy;
				break;
			}
		}

		return false;
	}

	public void release()
	{
		for(int i = 0; i < qImg; i++)
		imgCursor[i] = null;
	}
}

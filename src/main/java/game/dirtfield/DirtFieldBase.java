/*
 * Maps between logical game coordinates and a pixel terrain field, and holds the state its
 * subclasses share: per-column cached ground rows, the view origin and a random sky image. Logical
 * X spans 0 to Game.instance.mAspectRatio and logical Y spans 0 to 102400 (100 shifted left by
 * 10), each scaled to mPixelWidth and mPixelHeight with rows growing downward. getGroundLevel and
 * getAngle read only mCachedHeights, which subclasses fill through initCachedHeights and their own
 * edits. init must run before any conversion, since every conversion divides by the sizes it sets.
 */
package game.dirtfield;

import game.Game;
import game.Tank;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import tinbrain.GCanvas;
import tinbrain.RM;
import tinbrain.math3d.AutoBezier;
import tinbrain.math3d.Point2D;

public abstract class DirtFieldBase	 {

	public int mPixelWidth;
	public int mPixelHeight;
	
	/**
	 * Equals mAspectRatio after init, because ((w<<10)/w * a)>>10 reduces to a.
	 */
	public int mWidth;
	
	public int mViewX;
	public int mViewY;
	
	/**
	 * Per column, the row of the air pixel resting on the bottom solid run, or -1 when the column
	 * is solid to the top.
	 */
	protected short[]	mCachedHeights;
	
	private int 		mSkyImage;
	
	/**
	 * Scratch start and length written by the clamp helpers; read it straight after each call,
	 * because the next call overwrites it.
	 */
	protected int[] mOut = new int[2];

	public void init(int width, int height)
	{
		mPixelWidth = width;
		mPixelHeight = height;
		
		// Must precede the mWidth line, because dirtFieldToLogicalX multiplies by the aspect ratio
		// this sets.
		Game.instance.calcAspectRatio(width, height);
		
		mWidth = dirtFieldToLogicalX(mPixelWidth);
		
		mSkyImage = Game.instance.gamelayer_randomSky();
	}

	protected final void allocCachedHeights(int width)
	{
		mCachedHeights = new short[width];
		for (int c = 0; c < width; c++)
		{
			mCachedHeights[c] = 0;
		}
	}
	
	/**
	 * Places numSegments+1 control points evenly from x 0 to exactly mPixelWidth. With
	 * mPixelHeight 320, rangeHeight is 240 and the first y is 48 plus getRandom(0, 96); later
	 * points add mPixelHeight/4, so they sit lower at 128 plus that random part.
	 */
	protected final AutoBezier setupSpline()
	{
		AutoBezier bezier = new AutoBezier(450, false);

		int rangeHeight = mPixelHeight * 3 / 4;

		int height = (rangeHeight / 5) + GCanvas.getRandom(0, rangeHeight * 4 / 10);
		int x = 0;
		
		int numSegments = 2 + GCanvas.getRandom(0, 6);
		
		bezier.initBlank(numSegments+1);
		bezier.setPoint(0, 0, height);
		for (int r = 0; r < numSegments; r++)
		{
			x = (r == numSegments-1 ? mPixelWidth : x + (mPixelWidth / numSegments));
			height = (mPixelHeight/4) + ((rangeHeight / 5) + GCanvas.getRandom(0, rangeHeight * 4 / 10));
			
			bezier.setPoint(1 + r, x, height);
		}
		
		bezier.calculateWeights();
		
		return bezier;
	}
	
	public abstract void createSplineLandscape();
	public abstract void loadLandscapeFromFile(int textureId);
	
	public abstract boolean isSolid(int x, int y);
	public abstract int getGroundLevelForColumn(int column);
	/**
	 * Columns off the field read as row 0 before converting back.
	 */
	public final int getGroundLevel(int x)
	{
		int sx = logicalToDirtFieldX(x);
		int val = getCachedGroundLevelForColumn(sx);
		return dirtFieldToLogicalY(val);
	}
	
	/**
	 * Least-squares fit over cached rows sampled every 5 columns in [sx-5, sx+5), giving direction
	 * (Sxx - Sx²/n, Sxy - SxSy/n) in 10-bit fixed point. Samples at columns 95 and 100 on rows 200
	 * and 210 give (12800, 25600), a slope of 2 rows per column. With no samples it returns 0.
	 */
	public final int getAngle(int x)
	{
		int r = 5;
		int sx = logicalToDirtFieldX(x);
		int sy = 0;
		
		int sumX = 0;
		int sumY = 0;
		int sumXX = 0;
		int sumXY = 0;
		
		int count = 0;
		
		for (int c = Math.max(0, sx -  r); c < Math.min(sx + r, mPixelWidth-1); c+=r)
		{
			count++;
			
			sy = getCachedGroundLevelForColumn(c);
			
			// And also the edge
			if (!Game.instance.gamestate_atTitleScreen)
			{
				if ((c >= 32 && c < 87) || (c >= 393 && c < 448)) 
				{
					sy = Math.min(sy, 287);
				}
				else if (c >= 97 && c < 383)
				{
					sy = Math.min(sy, 297);
				}
				else if (c >= 87 && c < 97) 
				{
					sy = Math.min(sy, (287 + c) - 86);
				}
				else if (c >= 383 && c < 393) 
				{
					sy = Math.min(sy, (686- 6) - c);
				}
			}
			
			sumX += c;
			sumY += sy;
			sumXX += c*c;
			sumXY += c*sy;
		}
		
		long sumX10 = sumX << 10;
		long sumY10  = sumY << 10;
		long sumXX10  = sumXX<< 10;
		long sumXY10  = sumXY<< 10;
		if (count > 0)
		{
		    Point2D line = Point2D.getLocal(
		    		(int)(sumXX10 - ((sumX10*sumX10)>>10) / count),
		    		(int)(sumXY10 - ((sumX10*sumY10)>>10) / count));
		    
		    line.unit();
		    
		    int angle = Game.atan2(line.y, line.x);
		    
		    Point2D.freeLocal(line);
		    
			return angle;
		}
		
		return 0;
	}
	
	public abstract boolean update();

	public abstract boolean isReady();
	
	/**
	 * A view past the sky's edge shows its last window, and a sky smaller than the viewport is
	 * drawn at its own size.
	 */
	public final void renderSky(Graphics g)
	{
		
		int clipX  = Game.instance.viewportGetLeft();
		int clipY  = Game.instance.viewportGetTop();
		int width  = Game.instance.viewportGetWidth();
		int height = Game.instance.viewportGetHeight();
		int x = 0;
		int y = 0;
		
		Image sky = RM.getImage(mSkyImage);
		
		int bgX = mViewX;
		int bgY = mViewY;
		
		int skyW = sky.getWidth();
		
		getClampedCoordX(bgX, width, skyW, mOut);
		x = mOut[0];
		width = mOut[1];
		
		getClampedCoordY(bgY, height, Math.min(sky.getHeight(), mPixelHeight), mOut);
		y = mOut[0];
		height = mOut[1];
		
		g.drawRegion(
				sky,
				x,y,
				width,height,Sprite.TRANS_NONE, clipX, clipY, 0);
	}
	
	public abstract void render(Graphics g);
	
	public abstract void addClodAtColumn(int column, int r, int g, int b);

	public abstract void createCircle(int logicalX, int logicalY, int logicalRadius);

	public abstract void destroyCircle(int logicalX, int logicalY, int logicalRadius, int logicalDegrade);
	
	public abstract void createWall(int x, int width);
	
	/**
	 * Vertical position is ignored. A tank at x 500 with half-width 20 spans 480..520 and overlaps
	 * a blast at 530 with radius 20 (510..550).
	 */
	public static void checkForFallingTanks(int logicalX, int logicalRadius)
	{
		Game game = Game.instance;
		
		Tank[] players = game.gamestate_players;
		for (int i = 0; i < players.length; i++)
		{
			Tank gt = players[i];
			if (gt != null)
			{
				int tankCX = gt.x;
				int tankW = gt.logicalWidth() / 2;
				
				int tankLeft = tankCX - tankW;
				int tankRight = tankCX + tankW;
				
				int left = logicalX - logicalRadius;
				int right = logicalX + logicalRadius;
				if ((tankLeft >= left && tankLeft <= right) ||
					(tankRight >= left && tankRight <= right) ||
					(tankLeft <= left && tankRight >= right))
				{
					gt.falling = true;
				}
			}
		}
	}
	
	/**
	 * For screenX 500, width 240 and imgWidth 640 this gives start 400 and width 240; an image
	 * narrower than the window gives start 0 and its full width.
	 */
	protected static void getClampedCoordX(int screenX, int width, int imgWidth, int[] out)
	{
		screenX = Math.max(0, Math.min(screenX, imgWidth - width));
		width = Math.min(imgWidth, width);
	
		if (screenX + width > imgWidth)
		{
			width = imgWidth - screenX;
		}
		
		out[0] = screenX;
		out[1] = width;
	}
	
	protected final void getClampedCoordY(int screenY, int height, int imgHeight, int[] out)
	{
		getClampedCoordX(screenY, height, imgHeight, out);
	}

	/**
	 * Keeps the viewport from reaching past the field's right or bottom edge.
	 */
	public final void setViewTopLeft(int viewX, int viewY)
	{
		int x = GCanvas.clamp(viewX, 0, mPixelWidth - Game.instance.viewportGetWidth());
		int y = GCanvas.clamp(viewY, 0, mPixelHeight - Game.instance.viewportGetHeight());

		mViewX = x;
		mViewY = y;
	}
	
	public final int logicalToScreenX(int logical)
	{
		return logicalToDirtFieldX(logical) - mViewX + Game.instance.viewportGetLeft();
	}
	public final int logicalToScreenY(int logical)
	{
		return logicalToDirtFieldY(logical) - mViewY + Game.instance.viewportGetTop();
	}
	
	public final int logicalToDirtFieldX(int logical)
	{
		return (int)((((((long)logical << 10)/Game.instance.mAspectRatio) * mPixelWidth)) >> 10);
	}
	
	/**
	 * Division by 100 comes first, so 51200 becomes 512 * 320 >> 10, row 160 on a 320-row field.
	 */
	public final int logicalToDirtFieldY(int logical)
	{
		return (int)((((((long)logical << 10)/(100L<<10)) * mPixelHeight)) >> 10);
	}

	public final int dirtFieldToLogicalX(int x)
	{
		return (((x<<10)/mPixelWidth) * Game.instance.mAspectRatio) >> 10 ;
	}
	
	public final int dirtFieldToLogicalY(int y)
	{
		return ((y<<10)/mPixelHeight) * 100 ;
	}

	/**
	 * mCachedHeights must already be allocated; a fully solid column, level 0, is stored as -1.
	 */
	public final void initCachedHeights()
	{
		for (int c = 0; c < mPixelWidth; c++)
		{
			mCachedHeights[c] = (short) (getGroundLevelForColumn(c)-1);
		}
	}
	
	public final int getCachedGroundLevelForColumn(int column)
	{
		if (column >= 0 && column < mPixelWidth)
		{
			return mCachedHeights[column];
		}
		else 
		{
			return 0;
		}
	}
}

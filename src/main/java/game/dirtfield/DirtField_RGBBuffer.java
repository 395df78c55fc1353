/*
 * Keeps the terrain as one ARGB int per pixel in row-major order, where zero alpha is air and any
 * other alpha is dirt. A landscape comes from a random spline or from a 16-bit image. Blasts,
 * walls, added circles and clods edit pixels directly and raise each touched column's scan start
 * in mScanHeight. update then drops loose pixels one row per call and refreshes the cached ground
 * rows until every column holds -1 and isReady is true. render blits the buffer with alpha, so air
 * shows whatever was drawn beneath.
 */
package game.dirtfield;

import game.Game;

import javax.microedition.lcdui.Graphics;

import tinbrain.GCanvas;
import tinbrain.RM;
import tinbrain.math3d.AutoBezier;
import tinbrain.math3d.Point2D;

public final class DirtField_RGBBuffer extends DirtFieldBase {

	private int[] mField;
	/**
	 * Per column, the lowest row from which update scans upward; -1 marks a settled column that
	 * update skips.
	 */
	private short[] mScanHeight;
	
	private int mGroundTexture;
	private int mWallTexture;
	
	public final void init(int width, int height)
	{
		// Takes the argument, because mPixelWidth is assigned only inside super.init.
		allocCachedHeights(width);
		
		super.init(width, height);
		
		mField = new int[mPixelWidth * mPixelHeight];
		mWallTexture = 36;
		
		mScanHeight = new short[mPixelWidth];
	}
	
	/**
	 * Marks every column for a full scan from the bottom and rebuilds the cache, so a new
	 * landscape settles over the next update calls.
	 */
	private void reset()
	{
		for (int i = 0; i < mScanHeight.length; i++)
			mScanHeight[i] = (short) (mPixelHeight - 1);
		
		initCachedHeights();
	}

	/**
	 * Writes one opaque pixel one row above the cached air row of the deepest of this column and
	 * its neighbours; a strictly deeper neighbour wins, and the left one wins a tie between the
	 * two neighbours. With rows l 150, m 148 and r 150, the pixel goes to the left column at row
	 * 149. Off-field neighbours read 0 and never win; mScanHeight is left unchanged.
	 */
	public final void addClodAtColumn(int column, int r, int g, int b)
	{
		if (column < 0 || column >= mPixelWidth) { return; }
		
		int column_l = column - 1;
		int column_r = column + 1;
		int column_s = column;
		
		int height_l = getCachedGroundLevelForColumn(column_l);
		int height_m = getCachedGroundLevelForColumn(column_s);
		int height_r = getCachedGroundLevelForColumn(column_r);
		
		int targetHeight = height_m;
		
		if (height_l > height_m && height_l >= height_r)
		{
			column_s = column_l;
			targetHeight = height_l;
		}
		else if (height_r > height_m && height_r >= height_l)
		{
			column_s = column_r;
			targetHeight = height_r;
		}
		
		int targetY = targetHeight - 1;
		
		if (targetY >= 0)
		{
			int pos = targetY * mPixelWidth+ column_s;
			
			mField[pos] = (0xff000000)| (r&0xff)<<16 | (g&0xff)<<8 | (b&0xff)<<0;
		}
	}
	
	/**
	 * Fills only air inside the circle with wall texture, and the radius uses the X scale on both
	 * axes. Each column is walked bottom to top, so its first in-circle pixel is the lowest.
	 */
	public final void createCircle(int x, int y, int radius)
	{
		int[] field = mField;
		
		int w = RM.getWidth(mWallTexture);
		int h = RM.getHeight(mWallTexture);
		int[] wall = RM.getInts(mWallTexture);
		
		checkForFallingTanks(x,radius);
		
		int splosionCX = logicalToDirtFieldX(x);
		int splosionCY = logicalToDirtFieldY(y);
		
		int width = logicalToDirtFieldX(radius);
		
		int startX = Math.max(0, splosionCX - width);
		int endX   = Math.min(mPixelWidth-1, splosionCX + width);
		
		int startY = Math.max(0, splosionCY - width);
		int endY   = Math.min(mPixelHeight-1, splosionCY + width);
		
		int index = startX + (endY * mPixelWidth);
		
		for (int c = startX; c <= endX; c++)
		{
			int idx = index;
			boolean empty = false;
			
			for (int r = endY; r >= startY; r--)
			{
				int xdiff = c - splosionCX;
				int ydiff = r - splosionCY;
				
				int dist = GCanvas.sqrt(((xdiff*xdiff) + (ydiff*ydiff))<<10)>>10;
				
				if (dist < width)
				{
					// r falls as the loop climbs, so the cache ends at the circle's top row
					// whenever that is above the old surface.
					mCachedHeights[c] = (short) Math.min(r, mCachedHeights[c]);
					if (!empty)
					{
						empty = true;
						
						// If air lies under the circle's lowest pixel, settling must start at the
						// air row above the next solid pixel down, so the new dirt falls into that
						// gap; the guard on r keeps the index + mPixelWidth access inside the
						// field.
						if (r < mPixelHeight - 1)
						{
							if ((field[idx + mPixelWidth] & 0xFF000000) == 0)
							{
								for (int v = r + 1; v < mPixelHeight; v++)
								{
									if ((field[c + v*mPixelWidth]&0xff000000) != 0)
									{
										mScanHeight[c] = (short) Math.max(mScanHeight[c], (v - 1) );
										break;
									}
								}
							}
						}
					}
					
					if ((field[idx]&0xff000000) == 0)
					{
						int wallIndex = (c % w) + (r % h) * w;
						
						field[idx] = (0xff000000) | wall[wallIndex];
					}
				}
				
				idx -= mPixelWidth;
			}
			
			index++; // move across line
		}
	}

	/**
	 * Samples the curve at fixed-point parameters from 0 to (numSegments+1)<<10 in steps of 10.
	 * Each step fills the columns from the previous sample's x up to the current x, from the
	 * surface row down to the bottom. Texture rows count from the surface, so the texture follows
	 * the ground's contour.
	 */
	public final void createSplineLandscape()
	{
		AutoBezier bezier = setupSpline();
		
		clear();
		
		int px1 = 0;
		int leftHeight = 0;
		
		int numSegments = bezier.mNumSegments;
		
		mGroundTexture = GCanvas.getRandom(Game.instance.getRuleValueInt(20), Game.instance.getRuleValueInt(21));
		
		int w = RM.getWidth(mGroundTexture);
		int h = RM.getHeight(mGroundTexture);
		
		int[] ground = RM.getInts(mGroundTexture);

		int step = 10;
		Point2D point = new Point2D();
		
		int[] field = mField;
		
		int rawHeight = 0;
		
		for (int r = 0; r < (((numSegments+1) << 10)); r += step)
		{
			bezier.getPoint2D(r, point);

			if (point.x >= px1)
			{
				leftHeight = Math.max(0, Math.min(point.y, mPixelHeight - 1));
				
				rawHeight = point.y;
			}
			else
			{
				// When the curve steps back left, the previous unclamped y is reused.
				leftHeight = rawHeight;
			}
			
			if (point.x >= 0)
			{
				for (int i = px1; i < Math.min(point.x, mPixelWidth); i++)
				{
					int top = i + leftHeight*mPixelWidth;
					for (int j = 0; j < mPixelHeight - leftHeight; j++)
					{
						field[top] = 0xFF000000|ground[(i % w) + (j % h) * w];
						top += mPixelWidth;
					}
				}
			}
			px1 = point.x;
		}
		
		// Columns right of the last sample take the last height.
		for (int k = px1; k < mPixelWidth; k++)
		{
			int top = k + leftHeight*mPixelWidth;
			for (int j = 0; j < mPixelHeight - leftHeight; j++)
			{
				field[top] = 0xFF000000|ground[(k % w) + (j % h) * w];
				top += mPixelWidth;
			}
		}

		reset();
	}

	/**
	 * pixelY is 80% of the field height, and at most pixelY image rows are copied, starting with
	 * the image's top row. On a 320-row field (pixelY 256), a 200-row image fills rows 120..319,
	 * and a 300-row image fills rows 64..319 with its first 256 rows.
	 */
	public final void loadLandscapeFromFile(int imageId)
	{
		int w = RM.getWidth(imageId);
		int h = RM.getHeight(imageId);
		
		clear();
		
		int originY = 80;
		
		int pixelY = mPixelHeight*originY / 100;
		// first destination row of the image
		int pixelH = Math.max(0, pixelY - h) + Math.max(0, mPixelHeight - pixelY);
		
		int[] field = mField;

		int fieldw = mPixelWidth;
		
		int indexDest = pixelH * fieldw;
		int lengthW = mPixelWidth;
		
		int indexSrc = 0;
		
		if (w != lengthW)
		{
			short[] buffer = RM.getShorts(imageId);
			
			for (int y = 0, iter = Math.min(h, pixelY); y < iter; y++ )
				{
					// Centres the image: a wider image skips half its extra columns, and a
					// narrower one starts half the gap in.
					int stepX = Math.max(0, (w - lengthW) >> 1);
					int clipXForSource = Math.max(0, (lengthW - w) >> 1);
					
					int length = Math.min(w, lengthW);
					int i = indexSrc + stepX;
					int j = indexDest + clipXForSource;
					
					for (int x = 0; x < length; x++ )
					{
						int c = buffer[i++];
						// Copies each 4-bit colour nibble into both halves of its byte, so 0xF80F
						// becomes 0xFF8800FF; a zero alpha nibble stays zero and loads as air.
						int argb = ((c&0xf000) << 16) | ((c&0xf00) << 12) | ((c&0xf0) << 8) | ((c&0xf) << 4);
						argb |= argb >> 4;
						
						field[j++] = argb;
					}
					
					indexDest += fieldw;
					indexSrc += w;
				}
		}
		else
		{
			// Equal widths make the rows contiguous in both buffers, so a single linear copy
			// suffices.
			int length = Math.min(w, mPixelWidth) * (Math.min(h, pixelY));
			int i = indexSrc;
			int j = indexDest;
			
			short[] buffer = RM.getShorts(imageId);
			
			for (int x = 0; x < length; x++)
			{
				int c = buffer[i++];
				int argb = ((c&0xf000) << 16) | ((c&0xf00) << 12) | ((c&0xf0) << 8) | ((c&0xf) << 4);
				argb |= argb >> 4;
				
				field[j++] = argb;
			}
		}
		
		reset();
	}
	
	/**
	 * Fills every air pixel in the columns from x1 - w1/2 to x1 + w1/2, over the full height, with
	 * wall texture.
	 */
	public final void createWall(int x, int width)
	{
		int w = RM.getWidth(mWallTexture);
		int h = RM.getHeight(mWallTexture);
		int[] wall = RM.getInts(mWallTexture);
		
		int[] field = mField;

		int x1 = logicalToDirtFieldX(x);
		int w1 = logicalToDirtFieldX(width);
		
		int startX = Math.max(0, x1 - w1 / 2);
		int endX = Math.min(mPixelWidth - 1, x1 + w1 / 2);

		for (int c = startX; c <= endX; c++)
		{
			for (int r = mPixelHeight - 1; r >= 0; r--)
			{
				int index = c + r * mPixelWidth;
				
				if ((field[index] & 0xFF000000) == 0)
				{
					int color = (0xFF000000) | wall[(c % w) + (r % h) * w]; 
					field[index] = color;
					mCachedHeights[c] = -1; // solid up to the top, like a full column in initCachedHeights
				}
			}
		}
	}
	
	
	/**
	 * Clears dirt within radius and halves the colour of dirt in the ring out to radius + power;
	 * tanks are checked against the inner radius only. Each column's lowest affected row raises
	 * its scan start, so update re-settles what remains above.
	 */
	public final void destroyCircle(int x, int y, int radius, int power)
	{
		int[] field = mField;
		checkForFallingTanks(x,radius);
		
		int splosionCX = logicalToDirtFieldX(x);
		int splosionCY = logicalToDirtFieldY(y);

		int width = logicalToDirtFieldX(radius);
		int width2= logicalToDirtFieldX(radius + power);
		
		int startX = Math.max(0, splosionCX - width2);
		int endX   = Math.min(mPixelWidth-1, splosionCX + width2);
		
		int startY = Math.max(0, splosionCY - width2);
		int endY   = Math.min(mPixelHeight-1, splosionCY + width2);
		
		int index = startX + (endY * mPixelWidth);
		
		for (int c = startX; c <= endX; c++)
		{
			int idx = index;
			boolean empty = false;
			
			for (int r = endY; r >= startY; r--)
			{
				int xdiff = c - splosionCX;
				int ydiff = r - splosionCY;
				
				int dist = GCanvas.sqrt(((xdiff*xdiff) + (ydiff*ydiff))<<10)>>10;
				
				if (dist < width)
				{
					if (!empty)
					{
						empty = true;
						mScanHeight[c] = (short) Math.max(mScanHeight[c], r);
					}
					
					if ((field[idx]&0xff000000) != 0)
					{
						field[idx] = 0;
					}
				}
				else if (dist < width2)
				{
					if (!empty)
					{
						empty = true;
						mScanHeight[c] = (short) Math.max(mScanHeight[c], (r));
					}

					if ((field[idx]&0xff000000) != 0)
					{
						int pixel = field[idx];
						
					    // Masking each channel's low bit first stops it spilling into the next
					    // channel: 0xFF80C0FF becomes 0xFF40607F.
					    int halved = (pixel & 0xfefefe) >> 1;
					    int result = (pixel & 0xff000000) | halved;
					    
					    field[idx] = result;
					}
				}
				
				idx -= mPixelWidth;
			}
			
			index++; // move across line
		}

	}

	/**
	 * Returns one below the lowest air pixel, the top row of the bottom solid run. A column with
	 * air in its bottom row returns mPixelHeight; an all-solid or off-field column returns 0.
	 */
	public final int getGroundLevelForColumn(int x)
	{
		int h = mPixelHeight;
		int w = mPixelWidth;
		
		int[] field = mField;
		
		if (x >= 0 && x < w)
		{
			int position = x + (h-1) * w;
			
			for (int c = h - 1; c >= 0; c--)
			{
				int color = (field[position]&0xFF000000);
				if (color == 0)
				{
					return c + 1;
				}
				position -= w;
			}
		}
		
		return 0;
	}
	
	/**
	 * True only once update has found every column with nothing left to fall.
	 */
	public final boolean isReady()
	{
		for (int c = 0; c < mPixelWidth; c++)
		{
			if (mScanHeight[c] != -1)
			{
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * Above the top is air, below the bottom is solid, and columns off either side are air.
	 */
	public final boolean isSolid(int logicalX, int logicalY)
	{
		int x = logicalToDirtFieldX(logicalX);
		int y = logicalToDirtFieldY(logicalY);
		if (y < 0)
		{
			return false;
		}
		if (y >= mPixelHeight)
		{
			return true;
		}
		
		int w = mPixelWidth;
		
		if (x >= 0 && x < w)
		{
			int position = x + y * w;

			int color = (mField[position]&0xFF000000);

			return color != 0;
		}
		
		return false;
	}

	public final void render(Graphics g)
	{
		int bgX = mViewX;
		int bgY = mViewY;
		
		int x = 0;
		int y = 0;
		int width  = mPixelWidth;
		int height = mPixelHeight;
		
		getClampedCoordX(bgX, Game.instance.viewportGetWidth(), mPixelWidth, mOut);
		x = mOut[0];
		width = mOut[1];
		getClampedCoordY(bgY, Game.instance.viewportGetHeight(), mPixelHeight, mOut);
		y = mOut[0];
		height = mOut[1];
		
		int offset = x + (y * mPixelWidth);
		int scanLength = mPixelWidth;
		
		int clipX  = Game.instance.viewportGetLeft();
		int clipY  = Game.instance.viewportGetTop();
		
		g.drawRGB(mField, offset, scanLength, clipX, clipY, width, height, true);
	}
	
	/**
	 * Scans each column upward from its scan start and moves every solid pixel with air below it
	 * down one row. empty is not cleared when a pixel moves, so everything above a gap shifts down
	 * together by one row per call.
	 */
	public final boolean update()
	{
		boolean areCachedHeightsDirty = false;
		
		int[] field = mField;
		
		for (int c = 0; c < mPixelWidth; c++)
		{
			boolean empty = false;
			boolean somethingFell = false;
			
			int highestBlock = mPixelHeight;
			int lowestBlock = -1;
			
			int startY = Math.min(mScanHeight[c], mPixelHeight - 1);
			
			int offset = c + startY * mPixelWidth;
			
			int w = mPixelWidth;
			
			for (int r = startY; r >= 0; r--, offset -= w)
			{
				boolean isEmpty = (field[offset] & 0xFF000000) == 0;
				
				if (!isEmpty && empty)
				{
					somethingFell = true;
					
					field[offset + w] = field[offset];
					field[offset] = 0;
					
					highestBlock = Math.min(highestBlock, r);
					lowestBlock = Math.max(lowestBlock, r + 1);
				}
				else
				{
					// air directly above ground: update the cached height
					if (isEmpty && !empty)
					{
						// Air on solid ground or on the field bottom is the top of a resting
						// stack, and its row becomes the cached ground row.
						if (r == mPixelHeight - 1 || (field[offset + w] & 0xFF000000) != 0)
						{
							areCachedHeightsDirty = true;
							mCachedHeights[c] = (short) r;
						}
					}
					
					empty = isEmpty;
				}
			}
			
			// A column that moved nothing is skipped from now on; one that moved keeps its scan
			// start for the next call.
			if (!somethingFell)
			{
				mScanHeight[c] = -1;
			}
			
			areCachedHeightsDirty |= somethingFell;
		}
		
		// True when any cached row was rewritten or any pixel fell.
		return areCachedHeightsDirty;
	}
	
	/**
	 * Sets every pixel to air.
	 */
	private void clear()
	{
		for (int r = 0, offset = 0; r < mPixelHeight; r++)
		{
			for (int c = 0; c < mPixelWidth; c++, offset++)
			{
				mField[offset] = 0;
			}
		}
	}

}

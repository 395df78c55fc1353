package game;

import game.dirtfield.DirtFieldBase;

import tinbrain.RM;

/**
 * A sprite of the game field: a row of the sprite table (81) placed in logical coordinates. Its
 * size comes from the table in logical units; render() hands it to the game's SpriteRenderer
 * in screen pixels.
 */
public final class GameSprite {
	public final int	id;
	public final int	logicalWidth;
	public final int	logicalHeight;
	public int			x;
	public int			y;
	public int			angle;		// degrees, 0 = up, clockwise

	public GameSprite(int id) {
		this.id = id;
		logicalWidth = RM.getValue(81, id, 0);
		logicalHeight = RM.getValue(81, id, 1);
	}

	/**
	 * queues the sprite for drawing
	 * 
	 * @param tint
	 *            ARGB factors for its colour (-1 keeps the colour)
	 */
	public final void render(int tint) {
		DirtFieldBase field = Game.instance.gamefield_dirtField;
		Game.instance.mSpriteRenderer.draw(id, field.logicalToScreenX(x), field.logicalToScreenY(y), field.logicalToDirtFieldX(logicalWidth),
			field.logicalToDirtFieldY(logicalHeight), angle, tint);
	}
}

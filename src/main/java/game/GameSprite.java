/*
 * Holds one sprite's id, its logical position, size and angle, and draws it through the game's
 * sprite renderer. The constructor reads the pixel size from the renderer and converts it to
 * logical units through the dirt field. render maps the logical position to screen pixels and
 * turns the angle into a direction vector. An id of -1 skips both steps.
 */
package game;

import telvavio.math3d.Point2D;

public final class GameSprite
{
	public int id;

	int logicalWidth;
	int logicalHeight;

	int x, y;
	int pixelWidth, pixelHeight;
	int angle;

	public final void render(int colorMask)
	{
		if (id != -1)
		{
			int x = Game.instance.logicalToScreenX(this.x);
			int y = Game.instance.logicalToScreenY(this.y);

			// The angle is negated and offset by 90 before sin/cos, so angle 0 gives the direction
			// (fastSin(90), fastCos(90)).
			int spriteAngle = (-angle + 90);

			Point2D pos = Point2D.getLocal(x, y);
			Point2D direction = Point2D.getLocal(Game.fastSin(spriteAngle), Game.fastCos(spriteAngle));
			Game.instance.mSpriteRenderer.drawSpriteRotated(id, direction, pos, colorMask);
			// Both points came from getLocal above and are handed back once the draw is done.
			Point2D.freeLocal(direction);
			Point2D.freeLocal(pos);
		}
	}

	public GameSprite(int id) { init(id); }
	private void init(int id)
	{
		this.id = id;

		if (this.id != -1)
		{
			pixelWidth  = Game.instance.mSpriteRenderer.getWidth(this.id);
			pixelHeight = Game.instance.mSpriteRenderer.getHeight(this.id);
			logicalWidth = Game.instance.gamefield_dirtField.dirtFieldToLogicalX(pixelWidth);
			logicalHeight = Game.instance.gamefield_dirtField.dirtFieldToLogicalY(pixelHeight);
		}
	}
}

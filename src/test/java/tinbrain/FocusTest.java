package tinbrain;

import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import org.junit.Test;

import game.Game;
import game.Tank;

public class FocusTest {
	static int pixel(int x, int y) throws Exception {
		Field f = GCanvas.class.getDeclaredField("sBuffer");
		f.setAccessible(true);
		int[] argb = new int[1];
		((Image) f.get(null)).getRGB(argb, 0, 1, x, y, 1, 1);
		return argb[0] & 0xFFFFFF;
	}

	@Test
	public void comingBackRedrawsSetsSoftKeysAndDropsTouches() throws Exception {
		Phone.start();
		Phone.startRound(1, 1);
		// the game skips the touches made before its first look at them
		Phone.touch(3, 0, 0);
		Phone.frames(30);
		Game game = Phone.game();
		Tank t = game.gamestate_currentPlayer();
		// a mark on the weapon bar stays until the HUD is redrawn
		int y = GCanvas.getHeight() - GCanvas.getFontHeight(0) - 6;
		javax.microedition.lcdui.Graphics g = GCanvas.getBufferGraphics();
		g.setColor(0xFF00FF);
		g.fillRect(0, y, 3, 1);
		Phone.frames(1);
		assertEquals(0xFF00FF, pixel(1, y));
		GCanvas.setSoftButton(-1, -1);
		// away: a touch straight above the tank
		int x = game.gamefield_dirtField.logicalToScreenX(t.x);
		t.setAngle(90);
		Phone.touch(1, x, game.viewportGetTop() + 1);
		GCanvas.focus(true);
		// stop the loop that focus(true) started, and let a frame it began end
		GCanvas.focus(false);
		Thread.sleep(100);
		Phone.frames(1);
		assertNotEquals(0xFF00FF, pixel(1, y));
		assertEquals(10, GCanvas.sSoftLeft);
		assertEquals(11, GCanvas.sSoftRight);
		assertEquals(90, t.angle);
		Phone.touch(1, x, game.viewportGetTop() + 1);
		Phone.frames(1);
		assertNotEquals(90, t.angle);
	}
}

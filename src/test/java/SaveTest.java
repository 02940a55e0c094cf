import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

// The host closing the game saves; the next start resumes where the player left (headless, the
// host keeps the record store in memory, and Exit, which also quits the host's context, empties it)
public class SaveTest {
	@Test
	public void resumesWhereThePlayerLeft() throws Exception {
		GameCanvas c = GameHost.start();
		GameHost.openTheWay(c);
		Unit g = GameHost.guard(c, 0);
		for (int i=0; i<200 && !g.isAt(4, 2); i++) c.tick(GameHost.FRAME);
		// Three shots, 1 s apart, lay the guard down.
		for (int i=0; i<3; i++) {
			c.keyPressed(c.getKeyCode(Canvas.FIRE));
			GameHost.frames(c, 20);
		}
		assertTrue(g.fainted);
		GameHost.press(c, Canvas.DOWN);
		GameHost.press(c, Canvas.RIGHT);
		GameHost.press(c, Canvas.RIGHT);
		GameHost.press(c, Canvas.RIGHT);
		assertEquals(1, c.currentRoom);
		// Time the guard has left to lie, measured against the clock before the last frame.
		long left = g.deadline - c.lastGameTime, clock = c.gameTime;
		// Closing the game saves it.
		c.midlet.destroyApp(true);

		GameCanvas d = GameHost.start();
		assertNotSame(c, d);
		Unit p = d.playerActor;
		assertEquals(1, d.currentRoom);
		assertArrayEquals(new byte[] {0, 2}, p.cell);
		assertEquals(3, p.facing);
		assertEquals(12, p.ammo);
		// The clock resumes from the saved value, not from 0.
		assertTrue(d.gameTime >= clock);
		assertEquals(1, d.items.size());
		assertTrue(GameHost.guard(d, 1).chasing);

		// Room 0 as it was left: the block lowered, the pickup taken, the guard down with its time left
		GameHost.press(d, Canvas.LEFT);
		GameHost.press(d, Canvas.LEFT);
		assertEquals(0, d.currentRoom);
		assertFalse(d.blockStanding[0]);
		assertTrue(d.board.isWalkable(4, 2));
		assertTrue(d.board.isFlagBit(3, 0));
		Unit g0 = GameHost.guard(d, 0);
		assertTrue(g0.fainted);
		assertArrayEquals(new byte[] {4, 2}, g0.cell);
		// Within 3 s of what was left when saved.
		assertTrue(Math.abs(g0.deadline - d.gameTime - left) < 3000);

		// Up with no energy left, it is stored so; back in room 0 it lies a frame, with no time to show
		while (g0.fainted) d.tick(GameHost.FRAME);
		// Out and back, so room 0 is rebuilt from the stored record.
		GameHost.press(d, Canvas.RIGHT);
		GameHost.press(d, Canvas.RIGHT);
		GameHost.press(d, Canvas.LEFT);
		GameHost.press(d, Canvas.LEFT);
		assertTrue(GameHost.guard(d, 0).fainted);
		// Painting must not fail with this guard.
		d.paint(Image.createImage(d.getWidth(), d.getHeight()).getGraphics());
	}
}

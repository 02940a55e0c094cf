import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

// Room 0's guard hears the player, chases and fights; both are knocked out and get up again
public class GuardTest {
	@Test
	public void fightKnockOutAndGetUp() throws Exception {
		GameCanvas c = GameHost.start();
		Unit p = c.playerActor;
		Unit g = GameHost.guard(c, 0);
		GameHost.openTheWay(c);
		assertTrue(g.chasing);
		assertTrue(c.chaseFollows);
		// Up to 10 s for the guard to step onto the lowered block's cell next to the player.
		for (int i=0; i<200 && !g.isAt(4, 2); i++) c.tick(GameHost.FRAME);

		// FIRE at the guard it faces: one ammo and a cue a hit; three hits lay it down
		c.keyPressed(c.getKeyCode(Canvas.FIRE));
		// One of 15 spent.
		assertEquals(14, p.ammo);
		assertTrue(g.hurting);
		// The hit cue, played as note 197 & 0x7F = 69.
		assertEquals(new Integer(197), c.soundQueue.lastElement());
		c.tick(GameHost.FRAME);
		// One tick drains the whole queue.
		assertTrue(c.soundQueue.isEmpty());
		for (int i=0; i<2; i++) {
			// 20 frames: 1 s between shots.
			GameHost.frames(c, 20);
			c.keyPressed(c.getKeyCode(Canvas.FIRE));
		}
		assertEquals(12, p.ammo);
		for (int i=0; i<20 && !g.fainted; i++) c.tick(GameHost.FRAME);
		assertTrue(g.fainted);
		assertFalse(g.hurting);

		// It gets up 20 s later, dropping the chase for its post
		long down = c.gameTime;
		while (g.fainted) c.tick(GameHost.FRAME);
		// Over 20 s, at most two frames late.
		assertTrue(c.gameTime - down > 20000 && c.gameTime - down <= 20000 + 2 * GameHost.FRAME);
		assertFalse(g.chasing);
		// (4, 4) is where it started.
		assertArrayEquals(new byte[] {4, 4}, g.goalCell);

		// Seen again, the player is beaten down: its energy drops a hit at a time
		int hits = 0;
		// e is re-read each frame, so each drop counts as one hit.
		for (int i=0, e=p.energy; i<2000 && !p.fainted; i++, e=p.energy) {
			c.tick(GameHost.FRAME);
			if (p.energy < e) hits++;
		}
		assertTrue(p.fainted);
		assertTrue(hits >= 3);

		// The guard leaves the knocked-out player, walks to its post and goes back on its own trail
		down = c.gameTime;
		// route stays -99 while it is off its trail; up to 15 s.
		for (int i=0; i<300 && g.route == -99; i++) c.tick(GameHost.FRAME);
		assertArrayEquals(new byte[] {4, 4}, g.cell);
		assertEquals(0, g.route);
		assertFalse(g.chasing);
		assertTrue(p.fainted);

		// The player gets up 20 s after going down
		while (p.fainted) c.tick(GameHost.FRAME);
		assertTrue(c.gameTime - down > 20000);
	}
}

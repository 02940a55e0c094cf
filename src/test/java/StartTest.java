/*
 * Starts the game and checks its first state: the player on its start cell in room 0, one guard on
 * its post at (4, 4) on trail 0, and the block standing on (4, 2). It then runs frames and follows
 * the guard along its trail.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {
	@Test
	public void startsInTheFirstRoomWithItsGuardOnPatrol() throws Exception {
		GameCanvas c = GameHost.start();
		LevelData b = c.board;
		assertEquals(0, c.currentRoom);
		assertEquals(0, c.playerActor.ownerId);
		assertArrayEquals(new byte[] {5, 0}, c.playerActor.cell);
		assertEquals(0, c.playerActor.facing);
		assertTrue(b.isOccupied(5, 0));

		assertEquals(1, c.actors.size());
		Unit g = GameHost.guard(c, 0);
		assertArrayEquals(new byte[] {4, 4}, g.cell);
		assertTrue(b.isOccupied(4, 4));
		assertEquals(0, g.route);

		// The block stands on (4, 2) and blocks it; obstacle tiles block theirs
		assertTrue(c.blockStanding[0]);
		assertEquals(0x42, c.blockCells[0]);
		assertFalse(b.isWalkable(4, 2));
		assertFalse(b.isWalkable(3, 2));
		assertTrue(b.isWalkable(3, 3));

		// Along its trail: to (2, 4), a look round, then (2, 3)
		GameHost.frames(c, 20);
		assertArrayEquals(new byte[] {2, 4}, g.cell);
		boolean turned = false;
		// Up to 200 frames while the guard stays on row 4, noting whether it was ever scripted
		// before it steps to (2, 3).
		for (int i=0; i<200 && g.cell[1] == 4; i++) {
			c.tick(GameHost.FRAME);
			turned |= g.scripted;
		}
		assertTrue(turned);
		assertArrayEquals(new byte[] {2, 3}, g.cell);
		assertFalse(b.isOccupied(2, 4));
	}
}

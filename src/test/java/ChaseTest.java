import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

// A chase follows the player into room 1; the guard left chasing in room 0 is stored and comes back
// chasing, on no trail (storeRecord once stored a route-less guard as on trail 5, which room 0 lacks)
public class ChaseTest {
	@Test
	public void chaseFollowsIntoTheNextRoomAndBack() throws Exception {
		GameCanvas c = GameHost.start();
		GameHost.openTheWay(c);
		assertTrue(GameHost.guard(c, 0).chasing);
		// From (4, 1): down onto the lowered block's cell, then right out of room 0.
		GameHost.press(c, Canvas.DOWN);
		GameHost.press(c, Canvas.RIGHT);
		GameHost.press(c, Canvas.RIGHT);
		GameHost.press(c, Canvas.RIGHT);
		assertEquals(1, c.currentRoom);
		Unit g1 = GameHost.guard(c, 1);
		assertTrue(g1.chasing);
		// Room 1's guard chases the same player object.
		assertSame(c.playerActor, g1.target);

		// The first press turns, the second walks out left.
		GameHost.press(c, Canvas.LEFT);
		GameHost.press(c, Canvas.LEFT);
		assertEquals(0, c.currentRoom);
		Unit g0 = GameHost.guard(c, 0);
		assertTrue(g0.chasing);
		assertEquals(-99, g0.route);
	}
}

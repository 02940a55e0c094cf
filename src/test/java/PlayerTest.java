import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

// The player's jobs through the canvas's keys and frame loop: walking, speed, walls and tiles,
// the locked exit, the pickup, the switch and its block, and the exit to room 1 and back
public class PlayerTest {
	@Test
	public void walksThroughRoomZeroIntoRoomOneAndBack() throws Exception {
		GameCanvas c = GameHost.start();
		Unit p = c.playerActor;
		LevelData b = c.board;

		// 0 cycles the speed: walk, run, sneak
		c.keyPressed(Canvas.KEY_NUM0);
		// Starting at 1 (walk): 2 (run), then 0 (sneak).
		assertEquals(2, p.speed);
		c.keyPressed(Canvas.KEY_NUM0);
		assertEquals(0, p.speed);

		// An arrow first turns, then walks; the wall stops the player
		GameHost.press(c, Canvas.UP);
		// The first press only turns.
		assertEquals(1, p.facing);
		assertArrayEquals(new byte[] {5, 0}, p.cell);
		GameHost.press(c, Canvas.UP);
		// Row 0 lies against the back wall.
		assertArrayEquals(new byte[] {5, 0}, p.cell);
		GameHost.press(c, Canvas.LEFT);
		GameHost.press(c, Canvas.LEFT);
		GameHost.press(c, Canvas.LEFT);
		// One turn, then two steps.
		assertArrayEquals(new byte[] {3, 0}, p.cell);
		// Occupancy moves with the player.
		assertFalse(b.isOccupied(5, 0));
		assertTrue(b.isOccupied(3, 0));

		// An obstacle tile stops it
		GameHost.press(c, Canvas.DOWN);
		GameHost.press(c, Canvas.DOWN);
		GameHost.press(c, Canvas.DOWN);
		// Turn, one step; the tile on (3, 2) stops the third.
		assertArrayEquals(new byte[] {3, 1}, p.cell);

		// The locked exit stops it and says so
		GameHost.press(c, Canvas.UP);
		GameHost.press(c, Canvas.UP);
		GameHost.press(c, Canvas.UP);
		// The locked exit above (3, 0) keeps the player in room 0.
		assertArrayEquals(new byte[] {3, 0}, p.cell);
		assertEquals(0, c.currentRoom);
		assertEquals("The exit is locked.", c.message);

		// The pickup is taken once, and carried
		GameHost.press(c, Canvas.LEFT);
		// After the turn, three steps onto the pickup.
		for (int i=0; i<3; i++) GameHost.press(c, Canvas.LEFT);
		assertArrayEquals(new byte[] {0, 0}, p.cell);
		assertEquals(1, c.items.size());
		assertTrue(b.isFlagBit(3, 0));
		assertTrue(b.isFlagBit(3, 1));
		// Off the pickup and back onto it: no second item.
		GameHost.press(c, Canvas.DOWN);
		GameHost.press(c, Canvas.DOWN);
		GameHost.press(c, Canvas.UP);
		GameHost.press(c, Canvas.UP);
		assertEquals(1, c.items.size());

		// The switch lowers and raises the block, which frees and blocks its cell
		GameHost.press(c, Canvas.DOWN);
		GameHost.press(c, Canvas.DOWN);
		assertArrayEquals(new byte[] {0, 1}, p.cell);
		// FIRE on the switch's cell toggles block slot 0.
		GameHost.press(c, Canvas.FIRE);
		assertFalse(c.blockStanding[0]);
		assertTrue(b.isWalkable(4, 2));
		GameHost.press(c, Canvas.FIRE);
		assertTrue(c.blockStanding[0]);
		assertFalse(b.isWalkable(4, 2));
		// A third press lowers it again for the way through.
		GameHost.press(c, Canvas.FIRE);

		// Through the block's cell and the open exit: room 1, on the arrival cell, with its guard
		GameHost.press(c, Canvas.RIGHT);
		// Four steps to (4, 1), then down onto the block's cell.
		for (int i=0; i<4; i++) GameHost.press(c, Canvas.RIGHT);
		GameHost.press(c, Canvas.DOWN);
		GameHost.press(c, Canvas.DOWN);
		GameHost.press(c, Canvas.RIGHT);
		GameHost.press(c, Canvas.RIGHT);
		assertArrayEquals(new byte[] {5, 2}, p.cell);
		// Stepping past column 5 leaves by the open exit.
		GameHost.press(c, Canvas.RIGHT);
		assertEquals(1, c.currentRoom);
		assertEquals(1, p.ownerId);
		assertArrayEquals(new byte[] {0, 2}, p.cell);
		// Facing right is kept from the step out.
		assertEquals(3, p.facing);
		assertEquals(1, c.actors.size());
		// Only room 1's guard, entry 1, is spawned.
		assertEquals(1, ((Unit)c.actors.elementAt(0)).entryIndex);

		// And back, in front of room 0's exit, with room 0's guard where it was left
		GameHost.press(c, Canvas.LEFT);
		GameHost.press(c, Canvas.LEFT);
		assertEquals(0, c.currentRoom);
		assertArrayEquals(new byte[] {5, 2}, p.cell);
		// Guard 0 belongs to room 0 again.
		assertEquals(0, GameHost.guard(c, 0).ownerId);
		// The lowered block survived the round trip.
		assertFalse(c.blockStanding[0]);
	}
}

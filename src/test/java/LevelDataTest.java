import static org.junit.Assert.*;

import org.junit.Test;

// LevelData reading the shipped level 0, as the running game loaded it
public class LevelDataTest {
	@Test
	public void readsTheShippedLevel() throws Exception {
		LevelData b = GameHost.start().board;
		assertEquals(2, b.getRecordCount());

		// Header and guard entries
		assertEquals(0, b.getStartRoom());
		byte[] start = new byte[2];
		b.getStartCell(start);
		assertArrayEquals(new byte[] {5, 0}, start);
		assertEquals(0, b.getStartFacing());
		assertEquals(1, b.getHeaderD());
		assertEquals(2, b.getHeaderE());
		assertEquals(1, b.getHeaderNibble(0));
		assertEquals(2, b.getHeaderNibble(1));
		assertEquals(2, b.getEntryCount());
		int[] at = new int[2];
		b.getEntryCoords(1, at);
		assertEquals(1, b.getEntryByte(1));
		assertArrayEquals(new int[] {1, 0}, at);
		assertEquals(1, b.getEntryFlags(0));

		// Script node: two entries, walked with nodeSizes
		assertEquals(1, b.getStartRecord());
		assertEquals(1, b.getNodeLow(0));
		assertEquals(2, b.getNodeHigh(0));
		assertEquals(5, b.getNodeValue(0));
		assertEquals(1, b.getSubEntry(0, 0));
		assertEquals(2, b.getSubEntry(0, 1));
		assertEquals(8, b.rawData[b.getSubOffset(0, 1)]);

		// Room 0: size, walls and exits (open to room 1, locked in the back wall)
		b.selectLevel(0, false);
		assertEquals(6, b.getWidth());
		assertEquals(5, b.getHeight());
		assertEquals(2, b.getMoveCount());
		// (6, 2) is one past the last column: room 1.
		assertEquals(1, b.getNeighborValue(6, 2));
		// Above the back wall at x = 3: room 2, behind the locked door.
		assertEquals(2, b.getNeighborValue(3, -1));
		// A cell inside the room leads nowhere.
		assertEquals(-1, b.getNeighborValue(2, 2));
		// Tile 8 is the open door, tile 9 the locked one.
		assertEquals(8, b.getBorderTile(3, 2));
		assertEquals(9, b.getBorderTile(1, 3));
		assertEquals(1, b.getBorderTile(0, 0));
		assertEquals(1, b.getMoveTarget(1));
		assertEquals(3, b.getMoveKind(1));
		assertEquals(0, b.getStat(1));
		assertEquals(1, b.getStat(2));
		byte[] arrive = new byte[2];
		b.applyMove(1, arrive);
		// Leaving by move 1 arrives on (0, 2) of room 1.
		assertArrayEquals(new byte[] {0, 2}, arrive);

		// Sides, chains (a switch and a pickup), the block and the trail
		assertEquals(1, b.getSideCount());
		assertEquals(1, b.getSideFlag(0));
		assertEquals(1, b.getSideValue(0));
		b.setSide(1, b.getSideKind(0), 4, false);
		// setSide rewrote the side's value.
		assertEquals(4, b.getSideValue(0));
		assertEquals(2, b.getChainCount());
		// Chains are looked up by cell, -1 where there is none.
		int sw = b.findChainIndex(0, 1), pick = b.findChainIndex(0, 0);
		assertEquals(1, b.getChainLength(sw));
		assertEquals(0, b.getChainValue(sw));
		assertEquals(0, b.getChainLength(pick));
		assertEquals(3, b.getChainValue(pick));
		assertEquals(-1, b.findChainIndex(1, 1));
		assertEquals(1, b.getObjectCount());
		int t = b.getTrailOffset(0);
		assertEquals(2, b.getPackedKind(t));
		assertEquals(4, b.getPackedLow(t));
		b.getPairCoords(t, 1, at);
		assertArrayEquals(new int[] {2, 4}, at);
		// The byte reads signed, so it is masked before comparing with 0x93.
		assertEquals(0x93, b.getPairValue(t, 2) & 0xFF);

		// Room 1: two chained trails; the exit back arrives in front of room 0's exit
		b.selectLevel(1, false);
		assertEquals(5, b.getWidth());
		// Room 1's left edge leads back to room 0.
		assertEquals(1, b.getNeighborValue(-1, 2));
		assertEquals(0, b.getMoveKind(1));
		t = b.getTrailOffset(0);
		assertEquals(0, b.getPackedKind(t));
		assertTrue(b.isPackedBit(t, 1));
		assertEquals(1, b.getSecondByte(t));
		t = b.getTrailOffset(1);
		assertEquals(1, b.getPackedKind(t));
		assertEquals(5, b.getPackedLow(t));
		b.applyMove(1, arrive);
		// Back in room 0 on (5, 2), the last column, in front of its exit.
		assertArrayEquals(new byte[] {5, 2}, arrive);
	}
}

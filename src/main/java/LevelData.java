/*
 * Loads one level's packed byte image, exposes typed readers over its per-record sections, and
 * keeps the mutable game state that is saved and restored with it. enterLevel drives the flow:
 * loadData reads the image and its three level-wide offsets, then either rebuildLevel seeds fresh
 * state or restoreState reads the stored slots, and finally the recorded tile and side edits are
 * replayed into the freshly loaded image. selectLevel sets currentRecord and recomputes every
 * per-record offset, so per-record getters and the bit helpers keyed by currentRecord answer for
 * whichever record was selected last. Actors move between the game and 7-byte records through
 * applyRecord and storeRecord, and saveState writes everything to numbered storage slots.
 */
import java.util.Vector;

public class LevelData {
	// Size in bytes of one stored record in recordData
	private static final int MAX_RECORD_SIZE = 7;

	private GameCanvas game;
	
	public byte[] rawData;
	/**
	 * Tile map of the current record indexed [y][x]; each cell holds the list tile plus one, so 0
	 * means no tile.
	 */
	private byte[][] tileGrid;
	/**
	 * startOffset, entryOffset and headerOffset are level-wide and set by loadData; the rest
	 * belong to the current record and are recomputed by selectLevel, each derived from counts
	 * read through the one before it.
	 */
	private int recordOffset, startOffset, entryOffset, headerOffset, counterOffset, terrainOffset, listOffset, sideOffset, moveOffset, chainOffset, objectOffset, trailOffset;

	/**
	 * Two bits per cell for every record: blocked on the even bit, occupied on the odd one. 307
	 * bytes cover 25 records of 49 cells.
	 */
	public byte[] cellFlags;
	/**
	 * State saved to slots 1 to 7, 10 and 11 by saveState; levelStats, levelFlags and choiceFlags
	 * reserve four entries per record.
	 */
	public byte[] infoBlock, levelStats, slotValues, levelFlags, choiceFlags, recordData, flagsTertiary, flagsPrimary, flagsSecondary;
	
	// Tile and side edits, replayed after the level data is reloaded
	private Vector changes;
	
	/**
	 * Record selected last; selectLevel rejects ids outside 0 to the record count minus one.
	 */
	public int currentRecord;
	
	
	/**
	 * Drops the old image before reading the new one, so both need not be held at once. The image
	 * starts with a record count byte and a big-endian 16-bit offset per record; the three
	 * level-wide offsets follow that table directly.
	 */
	public void loadData(int id) {
		rawData = null;
		System.gc();
		try {Thread.sleep(150);} catch (Exception e) {}
		// The resource name uses the hexadecimal form of 96 + id; if that read returns null the
		// midlet's level loader is tried with the same number.
		rawData = GameMidlet.readResource("/_" + Integer.toHexString(96 + id) + ".xlv");
		if(rawData == null) rawData = GameMidlet.loadLevelBytes(96 + id);
		int pos1 = 1 + (getRecordCount() * 2);
		// High byte is masked to 0xFF00 and low byte to 0xFF so signed bytes don't sign-extend:
		// bytes 0x01 and 0x80 give 384, not a negative value.
		startOffset = ((rawData[pos1 + 0] << 8) & 0xFF00) | (rawData[pos1 + 1] & 0x00FF);
		entryOffset = ((rawData[pos1 + 2] << 8) & 0xFF00) | (rawData[pos1 + 3] & 0x00FF);			
		headerOffset = ((rawData[pos1 + 4] << 8) & 0xFF00) | (rawData[pos1 + 5] & 0x00FF);
	}
	
	public LevelData(GameCanvas game) {
		this.game = game;
	}
	
	public void allocateBuffers() {
		infoBlock = new byte[25];
		levelStats = new byte[100];
		slotValues = new byte[30];			
		levelFlags = new byte[13];
		choiceFlags = new byte[14];
		recordData = new byte[175];
		flagsTertiary = new byte[13];
		flagsPrimary = new byte[13];
		flagsSecondary = new byte[13];
		cellFlags = new byte[307];
		changes = new Vector();		
		tileGrid = new byte[7][7];
	}
	
	/**
	 * Returns false only when saved state could not be restored and the level was rebuilt from the
	 * image instead.
	 */
	public boolean enterLevel(int id, boolean firstTime) {
		boolean ret = true;
		game.soundQueue.removeAllElements();
		game.clearSlots();
		changes.removeAllElements();
		// -99 marks a block slot as empty; selectLevel skips such slots when saving block
		// standing.
		for (int i=0; i<4; i++) game.blockCells[i] = -99;
		game.unloadResources();
		loadData(id);
		game.loadResources();
		
		if(firstTime) {
			rebuildLevel();

			game.pendingRoom = getStartRoom();
			getStartCell(game.pendingCell);
			game.pendingFacing = getStartFacing();
			
			game.levelId = (byte)id; 
			
			resetRecords(true);
		} else {
			// Any exception while reading the slots, such as a slot loading as null, falls back to
			// a fresh rebuild.
			try {				
				GameCanvas.clearArray(flagsPrimary);
				GameCanvas.clearArray(flagsSecondary);
				
				restoreState();
			} catch (Exception e) {
				rebuildLevel();
				ret = false;
			}
		}
		game.clearItems();
		// Each of the 100 primary flag bits that is set becomes an item, and the matching
		// flagsTertiary bit is set (type 0 falls to the default set).
		for (int i=0; i<100; i++) if(isFlagBit(i, 1)) {
			game.addItem(i);
			setFlagBit(i, 0, true);
		}
		
		game.pendingAction = -99;
		game.playerState = 0;
		// Edits are replayed with store false so they are not recorded twice. The replay writes
		// into the freshly loaded rawData and leaves currentRecord at the last edit's record.
		for (int i=0; i<changes.size(); i++) {
			byte[] s = (byte[])changes.elementAt(i);
			selectLevel((int)s[0], false);
			// Tile edits carry x in the high nibble and y in the low nibble; side edits carry the
			// flag in bit 7 and the kind in bits 4 to 6.
			if(s[3] == 0) setTile(((int)s[1] >> 4) & 0x0F, (int)s[1] & 0x0F, (int)s[2], false);
			else setSide(((int)s[1] >> 7) & 0x01, ((int)s[1] >> 4) & 0x07, (int)s[2], false);			
		}			
		return ret;
	}
	
	protected void saveState() {
		game.midlet.store(1, infoBlock, false);
		game.midlet.store(2, levelStats, false);
		game.midlet.store(3, slotValues, false);	
		game.midlet.store(4, levelFlags, false);
		game.midlet.store(5, choiceFlags, false);
		game.midlet.store(6, recordData, false);
		game.midlet.store(7, flagsTertiary, false);
		game.midlet.store(10, flagsPrimary, false);
		game.midlet.store(11, flagsSecondary, false);
		
		// Each change is packed into 3 bytes: record and kind bit, position, value
		byte[] ch = new byte[changes.size() * 3];
		int k = 0;
		for (int i=0; i<changes.size(); i++) {
			byte[] s = (byte[])changes.elementAt(i);
			// Record ids must fit in 6 bits (0 to 63); the kind goes to bit 7. Record 5 with a
			// side edit (kind 1) packs to 0x85.
			ch[k++] = (byte)(((int)s[0] & 0x3F) | ((int)s[3] << 7) & 0x80);
			ch[k++] = s[1];
			ch[k++] = s[2];
		}
		game.midlet.store(8, ch, false);
		game.midlet.store(9, packState(), false);
		game.midlet.flush();
	}
	
	/**
	 * Reads the level id packState put at byte 3 of slot 9 without restoring anything; -99 when
	 * that slot loads as null.
	 */
	public byte readMode() {
		byte[] st = game.midlet.load(9);
		if(st == null) return -99;
		else return st[3];
	}
	
	private void restoreState() throws Exception {
		byte[] b;
		b = game.midlet.load(1);
		// Copies at most the buffer's length, so a shorter stored block leaves the buffer's tail
		// unchanged and a longer one is truncated.
		System.arraycopy(b, 0, infoBlock, 0, Math.min(b.length, infoBlock.length));
		
		b = game.midlet.load(2);
		System.arraycopy(b, 0, levelStats, 0, Math.min(b.length, levelStats.length));
		b = game.midlet.load(3);
		System.arraycopy(b, 0, slotValues, 0, Math.min(b.length, slotValues.length));
		b = game.midlet.load(4);
		System.arraycopy(b, 0, levelFlags, 0, Math.min(b.length, levelFlags.length));
		b = game.midlet.load(5);
		System.arraycopy(b, 0, choiceFlags, 0, Math.min(b.length, choiceFlags.length));
		b = game.midlet.load(6);
		System.arraycopy(b, 0, recordData, 0, Math.min(b.length, recordData.length));
		b = game.midlet.load(7);
		System.arraycopy(b, 0, flagsTertiary, 0, Math.min(b.length, flagsTertiary.length));
		b = game.midlet.load(10);
		System.arraycopy(b, 0, flagsPrimary, 0, Math.min(b.length, flagsPrimary.length));
		b = game.midlet.load(11);
		System.arraycopy(b, 0, flagsSecondary, 0, Math.min(b.length, flagsSecondary.length));
		
		b = game.midlet.load(8);
		// Slot 8 holds whole 3-byte entries; each is widened back to the 4-byte form, record from
		// bits 0 to 5 and kind from bit 7.
		for (int i=0; i<b.length; i+=3) {
			byte[] s = new byte[4];
			s[0] = (byte)((int)b[i + 0] & 0x3F);
			s[1] = b[i + 1];
			s[2] = b[i + 2];
			s[3] = (byte)(((int)b[i + 0] >> 7) & 0x01);
			changes.addElement(s);
		}
		
		b = game.midlet.load(9);
		unpackState(b);
	}
	
	/**
	 * Builds 30 bytes: room, packed cell, facing, level id, an item-slot bitmask, ammo and maximum
	 * ammo, then lastGameTime at bytes 10 to 17 and gameTime at 20 to 27, least significant byte
	 * first.
	 */
	private byte[] packState() {
		byte[] b = new byte[30];
		b[0] = game.playerActor.ownerId;
		b[1] = (byte)(((game.playerActor.cell[0] << 4) & 0xF0) | (game.playerActor.cell[1] & 0x0F));
		b[2] = game.playerActor.facing;
		b[3] = game.levelId;
		b[5] =  0;
		b[6] = game.playerActor.ammo;
		b[7] = game.playerActor.maxAmmo;
		
		b[4] = 0;
		// Each of the three slots sets bit (slot & 0x0F); unpackState reads back only bits 0 to 4.
		for (int i=0; i<3; i++) b[4] |= 1 << (game.itemSlots[i] & 0x0F);
		
		for (int i=7; i>=0; i--) {
			// A gameTime of 0x0102 stores 0x02 at byte 20 and 0x01 at byte 21.
			b[10+i] = (byte)((game.lastGameTime >> (i * 8)) & 0xFF);
			b[20+i] = (byte)((game.gameTime >> (i * 8)) & 0xFF);
		}
		return b;
	}
	
	/**
	 * Mirrors packState, filling both the player actor and the pending room, cell and facing from
	 * the same bytes.
	 */
	private void unpackState(byte[] b) {
		game.playerActor.ownerId = b[0];
		game.playerActor.cell[0] = (byte)((b[1] >> 4) & 0x0F);
		game.playerActor.cell[1] = (byte)(b[1] & 0x0F);
		game.playerActor.facing = b[2];
		game.playerActor.ammo = b[6];
		game.playerActor.maxAmmo = b[7];
		
		game.pendingCell[0] = (byte)((b[1] >> 4) & 0x0F);
		game.pendingCell[1] = (byte)(b[1] & 0x0F);
		game.pendingFacing = b[2];
		game.levelId = b[3];
		game.pendingRoom = b[0];
		
		for (int i=0; i<5; i++) if((b[4] & (1 << i)) != 0) game.allocSlot(i);
		game.lastGameTime = 0;
		game.gameTime = 0;
		for (int i=7; i>=0; i--) {
			// Each byte is masked to its own 8 bits after shifting so a negative byte cannot fill
			// higher bits with ones.
			game.lastGameTime |= (((long)b[10+i] << (i * 8)) & ((long)0xFF << (i * 8)));
			game.gameTime |= (((long)b[20+i] << (i * 8)) & ((long)0xFF << (i * 8)));
		}
		
	}
	
	/**
	 * Every level flag bit is turned on, several buffers cleared, actor records reloaded, then per
	 * record the move stats and block choice flags are drawn from the image.
	 */
	private void rebuildLevel() {
		for(int i=0; i<levelFlags.length; i++) levelFlags[i] |= 0xFF;
		
		GameCanvas.clearArray(infoBlock);
		GameCanvas.clearArray(slotValues);
		GameCanvas.clearArray(flagsTertiary);
		GameCanvas.clearArray(choiceFlags);
		resetRecords(true);
		
		// selectLevel with store false only recomputes offsets, so the move and object getters
		// read record i; currentRecord is left at the last record.
		for (int i=0; i<getRecordCount(); i++) {
			selectLevel(i, false);
			for (int j=0; j<getMoveCount(); j++) {
				// Mode 3 stores 0, mode 1 stores 1, mode 2 stores 2; mode 0 shifts by -1, which
				// Java treats as a shift by 31, and the byte cast stores 0.
				int m = getMoveMode(j + 1);
				if(m == 3) setStatValue(j + 1, 0);
				else setStatValue(j + 1, 1 << (m - 1));
			}
			
			// Object j's choice flag starts from bit 7 of its fourth byte.
			for (int j=0; j<getObjectCount(); j++) setChoiceFlag(i, j, (getObjectFlag(j) == 1));
		}
	}
	
	/**
	 * Always zeroes every record; with firstTime it reloads one record per image entry and appends
	 * one extra record after them.
	 */
	protected void resetRecords(boolean firstTime) {
		for (int i=0; i<recordData.length; i++) recordData[i] = 0;	
		
		if(firstTime) {
			for (int i=0; i<getEntryCount(); i++) loadRecord(i);
			
			// The extra record sits at index getEntryCount(): owner -1, cell (0,0), speed field 3,
			// no route and a 1-second timer. recordData holds 25 records, so the image can have at
			// most 24 entries.
			int k = getEntryCount() * MAX_RECORD_SIZE;
			recordData[k + 0] = -1;
			recordData[k + 1] = 0x00;
			recordData[k + 2] = 0x30;
			recordData[k + 3] = 0x00;
			recordData[k + 4] = 0x00;
			recordData[k + 5] = 0x01;
		}
	}
	
	/**
	 * Expands a 4-byte image entry into a 7-byte record. OR-ing 0x30 forces speed 3; the fourth
	 * byte's low three bits become route plus one in bits 4 to 6, with the forward bit set and
	 * path index 0. A fourth byte of 2 gives 0xA0: route 1, forward, index 0.
	 */
	public void loadRecord(int i) {
		int j = i * MAX_RECORD_SIZE;
		int k = entryOffset + 1 + (i * 4);
		recordData[j + 0] = rawData[k + 0];
		recordData[j + 1] = rawData[k + 1];
		recordData[j + 2] = (byte)(rawData[k + 2] | 0x30);
		recordData[j + 3] = (byte)(((rawData[k + 3] << 4) & 0x70) | 0x80);
		recordData[j + 4] = 0;
		recordData[j + 5] = 0;
		recordData[j + 6] = 0;
	}
	
	/**
	 * With store false only currentRecord and the offsets change, which lets callers read another
	 * record's tables. With store true it also saves the room being left, then rebuilds tile grid,
	 * cell flags, blocks and actors for the new one.
	 */
	public boolean selectLevel(int id, boolean store) {
		if(id < 0) return false;
		if(id >= rawData[0]) return false;
		
		if(store) {
			game.storeActors();
			// Block standing is saved under the old currentRecord, so this must run before
			// currentRecord changes.
			for (int s=0; s<4; s++) if(game.blockCells[s] != -99) setChoiceFlag(currentRecord, s, game.blockStanding[s]);
		}
		
		currentRecord = id;
	
		// Record layout: width, height, counter byte, default border byte, width+height bytes of
		// terrain nibbles, then counted tables of tiles (2 bytes), sides (1), moves (3), chains
		// (3) and objects (4), then one more byte and the trails. Each count sits just before its
		// table, except objects, whose count is at objectOffset.
		recordOffset = ((rawData[id * 2 + 1] << 8) & 0xFF00) | (rawData[id * 2 + 2] & 0x00FF);
		counterOffset = recordOffset + 2;
		terrainOffset = 1 + counterOffset;
		listOffset = 2 + terrainOffset + getWidth() + getHeight();
		sideOffset = 1 + listOffset + (getListCount() * 2);
		moveOffset = 1 + sideOffset + getSideCount();
		chainOffset = 1 + moveOffset + (getMoveCount() * 3);
		objectOffset = chainOffset + (getChainCount() * 3);
		trailOffset = 2 + objectOffset + (getObjectCount() * 4);
		
		if(store) {
			game.clearActors();
			// cellFlags is cleared for every record, and only the current record's blocked bits
			// are set again below.
			for (int i=0; i<tileGrid.length; i++) for (int j=0; j<tileGrid[i].length; j++) tileGrid[i][j] = 0;
			GameCanvas.clearArray(cellFlags);

			int k;
			byte x, y;
			int c = getListCount();
			for (int i=0; i<c; i++) {
				k = listOffset + (i * 2);
				x = (byte)((rawData[k + 1] >> 4) & 0x0F);
				y = (byte)(rawData[k + 1] & 0x0F);
				if(x < 7 && y < 7) { 
					tileGrid[y][x] = (byte)(rawData[k + 0] + 1);
					setBlocked(x, y, true);
				}
			}
				
			for (int i=0; i<4; i++) game.blockCells[i] = -99;
			for (int i=0; i<getObjectCount(); i++) {
				int n = objectOffset + 1 + (i * 4);
				int nm = game.addBlock((rawData[n + 0] & 0xF0) >> 4, rawData[n + 0] & 0x0F, (rawData[n + 2] & 0xC0) >> 6, (rawData[n + 2] & 0x30) >> 4, rawData[n + 2] & 0x07, rawData[n + 3] & 0x7F, rawData[n + 1], isChoiceFlag(currentRecord, i));
				// addBlock returning -1 ends the loop, so later objects are not placed.
				if(nm == -1) break;
				game.blockStanding[nm] = isChoiceFlag(currentRecord, i);
			}
			
			// Spawns each actor record whose owner byte equals the new record; the extra record
			// from resetRecords lies outside this loop.
			for (int i=0; i<this.getEntryCount(); i++) if(recordData[MAX_RECORD_SIZE * i] == currentRecord) game.spawnActor(i);
			return true;
		} else return true;
	}
	
	/**
	 * Byte 1 holds the cell nibbles, byte 2 heading in bits 6 to 7 and speed in bits 4 to 5, byte
	 * 3 forward bit, route and path index, byte 4 chasing in bit 7, bytes 5 to 6 a 16-bit timer in
	 * seconds.
	 */
	public void applyRecord(Unit actor, int j) {
		actor.entryIndex = j;
		final int k = j * MAX_RECORD_SIZE;
		actor.ownerId = -99;		
		actor.placeAt((byte)((recordData[k + 1] >> 4) & 0x0F), (byte)(recordData[k + 1] & 0x0F));
		actor.ownerId = recordData[k + 0];
		actor.setHeading((recordData[k + 2] & 0xC0) >> 6);
		actor.maxSpeed = (byte)((recordData[k + 2] & 0x30) >> 4);
		// 34 energy per speed point, capped at 100: speed 2 gives 68, speed 3 gives 100.
		actor.energy = (byte)Math.min(actor.maxSpeed * 34, 100);
		
		// A route field of 0 means no route; otherwise the route index is the field minus one.
		if(((recordData[k + 3] >> 4) & 0x07) > 0) actor.startRoute(((recordData[k + 3] >> 4) & 0x07) - 1, recordData[k + 3] & 0x0F, ((recordData[k + 3] >> 7) & 0x01) == 1);
		
		actor.chasing = ((recordData[k + 4] >> 7) & 0x01) == 1;
		if(actor.chasing) actor.target = game.playerActor;
		
		// Remaining time is stored in seconds
		actor.deadline = (recordData[k + 5] << 8) & 0xFF00 | recordData[k + 6] & 0x00FF;
		// A nonzero timer becomes an absolute deadline in milliseconds: 1 second with lastGameTime
		// 5000 gives 6000, and the actor starts fainted.
		if(actor.deadline > 0) {
			actor.deadline *= 1000;
			actor.deadline += game.lastGameTime;
			actor.totalDelay = 20000L;
			actor.fainted = true;
		} else actor.fainted = false;
	}
	
	/**
	 * Inverse of applyRecord, written at the actor's entryIndex.
	 */
	public void storeRecord(Unit actor) {
		int j = actor.entryIndex * MAX_RECORD_SIZE;
		recordData[j + 0] = actor.ownerId;
		recordData[j + 1] = (byte)(((actor.cell[0] << 4) & 0xF0) | (actor.cell[1] & 0x0F));
		// Negative speeds are stored as 0.
		recordData[j + 2] = (byte)(((actor.facing << 6) & 0xC0) | ((Math.max(actor.maxSpeed, 0) << 4) & 0x30));
		// A route of -99 means none and stores 0; otherwise route plus one goes into bits 4 to 6.
		recordData[j + 3] = actor.route != -99 ? (byte)((((actor.forward ? 1 : 0) << 7) & 0x80) | (((actor.route + 1) << 4) & 0x70) | (actor.pathIndex & 0x0F)) : (byte)0;
		recordData[j + 4] = (byte)(((actor.chasing ? 1 : 0) << 7) & 0x80);
		// Remaining time is truncated to whole seconds: 2500 ms left stores 2.
		long seconds = actor.fainted ? (actor.deadline - game.lastGameTime) / 1000 : 0;
		recordData[j + 5] = (byte)((seconds >> 8) & 0xFF);
		recordData[j + 6] = (byte)(seconds & 0xFF);
	}
	
	/**
	 * Image entries take 4 bytes each, starting one byte after the entry count at entryOffset.
	 */
	public final int getEntryByte(int i) {
		return rawData[entryOffset + 1 + (i * 4)];
	}
	
	public final void getEntryCoords(int i, int[] aa) {
		int j = entryOffset + 1 + (i * 4);
		aa[0] = (rawData[j + 1] >> 4) & 0x0F;
		aa[1] = rawData[j + 1] & 0x0F;
	}
	
	/**
	 * This is the nibble loadRecord turns into the route field.
	 */
	public final int getEntryFlags(int i) {
		int j = entryOffset + 1 + (i * 4);
		return rawData[j + 3] & 0x0F;
	}
	
	public final byte getStartRoom() {
		return rawData[headerOffset];
	}
	
	public final void getStartCell(byte[] aa) {
		aa[0] = (byte)((rawData[headerOffset + 1] >> 4) & 0x0F);
		aa[1] = (byte)(rawData[headerOffset + 1] & 0x0F);
	}
	
	public final byte getStartFacing() {
		return rawData[headerOffset + 2];
	}
	
	public final byte getHeaderD() {
		return rawData[headerOffset + 3];
	}
	
	public final byte getHeaderE() {
		return rawData[headerOffset + 4];
	}
	
	/**
	 * 0 selects the low nibble of the sixth header byte; any other value selects the high nibble.
	 */
	public final byte getHeaderNibble(int i) {
		if(i == 0) return (byte)(rawData[headerOffset + 5] & 0x0F);
		return (byte)((rawData[headerOffset + 5] >> 4) & 0x0F);
	}

	/**
	 * Reads the current record's counter byte; x and y do not affect the result.
	 */
	public final int getCounterValue(int x, int y) {
		return rawData[counterOffset];
	}
	
	// Two bits per cell of each record's 7x7 grid
	public final void setBlocked(int x, int y, boolean on) {
		if(!isInBounds(x, y)) return;
		// Bit index is (record*49 + 7y + x)*2, with the stride fixed at 7 whatever the record's
		// width: record 1, cell (2,3) gives bit 144, byte 18 bit 0; its occupied bit is 145.
		int k = ((currentRecord * 7 * 7) + (7 * y) + x) * 2;
		int f = 1 << (k % 8);		
		if(on) cellFlags[k / 8] |= f;
		else cellFlags[k / 8] &= ~f;
	}
	
	/**
	 * Walkable means the blocked bit is clear; there is no bounds check, so x and y must be inside
	 * the grid.
	 */
	public final boolean isWalkable(int x, int y) {
		int k = ((currentRecord * 7 * 7) + (7 * y) + x) * 2;
		int f = 1 << (k % 8);
		return ((cellFlags[k / 8] & f) != f);
	}
	
	public final void setOccupied(int x, int y, boolean on) {
		if(!isInBounds(x, y)) return;
		int k = (((currentRecord * 7 * 7) + (7 * y) + x) * 2) + 1;
		int f = 1 << (k % 8);		
		if(on) cellFlags[k / 8] |= f;
		else cellFlags[k / 8] &= ~f;
	}
	
	public final boolean isOccupied(int x, int y) {
		int k = (((currentRecord * 7 * 7) + (7 * y) + x) * 2) + 1;
		int f = 1 << (k % 8);
		return ((cellFlags[k / 8] & f) == f);
	}
	
	/**
	 * Widens the signed byte to 0 to 255.
	 */
	public final int getTile(int x, int y) {
		return tileGrid[y][x] < 0 ? tileGrid[y][x] + 256 : tileGrid[y][x];
	}
	
	/**
	 * For the first tile-list entry at the same cell, t minus one is written into rawData so a
	 * later selectLevel with store rebuilds the same tile; with no match only the grid changes.
	 */
	public final void setTile(int x, int y, int t, boolean store) {
		tileGrid[y][x] = (byte)t;
		final int c = getListCount();
		int k;
		final byte xy = (byte)(((x << 4) & 0xF0) | (y & 0x0F));
		for (int i=0; i<c; i++) {
			k = listOffset + (i * 2);
			if(rawData[k + 1] == xy) {
				rawData[k + 0] = (byte)(t - 1);
				break;
			}
		}
		if(store) changes.addElement(new byte[] {(byte)currentRecord, xy, (byte)t, (byte)0x00});
	}
	
	/**
	 * A border position holding move number n gives 8 or 9 by whether move n's weight is 0; a 0
	 * nibble falls back to the default border byte.
	 */
	public int getBorderTile(int c, int r) {
		final int n = getTerrain(c, r);
		return n > 0 ? (getMoveWeight(n) == 0 ? 8 : 9) : rawData[terrainOffset];
	}
	
	public final byte getWidth() {
		return rawData[recordOffset];
	}
	
	public final byte getHeight() {
		return rawData[recordOffset + 1];
	}
	
	public final byte getRecordCount() {
		return rawData[0];
	}
	
	/**
	 * Switch fallthrough places side 0 at nibble 0, side 1 after height, side 2 after
	 * width+height, side 3 after 2*width+height; even nibbles are high halves. With width 5,
	 * height 4, side 2 position 1 is nibble 10, the high half of the sixth terrain byte.
	 */
	public int getTerrain(int h, int b) {
		int c = b;
		switch(h) {
			case 3: c += getWidth();
			case 2: c += getWidth();
			case 1: c += getHeight();
		}
		return c % 2 == 0 ? (rawData[terrainOffset + 1 + (c / 2)] >> 4) & 0x0F : rawData[terrainOffset + 1 + (c / 2)] & 0x0F;
	}
	
	public int getChainCount() {
		return rawData[chainOffset - 1];
	}
	
	/**
	 * Returns the last chain whose first byte matches the packed cell, or -1.
	 */
	public int findChainIndex(int x, int y) {
		final byte xy = (byte)(((x << 4) & 0xF0) | (y & 0x0F));
		int k = -1;
		int n = getChainCount();
		for (int i=0; i<n; i++) if(rawData[chainOffset + (i * 3)] == xy) k = i;
		return k;
	}
	
	/**
	 * Chain entries: packed cell, then flag in bit 7, kind in bits 5 to 6 and length in the low
	 * nibble, then a value byte.
	 */
	public final int getChainLength(int i) {
		return rawData[chainOffset + (i * 3) + 1] & 0x0F;
	}
	
	public final int getChainKind(int i) {
		return (rawData[chainOffset + (i * 3) + 1] >> 5) & 0x03;
	}
	
	/**
	 * Four bits per record: record 3, id 2 maps to bit 14, byte 1 bit 6.
	 */
	public void setLevelFlag(int id, boolean on) {
		final int k = (currentRecord * 4) + id;
		final int v = 1 << (k % 8);
		
		if(on) levelFlags[k / 8] |= v;
		else levelFlags[k / 8] &= ~v;
	}
	
	public boolean isLevelFlag(int id) {
		final int k = (currentRecord * 4) + id;
		final int v = 1 << (k % 8);
		return ((levelFlags[k / 8] & v) == v);
	}
	
	public void setChoiceFlag(int i, int j, boolean on) {
		int k = (i * 4) + j;
		int v = 1 << (k % 8);
		
		if(on) choiceFlags[k / 8] |= v;
		else choiceFlags[k / 8] &= ~v;
	}
	
	public boolean isChoiceFlag(int i, int j) {		
		final int k = (i * 4) + j;
		final int v = 1 << (k % 8);		
		return ((choiceFlags[k / 8] & v) == v);
	}
	
	/**
	 * Types 1 and 2 pick the primary and secondary sets; any other type uses flagsTertiary. Bit id
	 * lands in byte id/8.
	 */
	public void setFlagBit(int id, int type, boolean on) {
		final int v = 1 << (id % 8);
		byte[] b;
		
		switch(type) {
		case 1: b = flagsPrimary; break;
		case 2: b = flagsSecondary; break;
		default: b = flagsTertiary;
		}
		
		if(on) b[id / 8] |= v;
		else b[id / 8] &= ~v;
	}
	
	public boolean isFlagBit(int id, int type) {
		byte[] b;	
		switch(type) {
		case 1: b = flagsPrimary; break;
		case 2: b = flagsSecondary; break;
		default: b = flagsTertiary;
		}
		final int v = 1 << (id % 8);
		return ((b[id / 8] & v) == v);	
	}
	
	public final boolean isChainFlagSet(int i) {
		return (rawData[chainOffset + (i * 3) + 1] & 0x80) == 0x80;
	}
	
	public final int getChainValue(int i) {
		return rawData[chainOffset + (i * 3) + 2];
	}
	
	
	public final int getStartRecord() {
		return (int)rawData[startOffset];
	}
	
	/**
	 * Node offsets form a big-endian 16-bit table one byte after startOffset; each node begins
	 * with a nibble byte and a value byte.
	 */
	public final int getNodeLow(int i) {
		return rawData[getNodeOffset(i)] & 0x0F;
	}
	
	public final int getNodeHigh(int i) {
		return (rawData[getNodeOffset(i)] >> 4) & 0x0F;
	}
	
	public final int getNodeValue(int i) {
		return rawData[getNodeOffset(i) + 1];
	}
	
	public final byte getSlotValue(int i) {
		return slotValues[i];
	}
	
	public final void setSlotValue(int i, int v) {
		slotValues[i] = (byte)v;
	}
	
	private final int getNodeOffset(int i) {
		return ((rawData[startOffset + (i * 2) + 1] << 8) & 0xFF00) | (rawData[startOffset + (i * 2) + 2] & 0x00FF);
	}
	
	public final int getSubEntry(int a, int b) {
		return rawData[getSubOffset(a, b) - 1];
	}
	
	/**
	 * Skips b sub-entries, each a type byte plus game.nodeSizes[type] bytes, and returns the
	 * offset just past sub-entry b's type byte, which getSubEntry reads. With a first type of size
	 * 3, b = 1 returns the node offset plus 7.
	 */
	public final int getSubOffset(int a, int b) {
		int k = getNodeOffset(a) + 2;
		for (int i=0; i<b; i++) k += 1 + game.nodeSizes[rawData[k]];
		return k + 1;
	}
	
	public final int getEntryCount() {
		return rawData[entryOffset];
	}
	
	public final int getObjectCount() {
		return rawData[objectOffset];
	}
	
	private final int getObjectFlag(int i) {
		final int k = objectOffset + 1 + (i * 4) + 3;
		return (rawData[k] & 0x80) >> 7;
	}
	
	private final int getListCount() {
		return rawData[listOffset - 1];
	}
	
	public final int getSideCount() {
		return rawData[sideOffset - 1];
	}
	
	/**
	 * Side entries are one byte: flag in bit 7, kind in bits 4 to 6, value in the low nibble.
	 */
	public final int getSideFlag(int i) {
		final int k = sideOffset + i;
		return ((rawData[k] >> 7) & 0x01);
	}
	
	public final int getSideKind(int i) {
		final int k = sideOffset + i;
		return (rawData[k] >> 4) & 0x07;
	}
	
	public final int getSideValue(int i) {
		final int k = sideOffset + i;
		int m = rawData[k] & 0x0F;
		return m < 0 ? -99 : m;
	}
	
	/**
	 * Replaces only the low nibble of the first entry whose flag and kind match; recorded side
	 * edits use kind 1.
	 */
	public final void setSide(int f, int kd, int v, boolean store) {
		final byte fkd = (byte)(((f & 0x01) << 7) | ((kd & 0x07) << 4));		
		for (int i=0; i<getSideCount(); i++) if((fkd & 0xF0) == (rawData[sideOffset + i] & 0xF0)) {
			rawData[sideOffset + i] &= 0xF0;
			rawData[sideOffset + i] |= (byte) (v & 0xF);
			break;
		}		
		if(store) changes.addElement(new byte[] {(byte) currentRecord, fkd, (byte) v, 0x01});
	}
	
	/**
	 * Each trail takes 2 bytes plus the low nibble of its first byte, so a first byte of 0x43 puts
	 * the next trail 5 bytes later.
	 */
	public final int getTrailOffset(int i) {
		int k = trailOffset;
		for (int j=0; j<i; j++) k += 0x02 + (rawData[k] & 0x0F);
		return k;
	}
	
	/**
	 * These take an absolute rawData offset, such as one from getTrailOffset.
	 */
	public final int getPackedKind(int a) {
		return (rawData[a] >> 6) & 0x03;
	}
	
	public final boolean isPackedBit(int a, int i) {
		return ((rawData[a] >> (4 + i)) & 0x1) == 1;
	}
	
	public final int getPackedLow(int a) {
		return rawData[a] & 0x0F;
	}
	
	public final int getPairValue(int a, int i) {
		return rawData[a + 2 + i];
	}
	
	public final void getPairCoords(int a, int i, int[] aa) {
		aa[0] = (rawData[a + 2 + i] >> 4) & 0x0F;
		aa[1] = rawData[a + 2 + i] & 0x0F;
	}
	
	public final int getSecondByte(int i) {
		return rawData[i + 1];
	}
	
	/**
	 * Moves are numbered from 1, 3 bytes each: target record, aux, then kind in bits 6 to 7, mode
	 * in bits 4 to 5 and weight in the low nibble.
	 */
	public final byte getMoveTarget(int i) {
		return rawData[moveOffset + ((i - 1) * 3) + 0];
	}
	
	public final byte getMoveAux(int i) {
		return rawData[moveOffset + ((i - 1) * 3) + 1];
	}
	
	public final int getMoveWeight(int i) {
		return rawData[moveOffset + ((i - 1) * 3) + 2] & 0x0F;
	}
	
	public final byte getMoveKind(int i) {
		return (byte)((rawData[moveOffset + ((i - 1) * 3) + 2] >> 6) & 0x03);
	}
	
	public final int getMoveMode(int i) {
		return (int)((rawData[moveOffset + ((i - 1) * 3) + 2] >> 4) & 0x03);
	}
	
	/**
	 * Stats are numbered from 1, four per record.
	 */
	public final int getStat(int i) {
		return (int)levelStats[(currentRecord * 4) + (i - 1)];
	}
	
	public final void setStat(int j, int i, int k) {
		levelStats[(j * 4) + (i - 1)] = (byte)k;
	}
	
	public final void setStatValue(int i, int k) {
		levelStats[(currentRecord * 4) + (i - 1)] = (byte)k;
	}
	
	/**
	 * Searches side kind (height long for sides 0 and 3, width long for 1 and 2) for the first
	 * terrain nibble equal to weight; -1 if none.
	 */
	public byte findMoveIndex(int kind, int weight) {
		byte m;
		m = (byte)((kind != 0 && kind != 3) ? getWidth() : getHeight());
		for (byte j=0; j<m; j++) if(getTerrain(kind, j) == weight) return j;
		return -1;
	}
	
	/**
	 * Finds the edge position whose border nibble holds j: side 0 is column 0, side 1 row 0, side
	 * 2 the last row, side 3 the last column. On a 5x4 record, move 2 of kind 3 at position 1
	 * gives (4, 1).
	 */
	public void encodeMove(int j, byte[] aa) {
		final byte k = this.getMoveKind(j);
		final byte l = this.findMoveIndex(k, j);
		switch(k) {
		case 0: aa[0] = 0x00; aa[1] = l; break;
		case 1: aa[0] = l; aa[1] = 0x00; break;
		case 2: aa[0] = l; aa[1] = (byte)(getHeight() - 1); break;
		case 3: aa[0] = (byte)(getWidth() - 1); aa[1] = l; break;
		}
	}
	
	
	/**
	 * Maps a cell just outside the record to its side and position and reads that nibble through
	 * game.board; -1 for inside cells. Later checks override earlier ones at corners.
	 */
	public int getNeighborValue(int x, int y) {
		int k = -1;
		if(x == -1) k = 0;
		if(y == -1) k = 1;
		if(x >= getWidth()) k = 3;
		if(y >= getHeight()) k = 2;
		final int i = (k != 0 && k != 3) ? x : y;
		return k != -1 ? game.board.getTerrain(k, i) : -1;
	}
	
	public final int getMoveCount() {
		return rawData[moveOffset - 1];
	}
	
	
	/**
	 * The target record must stay selected while encodeMove reads its tables; game.currentRoom is
	 * then reselected without storing.
	 */
	public void applyMove(int i, byte[] mv) {
		final byte fl = this.getMoveAux(i);
		selectLevel(this.getMoveTarget(i), false);
		encodeMove(fl, mv);
		selectLevel(game.currentRoom, false);
	}
	
	/**
	 * Directions 0 and 3 step x by -1 and +1; 1 and 2 step y by -1 and +1, matching the border
	 * side numbering.
	 */
	public static void adjustPair(byte[] mv, int dir, byte[] aa) {
		aa[0] = mv[0]; aa[1] = mv[1];
		
		if((dir & 0x01) == ((dir >> 1) & 0x01)) aa[0] += dir == 0 ? -1 : 1;
		else aa[1] += (dir == 1) ? -1 : 1;
	}
	
	/**
	 * Isometric projection from (half screen width minus 10, 75): each x step moves (+10, +5),
	 * each y step (-10, +5). Cell (2,1) on a 240-wide screen gives (120, 90).
	 */
	public void computeScreenPos(int x, int y, int[] aa) {
		aa[0] = (game.screenWidth >> 1) - 10;
		aa[1] = 75;
		aa[0] += ((x - y) * 10);
		aa[1] += ((x + y) * 5);
	}
	
	public boolean isInBounds(int a, int b) {
		return a >= 0 && b >= 0 && a < getWidth() && b < getHeight();
	}
	
	/**
	 * Maps 0 to 3 and 1 to 2 and back, the opposite step in adjustPair.
	 */
	public static final byte invertDirection(int direction) {
		return (byte)(~direction & 0x03);
	}
}

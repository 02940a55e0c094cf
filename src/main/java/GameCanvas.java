/*
 * Runs the game's frame loop and draws it. A thread in run first holds the canvas lock while it
 * loads the saved or starting level and builds the room, then calls tick about every FRAME_TIME ms
 * until running is false. Each tick advances the game clock, ticks the guards and then the player,
 * and rebuilds the room from pendingRoom, pendingCell and pendingFacing when a change was
 * requested. It then plays the queued sound cues and repaints. Key handling, tick, save and paint
 * are synchronized on the canvas, so none of them runs in the middle of another.
 */
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;

public class GameCanvas extends Canvas implements Runnable {
	/**
	 * Sleep between frames in run; the dt passed to tick is measured, so a slow frame still
	 * advances the clock by the real time.
	 */
	private static final int FRAME_TIME = 50;

	// Screen x of the room's left corner, so that Unit.placeAt and LevelData.computeScreenPos agree
	public static int originX;
	public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

	public GameMidlet midlet;
	public LevelData board;
	public Unit playerActor;
	public int screenWidth, screenHeight;
	// Quarter sine: sineTable[i] = 128 * sin(i * 360 / 255 degrees)
	public int[] sineTable = new int[64];
	// Argument bytes of each script opcode
	public byte[] nodeSizes = {0, 1, 2};

	// Game clock in ms, and its value at the previous frame
	public long gameTime, lastGameTime;
	// Room shown; room, cell and facing where the player appears next
	public int currentRoom;
	public byte pendingRoom, pendingFacing, levelId;
	public byte[] pendingCell = new byte[2];
	public boolean roomChangeRequested, chaseFollows, running = true;
	public int pendingAction, playerState;

	// Sound cues waiting for the frame loop
	public Vector soundQueue = new Vector();
	// Switchable blocks of the room: their cell as x << 4 | y (-99 = free), and whether they stand
	public int[] blockCells = new int[4];
	public boolean[] blockStanding = new boolean[4];
	public int[] itemSlots = new int[3];
	public Vector items = new Vector();
	// Guards of the room
	public Vector actors = new Vector();
	public Image sheet;

	String message;
	private long messageEnd;
	private int[] pos = new int[2];

	public GameCanvas(GameMidlet midlet) {
		this.midlet = midlet;
		screenWidth = getWidth();
		screenHeight = getHeight();
		// On a 240 px wide screen the room's left corner lands at 240 / 2 - 70 = 50.
		originX = screenWidth / 2 - 70;
		// 64 entries cover 0 to about 89 degrees: i = 63 gives 63 * 360 / 255 = 88.9 degrees, and
		// (int)(128 * 0.9998) = 127.
		for (int i=0; i<sineTable.length; i++) sineTable[i] = (int)(128 * Math.sin(Math.toRadians(i * 360.0 / 255)));
		board = new LevelData(this);
		board.allocateBuffers();
		playerActor = new Unit(this, new Sprite());
		playerActor.active = false;
		playerActor.entryIndex = -1;
		// Marks every item slot free (-1) so that allocSlot can fill them.
		clearSlots();
	}

	public void run() {
		// Holding the lock until the first room is built makes keys, tick and paint wait for a
		// complete room; readMode -99 starts level 0 with true, and any other mode is entered with
		// false.
		synchronized (this) {
			byte mode = board.readMode();
			if (mode != -99) board.enterLevel(mode, false);
			else board.enterLevel(0, true);
			buildRoom();
		}
		long last = System.currentTimeMillis();
		while (running) {
			long now = System.currentTimeMillis();
			// The measured gap includes both the sleep and the previous tick's own time.
			tick(now - last);
			last = now;
			// An interrupt only ends the sleep early; the next dt is simply shorter.
			try {Thread.sleep(FRAME_TIME);} catch (InterruptedException e) {}
		}
	}

	// One frame, dt ms after the previous one
	public synchronized void tick(long dt) {
		// Kept before the advance, so lastGameTime to gameTime spans exactly this frame's dt.
		lastGameTime = gameTime;
		gameTime += dt;
		for (int i=0; i<actors.size(); i++) ((Unit)actors.elementAt(i)).tick(dt);
		playerActor.tick(dt);
		// The rebuild waits until after every unit has ticked, so a change requested during this
		// frame takes effect before the sounds and the repaint.
		if (roomChangeRequested) {
			roomChangeRequested = false;
			buildRoom();
		}
		while (!soundQueue.isEmpty()) {
			int code = ((Integer)soundQueue.elementAt(0)).intValue();
			soundQueue.removeElementAt(0);
			// Cues play in queue order as 120 ms tones at volume 60, using the low 7 bits as the
			// note, e.g. 197 & 0x7F = 69; a tone that fails is dropped so the frame still
			// completes.
			try {Manager.playTone(code & 0x7F, 120, 60);} catch (Exception e) {}
		}
		repaint();
	}

	private void buildRoom() {
		playerActor.reset();
		currentRoom = pendingRoom;
		// The pending room is selected before placeAt, so the player is placed in the new room and
		// not in the old one.
		board.selectLevel(pendingRoom, true);
		playerActor.setOwnerId(pendingRoom);
		playerActor.placeAt(pendingCell[0], pendingCell[1]);
		playerActor.setFacing(pendingFacing);
	}

	public synchronized void save() {
		storeActors();
		// Only slots holding a block are written, each slot index s becoming the flag index for
		// the current room, before the level state is saved.
		for (int s=0; s<4; s++) if (blockCells[s] != -99) board.setChoiceFlag(currentRoom, s, blockStanding[s]);
		board.saveState();
	}

	protected synchronized void keyPressed(int keyCode) {
		if (keyCode == KEY_NUM0) {
			playerActor.cycleSpeed();
			return;
		}
		// Directions are numbered 0 left, 1 up, 2 down, 3 right.
		switch (getGameAction(keyCode)) {
		case LEFT: playerActor.tryMove(0); break;
		case UP: playerActor.tryMove(1); break;
		case DOWN: playerActor.tryMove(2); break;
		case RIGHT: playerActor.tryMove(3); break;
		case FIRE: playerActor.tryAttack(); break;
		}
	}

	protected void keyRepeated(int keyCode) {
		// Holding a key repeats the press, so a held arrow keeps trying to move or fire.
		keyPressed(keyCode);
	}

	public void storeActors() {
		for (int i=0; i<actors.size(); i++) board.storeRecord((Unit)actors.elementAt(i));
	}

	public void clearActors() {
		actors.removeAllElements();
	}

	public int addBlock(int x, int y, int a, int b, int c, int d, int value, boolean on) {
		// The first free slot (-99) wins; with all four in use the block is ignored and -1
		// returned. The cell packs x above 4 bits of y, so (4, 2) becomes 0x42.
		for (int s=0; s<4; s++) if (blockCells[s] == -99) {
			blockCells[s] = (x << 4) | y;
			blockStanding[s] = on;
			board.setBlocked(x, y, on);
			return s;
		}
		return -1;
	}

	public void spawnActor(int i) {
		Unit u = new Unit(this, new Sprite());
		board.applyRecord(u, i);
		actors.addElement(u);
		u.step();
	}

	public Unit findActorAt(int x, int y) {
		// The player is checked first, so it is returned even if a guard shares its cell.
		if (playerActor.isAt(x, y)) return playerActor;
		for (int i=0; i<actors.size(); i++) if (((Unit)actors.elementAt(i)).isAt(x, y)) return (Unit)actors.elementAt(i);
		return null;
	}

	// How many of the dist cells from (x, y) in dir can be walked, up to the first that can't
	public int walkDistance(int x, int y, int dir, int dist) {
		// c is moved in place, so the first cell tested is the neighbour and not (x, y); with dist
		// 3 and the second neighbour blocked the result is 1.
		byte[] c = {(byte)x, (byte)y};
		int n = 0;
		while (n < dist) {
			LevelData.adjustPair(c, dir, c);
			if (!board.isInBounds(c[0], c[1]) || !board.isWalkable(c[0], c[1])) break;
			n++;
		}
		return n;
	}

	// A chase follows the player into the next room
	public void checkChased(Unit u) {
		// Recomputed on each call: true only if some guard is chasing u.
		chaseFollows = false;
		for (int i=0; i<actors.size(); i++) {
			Unit g = (Unit)actors.elementAt(i);
			if (g.chasing && g.target == u) chaseFollows = true;
		}
	}

	public void onPlayerDown() {
		for (int i=0; i<actors.size(); i++) {
			Unit g = (Unit)actors.elementAt(i);
			// Guards already fainted stay down; all others respawn.
			if (!g.fainted) g.respawn();
		}
	}

	public void queueSound(int code) {
		soundQueue.addElement(new Integer(code));
	}

	public void setMessage(int id) {
		// The text resource is reread on every call, and the leading newline lets an id on the
		// first line match too.
		String all = "\n" + new String(GameMidlet.readResource("/text.txt"));
		int k = all.indexOf("\n" + id + " ");
		if (k == -1) return;
		// Skips the newline, the id digits and the space: for id 12 that is 2 + 2 characters,
		// leaving the text up to the next newline or the end.
		k += 2 + Integer.toString(id).length();
		int e = all.indexOf('\n', k);
		message = all.substring(k, e == -1 ? all.length() : e).trim();
		messageEnd = gameTime + 3000;
	}

	// Chain i of the room: a pickup (length 0) is taken and carried once; a switch toggles its block
	public void triggerChain(int i) {
		int v = board.getChainValue(i);
		if (board.getChainLength(i) == 0) {
			// Once bit 0 is set the pickup is ignored, so it is added to items only once.
			if (board.isFlagBit(v, 0)) return;
			board.setFlagBit(v, 0, true);
			board.setFlagBit(v, 1, true);
			addItem(v);
		} else {
			blockStanding[v] = !blockStanding[v];
			// Updating the board's blocked flag keeps walkability in step with the block; x is
			// taken from the high bits and y from the low 4.
			board.setBlocked(blockCells[v] >> 4, blockCells[v] & 0x0F, blockStanding[v]);
		}
	}

	public void placeTile(int x, int y, int t, int s) {
		board.setTile(x, y, t, true);
	}

	public void clearItems() {
		items.removeAllElements();
	}

	public void addItem(int id) {
		items.addElement(new Integer(id));
	}

	public void clearSlots() {
		for (int i=0; i<itemSlots.length; i++) itemSlots[i] = -1;
	}

	public void allocSlot(int k) {
		// Fills the first free slot; when all three are taken, k is dropped.
		for (int i=0; i<itemSlots.length; i++) if (itemSlots[i] == -1) {
			itemSlots[i] = k;
			return;
		}
	}

	public void unloadResources() {
		sheet = null;
	}

	public void loadResources() {
		try {
			sheet = Image.createImage("/sprites.png");
		} catch (IOException e) {
			// With no sheet, Sprite.paint draws nothing and only the drawActor shapes show.
			sheet = null;
		}
	}

	public static void clearArray(byte[] b) {
		for (int i=0; i<b.length; i++) b[i] = 0;
	}

	protected synchronized void paint(Graphics g) {
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0x101018);
		g.fillRect(0, 0, screenWidth, screenHeight);
		// Until level data exists, only the background is drawn.
		if (board.rawData == null) return;
		int w = board.getWidth(), h = board.getHeight();
		// Back walls with their doors, then the floor, switches and pickups
		for (int i=0; i<h; i++) drawBorder(g, 0, i, -1, i, 20);
		for (int i=0; i<w; i++) drawBorder(g, 1, i, i, -1, 20);
		for (int y=0; y<h; y++) for (int x=0; x<w; x++) {
			int k = board.findChainIndex(x, y);
			drawCell(g, x, y, k != -1 && board.getChainLength(k) > 0 ? 0xA09030 : 0x787060, 0);
			if (k != -1 && board.getChainLength(k) == 0 && !board.isFlagBit(board.getChainValue(k), 0)) {
				g.setColor(0xFFE040);
				g.fillArc(pos[0] + 6, pos[1] + 1, 8, 8, 0, 360);
			}
		}
		// Tiles, blocks and units, back to front
		Unit[] units = new Unit[actors.size() + 1];
		actors.copyInto(units);
		units[units.length - 1] = playerActor;
		// Insertion sort by sortKey, so units with equal keys keep their order.
		for (int i=1; i<units.length; i++) for (int j=i; j>0 && units[j].sortKey() < units[j - 1].sortKey(); j--) {
			Unit t = units[j]; units[j] = units[j - 1]; units[j - 1] = t;
		}
		int n = 0;
		// Walks the diagonals d = x + y from back to front; after diagonal 3, every unit whose key
		// is below 40 is drawn, so it covers the cells behind it and is covered by those in front.
		for (int d=0; d<w + h; d++) {
			for (int x=0; x<w; x++) if (d - x >= 0 && d - x < h) {
				if (board.getTile(x, d - x) != 0) drawCell(g, x, d - x, 0x408050, 12);
				for (int s=0; s<4; s++) if (blockCells[s] == ((x << 4) | (d - x))) drawCell(g, x, d - x, blockStanding[s] ? 0x5060C0 : 0x303860, blockStanding[s] ? 16 : 0);
			}
			while (n < units.length && units[n].sortKey() < (d + 1) * 10) units[n++].paint(g);
		}
		// Front edges with their doors
		for (int i=0; i<w; i++) drawBorder(g, 2, i, i, h, 2);
		for (int i=0; i<h; i++) drawBorder(g, 3, i, w, i, 2);

		// Sprite.paint narrows the clip with clipRect, so it is reset before the HUD.
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setFont(font);
		g.setColor(0xFFFFFF);
		// The speed letter is clamped at index 0, so a negative speed shows as 'S'.
		g.drawString("E" + playerActor.energy + " A" + playerActor.ammo + " I" + items.size() + " " + "SWR".charAt(Math.max(playerActor.speed, 0)), 2, 2, Graphics.TOP | Graphics.LEFT);
		if (message != null && gameTime < messageEnd) g.drawString(message, screenWidth / 2, screenHeight - 2, Graphics.BOTTOM | Graphics.HCENTER);
	}

	// The figure of a unit: standing, or lying down when fainted (the sprite art is blank)
	public void drawActor(Graphics g, Unit u) {
		int x = u.screenX + u.offsetX, y = u.screenY + u.offsetY;
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(u.active ? 0xE04040 : 0x4080FF);
		if (u.fainted) {
			g.fillRect(x + 2, y + 2, 16, 5);
			return;
		}
		g.fillRect(x + 6, y - 20, 8, 25);
		g.fillArc(x + 5, y - 29, 10, 10, 0, 360);
	}

	// Border cell i of a side: a wall, or a door (tile 8 or 9) flat in it
	private void drawBorder(Graphics g, int side, int i, int x, int y, int height) {
		int t = board.getBorderTile(side, i);
		if (t == 8 || t == 9) drawCell(g, x, y, t == 8 ? 0x906030 : 0xB02020, 0);
		else drawCell(g, x, y, 0x505868, height);
	}

	// A cell of the room as an isometric diamond, raised by height
	private void drawCell(Graphics g, int x, int y, int color, int height) {
		board.computeScreenPos(x, y, pos);
		int sx = pos[0], sy = pos[1] - height;
		if (height > 0) {
			// Shifting and masking halves each colour channel without bits spilling between
			// channels, e.g. 0x5060C0 becomes 0x283060; the right face uses a quarter instead.
			g.setColor((color >> 1) & 0x7F7F7F);
			g.fillTriangle(sx, sy + 5, sx + 10, sy + 10, sx + 10, sy + 10 + height);
			g.fillTriangle(sx, sy + 5, sx, sy + 5 + height, sx + 10, sy + 10 + height);
			g.setColor((color >> 2) & 0x3F3F3F);
			g.fillTriangle(sx + 20, sy + 5, sx + 10, sy + 10, sx + 10, sy + 10 + height);
			g.fillTriangle(sx + 20, sy + 5, sx + 20, sy + 5 + height, sx + 10, sy + 10 + height);
		}
		g.setColor(color);
		// The top diamond, 20 px wide and 10 tall, is drawn last, over the side faces.
		g.fillTriangle(sx + 10, sy, sx + 20, sy + 5, sx + 10, sy + 10);
		g.fillTriangle(sx + 10, sy, sx, sy + 5, sx + 10, sy + 10);
	}
}

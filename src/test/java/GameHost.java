import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Starts the game headless as MicroEmulator does, then stops the canvas thread so that the
// test drives the frame loop itself, frame by frame
public class GameHost {
	public static final int FRAME = 50;

	public static GameCanvas start() throws Exception {
		// The system class loader lets the casts below use the test's own game classes.
		Headless.main(new String[] {"--usesystemclassloader", "GameMidlet"});
		GameMidlet midlet = (GameMidlet)MIDletBridge.getCurrentMIDlet();
		GameCanvas c = null;
		// Waits up to 4 s (200 x 20 ms) for the canvas and its first tick.
		for (int i=0; i<200 && (c == null || c.gameTime == 0); i++) {
			Thread.sleep(20);
			c = (GameCanvas)Display.getDisplay(midlet).getCurrent();
		}
		// The thread holds the canvas while it loads and builds the room
		synchronized (c) {
			// Taken under the lock, so the loop stops only after the room is built.
			c.running = false;
		}
		// Three frames let the thread finish its last sleep and leave the loop before the test
		// ticks.
		Thread.sleep(3 * FRAME);
		return c;
	}

	public static void frames(GameCanvas c, int n) {
		for (int i=0; i<n; i++) c.tick(FRAME);
	}

	// Presses the key of a game action, then lets the frame loop run until the player stands still
	public static void press(GameCanvas c, int action) {
		// keyPressed takes a key code, not a game action.
		c.keyPressed(c.getKeyCode(action));
		// At most 40 frames, 2 s of game time; moveDir -1 means standing.
		for (int i=0; i<40 && c.playerActor.moveDir != -1; i++) c.tick(FRAME);
	}

	// From the start, sneaking: take the pickup, lower the block with its switch, then walk (to be
	// heard) to (4, 1) and face the block's cell, the way into the guard's half of room 0
	public static void openTheWay(GameCanvas c) {
		// Walk to run, then to sneak.
		c.keyPressed(Canvas.KEY_NUM0);
		c.keyPressed(Canvas.KEY_NUM0);
		for (int i=0; i<5; i++) press(c, Canvas.LEFT);
		press(c, Canvas.DOWN);
		press(c, Canvas.DOWN);
		press(c, Canvas.FIRE);
		// Sneak back to walk.
		c.keyPressed(Canvas.KEY_NUM0);
		for (int i=0; i<5; i++) press(c, Canvas.RIGHT);
		press(c, Canvas.DOWN);
	}

	public static Unit guard(GameCanvas c, int entry) {
		for (int i=0; i<c.actors.size(); i++) if (((Unit)c.actors.elementAt(i)).entryIndex == entry) return (Unit)c.actors.elementAt(i);
		return null;
	}
}

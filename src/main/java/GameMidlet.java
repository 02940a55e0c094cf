/*
 * Runs the game's MIDlet lifecycle and its persistence. startApp builds the canvas once, shows it
 * and runs it on its own thread, and pausing or destroying asks the canvas to save. Save records
 * are held in memory by store() and written to the "save" record store by flush(), and load()
 * reads one back.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class GameMidlet extends MIDlet implements CommandListener {
	private static final String SAVE = "save";

	private GameCanvas canvas;
	// Records 1..11 of the save, as kept by store() until flush() writes them
	private byte[][] kept = new byte[12][];

	protected void startApp() {
		// startApp may run again after pauseApp, so this guard keeps a single canvas and thread.
		if (canvas != null) return;
		canvas = new GameCanvas(this);
		canvas.addCommand(new Command("Exit", Command.EXIT, 1));
		canvas.setCommandListener(this);
		Display.getDisplay(this).setCurrent(canvas);
		new Thread(canvas).start();
	}

	protected void pauseApp() {
		canvas.save();
	}

	protected void destroyApp(boolean unconditional) {
		canvas.running = false;
		canvas.save();
	}

	public void commandAction(Command c, Displayable d) {
		destroyApp(true);
		notifyDestroyed();
	}

	public static byte[] readResource(String name) {
		try {
			InputStream in = GameMidlet.class.getResourceAsStream(name);
			if (in == null) return null;
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[512];
			// The loop ends when read returns -1 at end of stream, or 0.
			for (int n; (n = in.read(buf)) > 0;) out.write(buf, 0, n);
			in.close();
			return out.toByteArray();
		} catch (Exception e) {
			return null;
		}
	}

	// A level that is not in the jar: record 1 of the record store "_<hex n>"
	public static byte[] loadLevelBytes(int n) {
		try {
			RecordStore rs = RecordStore.openRecordStore("_" + Integer.toHexString(n), false);
			byte[] b = rs.getRecord(1);
			rs.closeRecordStore();
			return b;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * The copy means later changes to the caller's array do not reach the kept record. Id 0 is
	 * kept but never flushed, since flush starts at 1.
	 */
	public void store(int id, byte[] data, boolean now) {
		byte[] b = new byte[data.length];
		System.arraycopy(data, 0, b, 0, data.length);
		kept[id] = b;
		if (now) flush();
	}

	public void flush() {
		try {
			RecordStore rs = RecordStore.openRecordStore(SAVE, true);
			for (int i=1; i<kept.length; i++) if (kept[i] != null) {
				while (rs.getNextRecordID() <= i) rs.addRecord(null, 0, 0);
				rs.setRecord(i, kept[i], 0, kept[i].length);
			}
			rs.closeRecordStore();
		} catch (Exception e) {
		}
	}

	public byte[] load(int id) {
		try {
			RecordStore rs = RecordStore.openRecordStore(SAVE, false);
			byte[] b = rs.getRecord(id);
			rs.closeRecordStore();
			// An existing but empty record gives an empty array, while a missing store or record
			// gives null.
			return b == null ? new byte[0] : b;
		} catch (Exception e) {
			return null;
		}
	}
}

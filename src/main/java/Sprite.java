import javax.microedition.lcdui.Graphics;

// Animation player over the sprite sheet that GameCanvas.loadResources() loads:
// one row a animation (0-3 walk, 4-7 hurt, 8-11 down), FRAMES frames of WIDTH x HEIGHT each
public class Sprite {
	public static final int WIDTH = 20, HEIGHT = 30, FRAMES = 4, FRAME_TIME = 100;

	private int animation, frame;
	private long time;
	private boolean finished;

	public void setAnimation(int a) {
		animation = a;
		frame = 0;
		time = 0;
		finished = false;
	}

	public int getAnimation() {
		return animation;
	}

	public void setFrame(int f) {
		frame = f;
	}

	public int getFrameCount() {
		return FRAMES;
	}

	// Walks loop; hurt and down play once and finish after their last frame
	public void update(long ms) {
		time += ms;
		while (time >= FRAME_TIME) {
			time -= FRAME_TIME;
			if (frame < FRAMES - 1) frame++;
			else if (animation < 4) frame = 0;
			else finished = true;
		}
	}

	public boolean isFinished() {
		return finished;
	}

	// (x, y) is the unit's cell position on screen; the figure stands on the cell's middle
	public void paint(GameCanvas world, Graphics g, int x, int y) {
		if (world.sheet == null) return;
		y -= HEIGHT - 5;
		g.clipRect(x, y, WIDTH, HEIGHT);
		g.drawImage(world.sheet, x - frame * WIDTH, y - animation * HEIGHT, Graphics.TOP | Graphics.LEFT);
	}
}

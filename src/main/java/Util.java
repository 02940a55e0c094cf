import java.util.Random;

public class Util {
	private static final Random rnd = new Random();

	// 0..n-1, and 0 when there is nothing to choose from
	public static int random(int n) {
		return n <= 0 ? 0 : rnd.nextInt(n);
	}
}

import javax.microedition.lcdui.Image;

/**
 * Sprite attributes. Sprites can be linked forming chains through
 * {@link #next}.
 *
 */
public class Sprite {

	/** Sprite image. */
	public Image image;
	public int health;
	public int turns;
	public int originX, originY;

	public int score;
	public int type;
	public int burn;
	public int step;
	public int delay;
	public int cloudX;
	public int cloudRadius = 0;
	public int group;
	/**
	 * frameData and ammo are allocated per instance, so sprites do not share them unless
	 * reassigned.
	 */
	public int[][] frameData = new int[5][2];
	/** Points to the next sprite in the same list. */
	public Sprite next;
	public int depth;
	public int[] pixels;
	public int[] ammo = new int[5];
	public String name;
}

package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Projectile that flies along a ballistic arc, drawn with its shadow. */
public final class Projectile {
	private RaceGame game;
	public long[] position;
	public long[] velocity;
	public long[] target;
	public int timeStep;
	public int minTime;
	public int serveTime;
	public int smashTime;
	public boolean out;
	public int screenX, screenY;
	private int shadowX, shadowY;

	public Projectile(RaceGame game) {
		this.game = game;
		// Starts on the ground (z 0), far along negative x.
		position = new long[] { -15000, 0, 0 };
		target = new long[3];
		velocity = new long[3];
		updatePositions();
	}

	/**
	 * Calculate the height of this projectile, <tt>timeStep</tt> frames in the
	 * future. The gravity is 25 per frame.
	 */
	public final long positionAt(int timeStep) {
		// Z is 0 on the ground and negative above it; gravity adds 25 to the z velocity after
		// each frame's move, as step does, so t frames add 25 * t * (t - 1) / 2.
		return velocity[2] * timeStep + 25L * timeStep * (timeStep - 1) / 2L + position[2];
	}

	/**
	 * Determine the right velocity to let the projectile travel from its current
	 * position to a given target.
	 */
	public final void aimAt(long x, long y) {
		// timeStep is the flight time in frames and must be nonzero. Example: from z 0 over 10
		// frames, vz is -112. Speeds are truncated by integer division.
		int duration = timeStep;
		target[0] = x;
		target[1] = y;
		velocity[0] = (x - position[0]) / duration;
		velocity[1] = (y - position[1]) / duration;
		velocity[2] = (-position[2] - 25L * duration * (duration - 1) / 2L) / duration;
	}

	/** Move the projectile one frame. */
	public final void step() {
		position[0] += velocity[0];
		position[1] += velocity[1];
		position[2] += velocity[2];
		velocity[2] += 25L;
		updatePositions();
	}

	/** Render the projectile onto the given graphics context. */
	public final void paint(Graphics g) {
		int frame;
		// Frames 0, 1 and 2 are rising fast, near the apex and falling fast; moving left adds 3.
		if (velocity[2] < -200) {
			frame = 0;
		} else {
			if (velocity[2] > 200) {
				frame = 2;
			} else {
				frame = 1;
			}
		}
		if (velocity[0] < 0) {
			frame += 3;
		}
		Image ballImage = game.ballImage;
		Image ballShadowImage = game.ballShadowImage;
		// The icon sheet is eight frames wide.
		int frameWidth = ballImage.getWidth() / 8;
		int frameHeight = ballImage.getHeight();
		int shadowWidth = ballShadowImage.getWidth();
		int shadowHeight = ballShadowImage.getHeight();

		ImageUtils.drawImageClipped(g, ballShadowImage, shadowX, shadowY, 0, 0, shadowWidth, shadowHeight);

		ImageUtils.drawImageClipped(g, ballImage, screenX, screenY - frameHeight, frame * frameWidth, 0, frameWidth,
				frameHeight);
	}

	public final void updatePositions() {
		// The shadow is the same point projected onto the ground (z 0).
		int[] points = game.project(position);
		screenX = points[0];
		screenY = points[1];
		points = game.project(new long[] { position[0], position[1], 0 });
		shadowX = points[0];
		shadowY = points[1];
	}
}

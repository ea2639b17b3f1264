package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Utility class for loading and managing images with caching.
 * Provides static methods for drawing sprites, clipped images, arrows,
 * overlays, and tiling images.
 */
public final class ImageUtils {
	private ImageUtils() {
	}

	/**
	 * Draws a sprite at the specified position using a sprite dictionary
	 * reference.
	 *
	 * @param g   The graphics context.
	 * @param ref The sprite dictionary reference (format:
	 *            "resource.x.y.width.height", e.g. "3.0.10.20.32").
	 * @param x   Destination x position.
	 * @param y   Destination y position.
	 */
	public static void drawSprite(Graphics g, String ref, int x, int y) {
		// ref must hold all five fields, as parseSpriteRef returns null otherwise.
		int[] params = parseSpriteRef(ref);
		Integer resId = new Integer(params[0]);
		Image sprite = loadCachedImage(resId);
		drawImageClipped(g, sprite, x, y, params[1], params[2], params[3], params[4]);
	}

	public static Image createImage(ResourcePack pack) {
		// The whole payload is decoded as an image file; header bytes play no part.
		return Image.createImage(pack.payload, 0, pack.payload.length);
	}

	/**
	 * Returns the image for a resource id, loading and caching it on first use.
	 *
	 * @param imageId The numeric resource ID.
	 * @return The loaded image, or null on error.
	 */
	private static Image loadCachedImage(Integer imageId) {
		Image cached = null;
		// Images are keyed by global resource id and kept for the life of the class.
		Object obj = imageCache.get(imageId);
		if (obj != null) {
			cached = (Image) obj;
		} else {
			try {
				ResourcePack pack = new ResourcePack(imageId.intValue());
				cached = Image.createImage(pack.payload, 0, pack.payload.length);
			} catch (IOException ex) {
				ex.printStackTrace();
			}
			imageCache.put(imageId, cached);
		}
		return cached;
	}

	/**
	 * Parses a sprite dictionary reference string into its numeric components.
	 * 
	 * @param ref Format: "resource.x.y.width.height"
	 * @return Array of {resource, x, y, width, height}, or null.
	 */
	public static int[] parseSpriteRef(String ref) {
		// Example: "3.0.10.20.32" gives {3, 0, 10, 20, 32}. With fewer than four dots the result
		// is null; a non-numeric field throws NumberFormatException.
		int[] result = new int[5];
		int lastDot = -1;
		for (int i = 0; i < 4; i++) {
			int pos = ref.indexOf(".", lastDot + 1);
			if (pos == -1) {
				return null;
			}
			result[i] = Integer.parseInt(ref.substring(lastDot + 1, pos));
			lastDot = pos;
		}
		result[4] = Integer.parseInt(ref.substring(lastDot + 1, ref.length()));
		return result;
	}

	/**
	 * Reads a sprite dictionary reference from a data stream.
	 * 
	 * @return Formatted string reference, or "" if none.
	 */
	public static String readSpriteRef(DataInputStream input) throws IOException {
		byte present = input.readByte();
		// A zero byte means no sprite. Otherwise an int resource and four shorts follow, joined in
		// the form parseSpriteRef reads.
		if (present == 0) {
			return "";
		}
		int resource = input.readInt();
		int x = input.readShort();
		int y = input.readShort();
		int width = input.readShort();
		int height = input.readShort();
		return resource + "." + x + "." + y + "." + width + "." + height;
	}

	/**
	 * Creates a horizontally mirrored copy of the given image.
	 * 
	 * @param source The image to mirror.
	 * @return The mirrored image.
	 */
	public static Image createMirrored(Image source) {
		// The copy is a mutable image, so it starts opaque white and keeps no transparency.
		Image mirrored = Image.createImage(source.getWidth(), source.getHeight());
		Graphics g = mirrored.getGraphics();
		for (int col = 0; col < mirrored.getWidth(); col++) {
			g.setClip(col, 0, 1, source.getHeight());
			// Drawing at 2*col - w + 1 under a one-pixel clip puts source column w-1-col at column
			// col; with width 4, column 0 shows source column 3.
			g.drawImage(source, 2 * col - source.getWidth() + 1, 0, Graphics.TOP | Graphics.LEFT);
		}
		return mirrored;
	}

	/**
	 * Draws a sub-region of an image onto the graphics context, using the current
	 * clip rectangle to limit the output.
	 * 
	 * @param g          The graphics context.
	 * @param image      The source image.
	 * @param destX      Destination x position.
	 * @param destY      Destination y position.
	 * @param srcX       Source x offset within the image.
	 * @param srcY       Source y offset within the image.
	 * @param srcWidth   Source width.
	 * @param srcHeight  Source height.
	 */
	public static void drawImageClipped(Graphics g, Image image, int destX, int destY,
			int srcX, int srcY, int srcWidth, int srcHeight) {
		// clipRect can only narrow the clip, so the previous clip is saved here and restored after
		// drawing.
		int prevClipX = g.getClipX();
		int prevClipY = g.getClipY();
		int prevClipW = g.getClipWidth();
		int prevClipH = g.getClipHeight();

		g.clipRect(destX, destY, srcWidth, srcHeight);
		// Shifting the whole image by the source offset puts the wanted region at the destination;
		// the clip hides everything else.
		g.drawImage(image, destX - srcX, destY - srcY, Graphics.TOP | Graphics.LEFT);
		g.setClip(prevClipX, prevClipY, prevClipW, prevClipH);
	}

	/** Width of one frame in the arrow sprite sheet. */
	public static final int arrowFrameWidth;

	/** Height of the arrow sprite sheet. */
	public static final int arrowHeight;

	private static Image arrowImage;
	private static Image semiImage;
	private static final Hashtable imageCache;
	static {
		try {
			arrowImage = Image.createImage("/arrow.png");
			semiImage = Image.createImage("/semi.png");
		} catch (IOException e) {
			e.printStackTrace();
		}
		// arrow.png holds four frames side by side.
		arrowFrameWidth = arrowImage.getWidth() / 4;
		arrowHeight = arrowImage.getHeight();
		imageCache = new Hashtable();
	}

	/**
	 * Draws an arrow indicator at the specified position.
	 * <p>
	 * Each direction value selects one frame of the arrow sprite sheet.
	 *
	 * @param g    The graphics context.
	 * @param x    Destination x position.
	 * @param y    Destination y position.
	 * @param pose Direction value (1-4); other values draw nothing.
	 */
	public static void drawArrow(Graphics g, int x, int y, int pose) {
		int index;
		switch (pose) {
		// Poses 1 to 4 use frames 2, 3, 0 and 1.
		case 1:
			index = 2;
			break;
		case 2:
			index = 3;
			break;
		case 3:
			index = 0;
			break;
		case 4:
			index = 1;
			break;
		default:
			return;
		}
		drawImageClipped(g, arrowImage, x, y, index * arrowFrameWidth, 0, arrowFrameWidth, arrowHeight);
	}

	/** Tiles the semi image over the given area. */
	public static void drawSemi(Graphics g, int x, int y, int w, int h) {
		tileImage(g, semiImage, x, y, w, h);
	}

	/**
	 * Repeats drawing the same image over the given area.
	 * 
	 * @param g     The graphics context.
	 * @param image The image to tile.
	 * @param x     Top-left corner x of the area.
	 * @param y     Top-left corner y of the area.
	 * @param w     Width of the area in pixels.
	 * @param h     Height of the area in pixels.
	 */
	public static void tileImage(Graphics g, Image image, int x, int y, int w, int h) {
		int flags = Screen.flags;
		int prevClipX = g.getClipX();
		int prevClipY = g.getClipY();
		int prevClipW = g.getClipWidth();
		int prevClipH = g.getClipHeight();
		int tileW = image.getWidth();
		int tileH = image.getHeight();

		// The clip is narrowed to the area here and restored after tiling.
		g.clipRect(x, y, w, h);
		int col = 0;
		while (col < w) {
			int row = 0;
			while (row < h) {
				g.drawImage(image, x + col, y + row, Graphics.TOP | Graphics.LEFT);
				row += tileH;
				if (flags != 0) {
					break;
				}
			}
			if (flags != 0) {
				break;
			}
			col += tileW;
		}
		g.setClip(prevClipX, prevClipY, prevClipW, prevClipH);
	}
}

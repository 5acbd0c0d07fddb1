/*
 * Stand-in server for the outside services the app talks to (test-only, not part of the app):
 * small generated pictures (a solid colour chosen from the name, with a darker border), for icons,
 * backgrounds, banners and photo stand-ins.
 */
package stubserver;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

public final class Images {

	static {
		System.setProperty("java.awt.headless", "true");
	}

	private Images() {}

	/**
	 * The colour for a name: a stable hue from its hash, mid saturation and brightness; names
	 * starting with "background" or "splash" get a pale tone so text drawn over them stays readable.
	 */
	public static Color colourFor(String name) {
		float hue = ((name.hashCode() & 0x7fffffff) % 360) / 360f;
		if (name.startsWith("background") || name.startsWith("splash"))
			return Color.getHSBColor(hue, 0.08f, 0.97f);
		return Color.getHSBColor(hue, 0.55f, 0.85f);
	}

	/** A w x h picture in format "png", "jpg" or "gif". */
	public static byte[] render(String name, int w, int h, String format) throws IOException {
		boolean jpg = format.equalsIgnoreCase("jpg") || format.equalsIgnoreCase("jpeg");
		BufferedImage img = new BufferedImage(w, h, jpg ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		Color c = colourFor(name);
		g.setColor(c);
		g.fillRect(0, 0, w, h);
		int border = Math.max(1, Math.min(w, h) / 16);
		g.setColor(c.darker());
		for (int i = 0; i < border && i * 2 < Math.min(w, h); i++)
			g.drawRect(i, i, w - 1 - 2 * i, h - 1 - 2 * i);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (!ImageIO.write(img, jpg ? "jpg" : format.toLowerCase(), out))
			throw new IOException("no image writer for " + format);
		return out.toByteArray();
	}

	public static Response png(String name, int w, int h) throws IOException {
		return new Response(200, "image/png", render(name, w, h, "png"));
	}

	public static Response jpeg(String name, int w, int h) throws IOException {
		return new Response(200, "image/jpeg", render(name, w, h, "jpg"));
	}
}

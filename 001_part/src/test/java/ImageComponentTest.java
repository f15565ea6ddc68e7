/*
 * Checks ImageComponent painting by drawing it onto a 4x4 canvas and reading the centre pixel: the
 * main image first, the alternate after useAlt(true), and the main one again after useAlt(false).
 */
import static org.junit.Assert.assertEquals;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;

import org.junit.Test;

public class ImageComponentTest {

	static BufferedImage filled(Color color) {
		BufferedImage image = new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB);
		Graphics g = image.getGraphics();
		g.setColor(color);
		g.fillRect(0, 0, 4, 4);
		return image;
	}

	static Color drawn(ImageComponent picture) {
		BufferedImage canvas = new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB);
		picture.paint(canvas.getGraphics());
		// Pixel (2,2) lies inside the 4x4 fill, so its color is the one the image drew there.
		return new Color(canvas.getRGB(2, 2));
	}

	@Test
	public void drawsItsImageOrTheAlternateWhenAsked() {
		ImageComponent picture = new ImageComponent(filled(Color.green));
		assertEquals(Color.green, drawn(picture));
		picture.setAltImage(filled(Color.blue));
		picture.useAlt(true);
		assertEquals(Color.blue, drawn(picture));
		picture.useAlt(false);
		assertEquals(Color.green, drawn(picture));
	}
}

/*
 * Drives nav.txt, a screen taller than the display, with key presses and with pointer events sent
 * by reflection, checking focus, taps and scrolling through the screen's scrollOffset. A third
 * test paints a standalone StatusBar with a two-row image and scrollOffset 1 to check that its
 * background does not move with the scroll.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

import uclient.Main.ClientCanvas;

/** stubs/sessions/nav.txt: a screen taller than the display, driven by keys and the pointer. */
public class NavigationTest {

	private SessionRun run;
	private StatusBar screen;

	@Before
	public void showTallScreen() throws Exception {
		run = new SessionRun("nav.txt", 1);
		screen = run.canvas.getActiveScreen();
	}

	private void pointer(String event, int x, int y) throws Exception {
		// getDeclaredMethod finds the handler on ClientCanvas itself, and setAccessible lets it be
		// called even if it is not public; the 60 ms sleep lets the client react before the next
		// event.
		Method method = ClientCanvas.class.getDeclaredMethod(event, int.class, int.class);
		method.setAccessible(true);
		method.invoke(run.canvas, x, y);
		Thread.sleep(60);
	}

	@Test
	public void keysMoveTheFocusDownTheScreenAndPageBack() throws Exception {
		for (int i = 0; i < 14; i++)
			run.key(Canvas.DOWN);
		// After 14 DOWN presses the focus has reached the bottom button, so the offset here is the
		// scrolled-down position.
		int bottom = screen.scrollOffset;
		assertTrue(bottom > 0);
		run.key(Canvas.FIRE);
		run.await("101 action screen=1 action=\"bottom\"");
		run.key(Canvas.LEFT);
		// LEFT is expected to page back, leaving the offset above the bottom position.
		assertTrue(screen.scrollOffset < bottom);
	}

	@Test
	public void pointerTapFiresAButtonAndADragScrolls() throws Exception {
		Widget button = run.find(13);
		// Widget 23 sits left of button 13 in its row, so x is the screen's inner x plus 23's
		// width plus half the button; y is the middle of the button.
		int x = screen.getInnerX() + run.find(23).getWidth() + button.getWidth() / 2;
		int y = screen.getChildOffset(button) + button.getHeight() / 2;
		pointer("pointerPressed", x, y);
		pointer("pointerReleased", x, y);
		run.await("101 action screen=1 action=\"b3\"");
		// A tap must fire the button without scrolling the screen.
		assertEquals(0, screen.scrollOffset);
		// The pointer is pressed at y 150, dragged up in six 10 px steps and released at 90; the
		// test expects this 60 px upward drag to scroll the screen down.
		pointer("pointerPressed", screen.getInnerX() + 2, 150);
		for (int i = 1; i <= 6; i++)
			pointer("pointerDragged", screen.getInnerX() + 2, 150 - 10 * i);
		pointer("pointerReleased", screen.getInnerX() + 2, 90);
		assertTrue(screen.scrollOffset > 0);
	}

	@Test
	public void fixedBackgroundStaysPutWhenTheScreenScrolls() throws Exception {
		// a red row over a blue one
		BufferedImage tile = new BufferedImage(1, 2, BufferedImage.TYPE_INT_RGB);
		tile.setRGB(0, 0, 0xff0000);
		tile.setRGB(0, 1, 0x0000ff);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(tile, "png", png);
		// The image is cached under the key "tile", the name setBackgroundImage looks it up by.
		Widget.imageCache.cacheImage("tile", png.toByteArray(), false, false);
		StatusBar fixed = new StatusBar(Theme.defaultTheme, 20, 20, 0, false);
		fixed.setBackgroundImage("tile", false);
		// With an offset of 1, a background that moved with the scroll would put the blue row on
		// the top pixel, but the test expects red there.
		fixed.scrollOffset = 1;
		Image shot = Image.createImage(20, 20);
		fixed.paint(shot.getGraphics(), 0, 0, (byte) 1);
		int[] pixel = new int[1];
		shot.getRGB(pixel, 0, 1, 0, 0, 1, 1);
		// Masking with 0xffffff drops the alpha byte so that only the RGB value is compared.
		assertEquals(0xff0000, pixel[0] & 0xffffff);
	}
}

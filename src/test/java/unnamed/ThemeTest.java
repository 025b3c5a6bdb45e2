package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

/**
 * stubs/sessions/theme.txt: nine-patches (21), a theme (22), settings (27), the clock (31) and
 * popups (14).
 */
public class ThemeTest {

	private SessionRun run;

	@Before
	public void showThemedScreen() throws Exception {
		run = new SessionRun("theme.txt", 1);
	}

	@Test
	public void definedThemeAndNinePatchesAreUsed() {
		// The widget and the theme must hold the very objects that lookup returns.
		Theme theme = Theme.lookup(3, null);
		assertSame(theme, run.find(11).theme);
		assertSame(NinePatch.lookup(2), theme.focusedItemStyle);
		// a text in a theme with a pressed nine-patch is framed by it
		assertTrue(run.find(10) instanceof Frame);
		// Half of the canvas width less 6, rounded down; a 240-pixel canvas gives 117.
		assertEquals((run.canvas.width - 6) / 2, run.find(11).getWidth());
	}

	@Test
	public void popupButtonIsAnsweredAndTheNextScreenSlidesInUnderTheClock() throws Exception {
		// -6 is negative, so it is sent as a raw key code.
		run.key(-6);
		run.await("114 command screen=1 command=4");
		StatusBar second = run.canvas.getActiveScreen();
		assertEquals(2, second.getId());
		// slide transitions mark a screen once shown
		assertTrue(second.enabled);
		// without soft keys only the running clock takes the bottom bar
		assertTrue(second.getViewHeight() < run.canvas.height);
		run.keys(Canvas.DOWN, Canvas.FIRE);
		run.await("115 popup event=7 button=2");
		// the alert's Ok only closes it
		run.key(Canvas.FIRE);
		Thread.sleep(300);
		assertEquals(3, run.server.lines.size());
	}
}

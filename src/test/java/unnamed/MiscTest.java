/*
 * Checks three parts of the misc.txt screen: a log box that drops its oldest entry, a hidden
 * button reached through a key binding, and a countdown's delay values.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

import uclient.Main.Harness;

/** stubs/sessions/misc.txt: a countdown, a separator, a log box and a hidden button on key 1. */
public class MiscTest {

	private SessionRun run;

	@Before
	public void showScreen() throws Exception {
		run = new SessionRun("misc.txt", 1);
	}

	@Test
	public void logBoxKeepsTheNewestEntriesAndItsLinkIsReached() throws Exception {
		final ScrollPane log = (ScrollPane) run.find(42);
		// Waiting for entry 3 and then finding 2 but not 1 shows that the oldest entry was dropped
		// when the newest arrived.
		Harness.await(() -> log.findChildById(3, false) != null);
		assertNotNull(log.findChildById(2, false));
		assertNull(log.findChildById(1, false));
		run.keys(Canvas.DOWN, Canvas.FIRE);
		run.await("101 action screen=1 action=\"log\"");
	}

	@Test
	public void keyBindingFiresTheHiddenButton() throws Exception {
		// The char '1' is 49, which is 35 or more, so SessionRun.key sends it as a raw key code
		// and not as a game action.
		run.key('1');
		run.await("101 action screen=1 action=\"hidden\"");
	}

	@Test
	public void countdownTicksEachSecondAndEnds() throws Exception {
		Countdown countdown = new Countdown(Theme.defaultTheme, 1);
		assertEquals(0, countdown.getDelay());
		Thread.sleep(1000);
		// The test expects 1 after the one-second sleep and then 2 from an immediate second call,
		// with no wait between the two.
		assertEquals(1, countdown.getDelay());
		assertEquals(2, countdown.getDelay());
	}
}

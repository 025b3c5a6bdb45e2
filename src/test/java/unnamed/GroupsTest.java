package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import uclient.Main.Harness;

/**
 * stubs/sessions/groups.txt: a soft-key menu, replacing an object (4), hiding (6), refilling (24)
 * and showing (5) a group, focusing an object (20) and setting a soft key (119).
 */
public class GroupsTest {

	@Test
	public void screenCommandsChangeWhatIsShownAndFocused() throws Exception {
		final SessionRun run = new SessionRun("groups.txt", 1);
		// -7 opens the soft-key menu; DOWN and FIRE pick the entry that sends command 2.
		run.keys(-7, Canvas.DOWN, Canvas.FIRE);
		run.await("114 command screen=1 command=2");
		// After the refill object 64 is there and 62 is gone.
		Harness.await(() -> run.find(64) != null);
		assertNull(run.find(62));
		// the focus left the hidden group for the next button
		run.key(Canvas.FIRE);
		run.await("101 action screen=1 action=\"last\"");
		// Waits for command 119 to set soft key 1.
		Harness.await(() -> run.canvas.getActiveScreen().getSoftKey(1) != null);
		run.key(Canvas.FIRE);
		run.await("101 action screen=1 action=\"new\"");
		run.key(-6);
		run.await("114 command screen=1 command=9");
	}

	@Test
	public void removingTheLastChildOfARowKeepsTheOthers() throws Exception {
		new SessionRun("groups.txt", 1);
		ScrollPane pane = new ScrollPane(Theme.defaultTheme, 100, 50, 0, false);
		Widget first = new ProgressBar(40, 10), last = new ProgressBar(40, 10);
		pane.addChild(first);
		pane.addChild(last);
		// Replacing with null removes last.
		pane.replaceChild(last, null);
		assertSame(first, pane.getFirstChild());
		// 40 is the width of first alone, so only last was removed.
		assertEquals(40, pane.getMaxRowWidth());
	}
}

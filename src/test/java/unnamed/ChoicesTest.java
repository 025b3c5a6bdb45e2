package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

/**
 * stubs/sessions/choices.txt: a list and a dropdown with notify, two checkboxes, two radio groups
 * and a button that submits them.
 */
public class ChoicesTest {

	private SessionRun run;

	@Before
	public void showChoices() throws Exception {
		// Each test gets a new session, so the key sequences below start from the first widget.
		run = new SessionRun("choices.txt", 1);
	}

	@Test
	public void choosingInTheListAndTheDropdownIsReported() throws Exception {
		run.keys(Canvas.FIRE, Canvas.DOWN, Canvas.FIRE);
		run.await("103 list screen=1 object=20 value=2");
		run.keys(Canvas.DOWN, Canvas.FIRE, Canvas.UP, Canvas.FIRE);
		// up from the first item wraps to the last
		run.await("104 dropdown screen=1 object=21 value=30");
	}

	@Test
	public void listKeepsItsItemsInPlaceWhenEmptyOrShorterThanItsView() throws Exception {
		ListMenu empty = new ListMenu(Theme.defaultTheme, false, 100, 50);
		// An empty list keeps no selection, -1, after these keys.
		empty.handleKey(5);
		empty.handleKey(6);
		assertEquals(-1, empty.getSelectedIndex());
		// the three items of list 20 fit its view: a press on the third picks it, also after a drag
		ListMenu list = (ListMenu) run.find(20);
		// Event 1 at y 36 is a press on the third item.
		list.handleEvent(1, 20, 36);
		assertEquals(2, list.getSelectedIndex());
		// A press at y 5 and a drag to y 40: a list shorter than its view does not scroll, so y 36
		// still hits the third item.
		list.handleEvent(1, 20, 5);
		list.handleEvent(2, 20, 40);
		list.handleEvent(1, 20, 36);
		assertEquals(2, list.getSelectedIndex());
	}

	@Test
	public void togglesAreReportedAndSubmittedWithoutTheEmptyRadioGroup() throws Exception {
		run.keys(Canvas.DOWN, Canvas.DOWN, Canvas.FIRE);
		run.await("102 checkbox screen=1 object=22 value=1");
		run.keys(Canvas.DOWN, Canvas.FIRE, Canvas.DOWN, Canvas.DOWN, Canvas.FIRE, Canvas.DOWN, Canvas.DOWN, Canvas.FIRE);
		// Each entry is the object id, its tag and its value.
		run.await("100 submit screen=1 button=30 [20 tag 5 1] [21 tag 3 10] [22 tag 2 1] [23 tag 2 0] [24 tag 22 2]");
	}
}

package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

/** stubs/sessions/html.txt: HTML text with a link, a table and an image menu. */
public class HtmlTest {

	private SessionRun run;

	@Before
	public void showPage() throws Exception {
		run = new SessionRun("html.txt", 1);
	}

	private ScrollPane cell(int id) {
		// The id names the widget inside a cell; its parent container is the cell pane whose width
		// and alignment are checked.
		return run.find(id).getParentContainer();
	}

	@Test
	public void linksInTextAndInATableCellSendTheirActions() throws Exception {
		run.key(Canvas.FIRE);
		run.await("101 action screen=1 action=\"more\"");
		// focus moving onto the cell hands it to the link inside, so one fire follows it
		run.keys(Canvas.DOWN, Canvas.FIRE);
		run.await("101 action screen=1 action=\"cell\"");
	}

	@Test
	public void tableCellsLineUpAcrossSpansAndTakeTheirAlignment() {
		// Cells 20 and 21 together must be exactly as wide as cells 22, 23 and 24 together.
		assertEquals(cell(20).getWidth() + cell(21).getWidth(), cell(22).getWidth() + cell(23).getWidth() + cell(24).getWidth());
		assertEquals(1, cell(21).getAlignment());
		assertEquals(2, cell(23).getAlignment());
	}

	@Test
	public void imageMenuSendsTheChosenItem() throws Exception {
		run.keys(Canvas.DOWN, Canvas.DOWN, Canvas.DOWN, Canvas.FIRE);
		run.await("101 action screen=1 action=\"second\"");
	}

	@Test
	public void textLaidOutInAPaneGivesItsFirstLineTheIdItWasMadeWith() {
		ScrollPane pane = new ScrollPane(Theme.defaultTheme, 100, 50, 0, false);
		new HtmlLayout(7, "some text", Theme.defaultTheme, pane);
		assertEquals(7, pane.getFirstChild().getId());
	}
}

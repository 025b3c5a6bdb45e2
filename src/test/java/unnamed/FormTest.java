/*
 * Drives the form.txt session, with a fresh SessionRun from @Before for each test. It checks that
 * the screen shown carries its link text, button, text field and Send soft key, and that a button
 * action and a soft-key command with the field's entry reach the server.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

import uclient.Main.UMidlet;

/** stubs/sessions/form.txt: a screen defined with command 2 and shown with command 1, then a form. */
public class FormTest {

	private SessionRun run;

	@Before
	public void showForm() throws Exception {
		run = new SessionRun("form.txt", 1);
	}

	@Test
	public void definedScreenIsShownWithItsWidgets() throws Exception {
		StatusBar screen = run.canvas.getActiveScreen();
		assertTrue(screen.getFirstChild() instanceof HyperLinkText);
		assertEquals("go", ((Button) run.find(11)).getText());
		assertTrue(run.find(12) instanceof TextEditor);
		assertEquals("Send", screen.getSoftKey(1).getText());
	}

	@Test
	public void buttonActionAndSoftKeyCommandReachTheServer() throws Exception {
		run.key(Canvas.FIRE);
		run.server.await("101 action screen=1 action=\"go\"");
		// input stays off until the stand-in answers with 9, 1.5 s later
		Thread.sleep(1700);
		run.keys(Canvas.DOWN, Canvas.FIRE);
		TextEditor field = (TextEditor) run.find(12);
		// Firing on the field puts its native TextBox on the display in place of the canvas.
		assertSame(field.textBox, UMidlet.display.getCurrent());
		field.textBox.setString("hello 42");
		// Calling commandAction with okCommand takes the place of pressing OK, so the later submit
		// carries "hello 42".
		field.commandAction(TextEditor.okCommand, field.textBox);
		// The raw code -6 is the left soft key, which the first test shows is labelled Send.
		run.key(-6);
		run.server.await("114 command screen=1 command=5 [12 tag 6 \"hello 42\"]");
	}
}

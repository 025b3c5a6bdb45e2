package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

import uclient.Main.ClientCanvas;
import uclient.Main.Harness;
import uclient.Main.UMidlet;

/** stubs/sessions/form.txt: a screen defined with command 2 and shown with command 1, then a form. */
public class FormTest {

	private Harness.Server server;
	private ClientCanvas canvas;

	@Before
	public void showForm() throws Exception {
		server = new Harness.Server("form.txt");
		canvas = Harness.start(server.port);
		Harness.await(() -> canvas.getActiveScreen() != null && canvas.getActiveScreen().getId() == 1);
	}

	@Test
	public void definedScreenIsShownWithItsWidgets() throws Exception {
		StatusBar screen = canvas.getActiveScreen();
		assertTrue(screen.getFirstChild() instanceof HyperLinkText);
		assertEquals("go", ((Button) screen.findChildById(11, true)).getText());
		assertTrue(screen.findChildById(12, true) instanceof TextEditor);
		assertEquals("Send", screen.getSoftKey(1).getText());
	}

	@Test
	public void buttonActionAndSoftKeyCommandReachTheServer() throws Exception {
		Harness.press(canvas, canvas.getKeyCode(Canvas.FIRE));
		server.await("101 action screen=1 action=\"go\"");
		// input stays off until the stand-in answers with 9, 1.5 s later
		Thread.sleep(1700);
		Harness.press(canvas, canvas.getKeyCode(Canvas.DOWN));
		Harness.press(canvas, canvas.getKeyCode(Canvas.FIRE));
		TextEditor field = (TextEditor) canvas.getActiveScreen().findChildById(12, true);
		assertSame(field.textBox, UMidlet.display.getCurrent());
		field.textBox.setString("hello 42");
		field.commandAction(TextEditor.okCommand, field.textBox);
		Harness.press(canvas, -6);
		server.await("114 command screen=1 command=5 [12 tag 6 \"hello 42\"]");
	}
}

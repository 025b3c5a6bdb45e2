/*
 * Opens the markup editor on text.txt, applies the command labelled Bold to its TextBox, and
 * submits the text field, password field and editor together.
 */
package unnamed;

import static org.junit.Assert.assertSame;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import org.junit.Test;

import uclient.Main.UMidlet;

/** stubs/sessions/text.txt: a text field, a password field and a markup editor. */
public class TextTest {

	@Test
	public void markupEditorInsertsItsTemplateAndFieldsAreSubmitted() throws Exception {
		SessionRun run = new SessionRun("text.txt", 1);
		run.keys(Canvas.DOWN, Canvas.DOWN, Canvas.FIRE);
		TextEditor editor = (TextEditor) run.find(14);
		assertSame(editor.textBox, UMidlet.display.getCurrent());
		// getCommands is declared on Displayable and read reflectively, so the Bold command can be
		// found by its label.
		Method commands = Displayable.class.getDeclaredMethod("getCommands");
		commands.setAccessible(true);
		Vector list = (Vector) commands.invoke(editor.textBox);
		for (int i = 0; i < list.size(); i++)
			if (((Command) list.elementAt(i)).getLabel().equals("Bold"))
				editor.commandAction((Command) list.elementAt(i), editor.textBox);
		editor.commandAction(TextEditor.okCommand, editor.textBox);
		// The raw code -6 is the left soft key, which sends command 5 carrying all three field
		// values.
		run.key(-6);
		run.await("114 command screen=1 command=5 [12 tag 6 \"abc\"] [13 tag 6 \"secret\"] [14 tag 6 \"x<b></b>\"]");
	}
}

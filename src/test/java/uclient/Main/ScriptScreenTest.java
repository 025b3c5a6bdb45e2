package uclient.Main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

import unnamed.Container;
import unnamed.ConstantExpr;
import unnamed.DrawableNode;
import unnamed.HyperLinkText;
import unnamed.ImageView;
import unnamed.NativeObject;
import unnamed.ScriptExpr;
import unnamed.SessionRun;
import unnamed.StatusBar;

/** Scripts on screens, run from the stand-in's sessions stubs/sessions/script-*.txt. */
public class ScriptScreenTest {

	private SessionRun run;

	/** The captions of the screen's texts, each followed by '|'. */
	private static String texts(StatusBar screen) {
		// A row is skipped only when it has attributes and element 4 is false, so rows without
		// attributes are always included. Each HyperLinkText's caption comes from
		// invoke("getCaption") with a null context and null arguments.
		StringBuffer texts = new StringBuffer();
		for (int i = 0; i < screen.getRows().size(); i++) {
			Container row = (Container) screen.getRows().elementAt(i);
			if (row.getAttributes() != null && !((Boolean) row.getAttributes()[4]).booleanValue())
				continue;
			for (int j = 0; j < row.children.size(); j++) {
				if (row.children.elementAt(j) instanceof HyperLinkText)
					texts.append(((HyperLinkText) row.children.elementAt(j)).invoke(null, "getCaption", null)).append('|');
			}
		}
		return texts.toString();
	}

	private static Object call(Object target, String method) {
		// Every call passes the same single argument, the constant "box".
		return ((NativeObject) target).invoke(null, method, new ScriptExpr[] { new ConstantExpr("box") });
	}

	@Test
	public void pageScriptRunsWhenShownAndItsTableGoesWithSubmits() throws Exception {
		run = new SessionRun("script-page.txt", 1);
		// substring(11, length - 1) strips the 11-character prefix "[11 tag 23 " and the closing
		// ']'. The 42 line therefore carries the bare map, while submit and command lines carry
		// the whole bracketed table.
		String table = "[11 tag 23 {\"x\"=2, \"name\"=\"page\", \"vec\"=[\"http://a/b\", -7], \"map\"={\"k\"=5}}]";
		run.await("42 script screen=1 tag=23 " + table.substring(11, table.length() - 1));
		String texts = texts(run.canvas.getActiveScreen());
		assertTrue(texts, texts.contains("|if ok|n=012|fact 120 5|arr 20 len 3|"));
		run.key(Canvas.FIRE);
		run.await("100 submit screen=1 button=12 " + table);
		// Key code -6 is expected to send command 5 along with the same table.
		run.key(-6);
		run.await("114 command screen=1 command=5 " + table);
	}

	@Test
	public void timersStopWhenTheScreenHidesAndRunScriptSkipsSyntaxErrors() throws Exception {
		run = new SessionRun("script-timers.txt", 3);
		Harness.await(() -> texts(run.canvas.getActiveScreen()).contains("still here"));
		// The tasks stopped when screen 1 hid: the snippet run later finds n as the last tick left
		// it, and nothing comes after it (neither the snippet with a syntax error nor screen 3's).
		String last = (String) run.server.lines.lastElement();
		// The back-reference \1 requires "n" to equal "after", so no tick ran after that snippet
		// stored its value.
		assertTrue(last, last.matches("<- 42 script screen=1 tag=23 \\{\"once\"=\"fired\", \"after\"=(\\d+), \"n\"=\\1\\}"));
		// A second of waiting with an unchanged last line shows that nothing else was sent.
		Thread.sleep(1000);
		assertEquals(last, run.server.lines.lastElement());
	}

	@Test
	public void linksPopupsAndKeysRunScript() throws Exception {
		run = new SessionRun("script-links.txt", 1);
		run.key(Canvas.FIRE);
		run.await("42 script screen=1 tag=23 {\"link\"=\"html\"}");
		run.key(Canvas.DOWN);
		run.key(Canvas.FIRE);
		run.key(Canvas.FIRE);
		run.await("42 script screen=1 tag=23 {\"link\"=\"html\", \"answer\"=1}");
		// popup is private, so it is read by reflection. It is null here because the answered
		// popup has closed.
		Field popup = ClientCanvas.class.getDeclaredField("popup");
		popup.setAccessible(true);
		assertNull(popup.get(run.canvas));
		run.key(Canvas.DOWN);
		run.key(Canvas.FIRE);
		// After DOWN and FIRE, a popup is open whose text contains "Hello". The next FIRE
		// dismisses it before the key release.
		StatusBar alert = (StatusBar) popup.get(run.canvas);
		assertTrue(texts(alert), texts(alert).contains("Hello"));
		run.key(Canvas.FIRE);
		run.canvas.keyReleased(Canvas.KEY_NUM4);
		run.await("42 script screen=1 tag=23 {\"up\"=12, \"link\"=\"html\", \"answer\"=1}");
		// onKeyPress turns 2 into down
		run.key(Canvas.KEY_NUM2);
		run.key(Canvas.FIRE);
		run.await("101 action screen=1 action=\"plain\"");
	}

	@Test
	public void windowCallsChangeTheScreen() throws Exception {
		run = new SessionRun("script-window.txt", 1);
		// Waits for the request for "beep", then reads the screen as the window calls left it.
		run.await("119 request kind=2 \"beep\"");
		StatusBar screen = run.canvas.getActiveScreen();
		String texts = texts(screen);
		assertTrue(texts, texts.startsWith("Caption set|") && texts.endsWith("|Added line|"));
		// Checks that no caption contains "group".
		assertFalse(texts, texts.contains("group"));
		Container last = (Container) screen.getRows().lastElement();
		assertTrue(last.children.firstElement() instanceof ImageView);
		run.key(Canvas.FIRE);
		run.await("101 action screen=1 action=\"second\"");
	}

	/** stubs/sessions/script-strings.txt: util.getString reads a stored string and waits for a missing one. */
	@Test
	public void storedStringIsReadAndAMissingOneIsAskedForAndAwaited() throws Exception {
		run = new SessionRun("script-strings.txt", 1);
		run.await("42 script screen=1 tag=23 {\"late\"=\"arrived\", \"greeting\"=\"hello\"}");
		// Index 1 is the first line after the handshake. Only "late" is requested, because
		// "greeting" was already stored, matching util.getString, which asks and waits only when a
		// string is missing.
		assertEquals("<- 119 request kind=3 \"late\"", run.server.lines.elementAt(1));
	}

	@Test
	public void scriptCanvasDrawsNodesAndAnswersThePointer() throws Exception {
		run = new SessionRun("script-canvas.txt", 1);
		run.await("42 script screen=1 tag=23 {\"w\"=60}");
		// The sprite is the script variable "s" on the screen's overlay.
		final Object sprite = run.canvas.getActiveScreen().getOverlay().getVariable("s");
		Harness.await(() -> Integer.valueOf(12).equals(call(sprite, "getY")));
		// Pressing at (30, 35) is expected to make the script report x = 12 and y = 13.
		run.canvas.pointerPressed(30, 35);
		run.await("42 script screen=1 tag=23 {\"x\"=12, \"w\"=60, \"y\"=13}");
		DrawableNode box = (DrawableNode) call(run.canvas.getActiveScreen().findChildById(30, true), "get");
		assertNotNull(box);
		assertEquals(50, box.getPosX());
		// cleanGraphic clears a canvas to its background and keeps the drawing colour
		Image shot = Image.createImage(4, 4);
		((DrawableNode) run.canvas.getActiveScreen().getOverlay().getVariable("k")).draw(shot.getGraphics(), 0, 0);
		// getRGB with scan length 4 stores pixel (x, y) at rgb[y * 4 + x]. rgb[1] is therefore (1,
		// 0) and rgb[5] is (1, 1), and the mask drops alpha.
		int[] rgb = new int[8];
		shot.getRGB(rgb, 0, 4, 0, 0, 4, 2);
		assertEquals(0xff0000, rgb[1] & 0xffffff);
		assertEquals(0xffffff, rgb[5] & 0xffffff);
	}
}

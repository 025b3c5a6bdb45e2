package unnamed;

import uclient.Main.ClientCanvas;
import uclient.Main.Harness;

/** The program in the headless host on a stand-in session, with keys pressed and released. */
public final class SessionRun {
	public final Harness.Server server;
	public final ClientCanvas canvas;

	/** Starts the stand-in on a session file and the program, and waits for the screen shown. */
	public SessionRun(String session, final int screenId) throws Exception {
		server = new Harness.Server(session);
		canvas = Harness.start(server.port);
		// The id is checked as well, since an earlier screen would also make getActiveScreen
		// non-null.
		Harness.await(() -> canvas.getActiveScreen() != null && canvas.getActiveScreen().getId() == screenId);
		// input comes back on after the screen is set (and slid in)
		Thread.sleep(300);
	}

	Widget find(int id) {
		return canvas.getActiveScreen().findChildById(id, true);
	}

	/** Presses and releases the key of a game action (or a raw key code when negative or a digit). */
	public void key(int action) throws InterruptedException {
		// MIDP game actions are below 35, so 0 to 34 go through getKeyCode. Digits ('0' is 48) and
		// negative soft-key codes are sent as they are.
		int code = action < 0 || action >= 35 ? action : canvas.getKeyCode(action);
		canvas.keyPressed(code);
		// The pauses keep press and release apart as two events the canvas handles in turn.
		Thread.sleep(100);
		canvas.keyReleased(code);
		Thread.sleep(100);
	}

	public void keys(int... actions) throws InterruptedException {
		for (int i = 0; i < actions.length; i++)
			key(actions[i]);
	}

	/** Waits for the line, then for the stand-in's answer (9) to turn input back on. */
	public void await(String line) throws Exception {
		server.await(line);
		Thread.sleep(300);
	}
}

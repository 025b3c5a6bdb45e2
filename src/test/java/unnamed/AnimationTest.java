package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import uclient.Main.Harness;

/** stubs/sessions/anim.txt: a frame animation and a tile animation, then new frames (7). */
public class AnimationTest {

	@Test
	public void framesAdvanceToTheStopFrameAndReplacedFramesPlayAgain() throws Exception {
		long start = System.currentTimeMillis();
		final SessionRun run = new SessionRun("anim.txt", 1);
		run.server.await("106 stop frame screen=1 object=31");
		run.server.await("106 stop frame screen=1 object=30");
		// the third frame of 30 comes after two frames of 500 ms
		assertTrue(System.currentTimeMillis() - start >= 1000);
		// A second stop line for 30, later than the first, shows the replaced frames played again.
		Harness.await(() -> run.server.lines.lastIndexOf("<- 106 stop frame screen=1 object=30") > run.server.lines.indexOf("<- 106 stop frame screen=1 object=30"));
	}
}

package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.Test;

import uclient.Main.Harness;

/**
 * stubs/sessions/image.txt: images (object 4) from the cache, cropped, and one not yet cached,
 * which an HTML text holds too.
 */
public class ImageTest {

	private static Vector children(SessionRun run, int type) {
		Vector found = new Vector();
		run.canvas.getActiveScreen().collectChildren(found, type);
		return found;
	}

	@Test
	public void cachedImagesAreSizedAndAMissingOneIsRequestedThenShown() throws Exception {
		final SessionRun run = new SessionRun("image.txt", 1);
		assertEquals(24, run.find(10).getWidth());
		assertEquals(8, run.find(11).getWidth());
		run.server.await("119 request kind=1 \"late\"");
		// the placeholder holds the place until the stand-in stores the image
		assertEquals(Widget.imageCache.getSizedImage().getWidth(), run.find(14).getWidth());
		// Children of type 3 are counted before the late image arrives, so laying the text out
		// twice would show as a larger count.
		int texts = children(run, 3).size();
		// Taken before the wait, so the lambda checks this same widget.
		final Widget inText = (Widget) children(run, 1).lastElement();
		Harness.await(() -> run.find(14).getWidth() == 24 && inText.getWidth() == 24);
		// the HTML text is laid out again around the image, each line once
		assertEquals(texts, children(run, 3).size());
	}
}

package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import uclient.Main.Harness;

/** stubs/sessions/image.txt: images (object 4) from the cache, cropped, and one not yet cached. */
public class ImageTest {

	@Test
	public void cachedImagesAreSizedAndAMissingOneIsRequestedThenShown() throws Exception {
		final SessionRun run = new SessionRun("image.txt", 1);
		assertEquals(24, run.find(10).getWidth());
		assertEquals(8, run.find(11).getWidth());
		run.server.await("119 request kind=1 \"late\"");
		// the placeholder holds the place until the stand-in stores the image
		assertEquals(Widget.imageCache.getSizedImage().getWidth(), run.find(14).getWidth());
		Harness.await(() -> run.find(14).getWidth() == 24);
	}
}

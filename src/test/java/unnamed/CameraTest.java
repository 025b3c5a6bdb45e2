package unnamed;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import uclient.Main.ClientCanvas;
import uclient.Main.Harness;

/** stubs/sessions/camera.txt: the camera widget (on the camera stand-in) and a button listing it. */
public class CameraTest {

	@Test
	public void snapshotIsTakenShownAndSubmittedWithItsBytes() throws Exception {
		Harness.Server server = new Harness.Server("camera.txt");
		final ClientCanvas canvas = Harness.start(server.port);
		Harness.await(() -> canvas.getActiveScreen() != null && canvas.getActiveScreen().getId() == 1);
		final CameraWidget camera = (CameraWidget) canvas.getActiveScreen().findChildById(30, true);
		int fire = canvas.getKeyCode(Canvas.FIRE);
		Harness.press(canvas, fire); // starts the camera
		Harness.press(canvas, fire); // takes the snapshot
		Harness.await(() -> camera.getSnapshotData() != null && camera.getHeight() > 60);
		// the camera hands the keys back: the button below it takes the next fire
		Harness.press(canvas, canvas.getKeyCode(Canvas.DOWN));
		Harness.press(canvas, fire);
		server.await("100 submit screen=1 button=31 [30 tag 12 " + camera.getSnapshotData().length + " bytes]");
	}
}

package unnamed;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import uclient.Main.Harness;

/** stubs/sessions/camera.txt: the camera widget (on the camera stand-in) and a button listing it. */
public class CameraTest {

	@Test
	public void snapshotIsTakenShownAndSubmittedWithItsBytes() throws Exception {
		SessionRun run = new SessionRun("camera.txt", 1);
		final CameraWidget camera = (CameraWidget) run.find(30);
		run.key(Canvas.FIRE); // starts the camera
		run.key(Canvas.FIRE); // takes the snapshot
		// Waits for the snapshot bytes and for the widget to grow taller than 60 pixels as it
		// shows them.
		Harness.await(() -> camera.getSnapshotData() != null && camera.getHeight() > 60);
		// the camera hands the keys back: the button below it takes the next fire
		run.key(Canvas.DOWN);
		run.key(Canvas.FIRE);
		// The submit lists the camera with the byte count of the snapshot taken.
		run.await("100 submit screen=1 button=31 [30 tag 12 " + camera.getSnapshotData().length + " bytes]");
	}
}

// Stand-in for a phone camera, written for this project (MicroEmulator has none): the player
// Manager.createPlayer gives for "capture://", with the VideoControl CameraWidget uses. There is no
// live view to draw; getSnapshot makes a picture (colour bands that shift with each shot) and
// encodes it as the JPEG or PNG asked for.
package javax.microedition.media;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.microedition.media.control.VideoControl;

final class CapturePlayer implements Player, VideoControl {

	private static int shots = 0;
	private int state = UNREALIZED;

	/**
	 * Nothing here throws once the player is closed, while JSR-135 players throw
	 * IllegalStateException.
	 */
	public void realize() {
		state = Math.max(state, REALIZED);
	}

	public void prefetch() {
		state = Math.max(state, PREFETCHED);
	}

	public void start() {
		state = STARTED;
	}

	public void stop() {
		if (state == STARTED) {
			state = PREFETCHED;
		}
	}

	public void deallocate() {
		stop();
		state = Math.min(state, REALIZED);
	}

	public void close() {
		state = CLOSED;
	}

	public int getState() {
		return state;
	}

	public Control getControl(String type) {
		return type.endsWith("VideoControl") ? this : null;
	}

	public Control[] getControls() {
		return new Control[] { this };
	}

	public Object initDisplayMode(int mode, Object arg) {
		return null;
	}

	public void setDisplayLocation(int x, int y) {
	}

	public void setDisplaySize(int width, int height) {
	}

	public void setVisible(boolean visible) {
	}

	public byte[] getSnapshot(String imageType) throws MediaException {
		if (state != STARTED) {
			throw new MediaException("camera not started");
		}
		BufferedImage image = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		shots++;
		for (int i = 0; i < 8; i++) {
			g.setColor(Color.getHSBColor(((i + shots) % 8) / 8f, 0.6f, 0.9f));
			g.fillRect(i * 20, 0, 20, 120);
		}
		g.dispose();
		String format = imageType != null && imageType.indexOf("jp") >= 0 ? "jpeg" : "png";
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(image, format, out);
		} catch (IOException e) {
			throw new MediaException(e.toString());
		}
		return out.toByteArray();
	}

	public long setMediaTime(long now) {
		return 0;
	}

	public long getMediaTime() {
		return TIME_UNKNOWN;
	}

	public long getDuration() {
		return TIME_UNKNOWN;
	}

	public String getContentType() {
		return "image/jpeg";
	}

	public void setLoopCount(int count) {
	}

	/**
	 * Listeners are ignored, so no player events ever reach them.
	 */
	public void addPlayerListener(PlayerListener listener) {
	}

	public void removePlayerListener(PlayerListener listener) {
	}
}

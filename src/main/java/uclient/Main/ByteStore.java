package uclient.Main;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays the media bytes ResourceCache.showMedia hands over; a new call closes the player of the
 * previous one first.
 */
public final class ByteStore {

	private Player player = null;

	/**
	 * The previous player is closed before a new one is created, so at most one player is open at
	 * a time.
	 */
	public final void play(String mimeType, byte[] data) {
		if (player != null) {
			player.close();
			player = null;
		}
		try {
			player = Manager.createPlayer(new ByteArrayInputStream(data), mimeType);
			player.realize();
			player.prefetch();
			player.start();
		} catch (Exception e) {
		}
	}
}

// Stand-in for the JSR-135 javax.microedition.media.Manager that MicroEmulator ships, written for
// this project: it stands before MicroEmulator's class on the class path (whose createPlayer for a
// locator always gives null) and adds a camera, a CapturePlayer for "capture://" locators. Media
// from a stream is handed on to MicroEmulator's own players as its Manager does; only the members
// the program calls.
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

import org.microemu.MIDletBridge;

public final class Manager {

	public static String[] getSupportedContentTypes(String protocol) {
		return new String[0];
	}

	public static Player createPlayer(String locator) throws IOException, MediaException {
		if (locator.startsWith("capture://")) {
			return new CapturePlayer();
		}
		// Other locators give null here; JSR-135's Manager throws MediaException.
		return null;
	}

	public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
		if (type.equals("audio/x-wav") || type.equals("audio/basic") || type.equals("audio/mpeg")) {
			SampledAudioPlayer player = new SampledAudioPlayer();
			player.open(stream, type);
			MIDletBridge.addMediaPlayer(player);
			return player;
		}
		if (type.equals("audio/midi")) {
			MidiAudioPlayer player = new MidiAudioPlayer();
			player.open(stream, type);
			MIDletBridge.addMediaPlayer(player);
			return player;
		}
		return null;
	}
}

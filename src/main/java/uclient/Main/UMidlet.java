/*
 * MIDlet entry point whose constructor does all startup work, leaving startApp and pauseApp empty.
 * It loads 24 language strings from a bundled resource, reads the partner ID and server address
 * from application properties, and reuses or creates a persistent device id through ResourceCache.
 * It then probes vendor system properties for an IMEI, builds a ClientCanvas for the server and
 * shows it. Static fields hold this state for the rest of the client, alongside helpers for
 * resource text, line splitting, cached boxing, optional-API detection and sleeping.
 */
package uclient.Main;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.ResourceCache;
import unnamed.Widget;

public class UMidlet extends MIDlet {

	public static Display display;
	public static UMidlet instance;
	public static String[] langStrings = null;
	public static String deviceId = null;
	public static String partnerId = "0";
	public static String platform = null;
	public static byte[] handshakeBytes = new byte[] { (byte) 0, (byte) 0,
			(byte) 14 };
	public static String imei = null;
	public static String variant = "4";

	/**
	 * Shared instances returned by boxBoolean; script conditions are compared against trueValue
	 * with equals.
	 */
	public static final Boolean trueValue = new Boolean(true);
	public static final Boolean falseValue = new Boolean(false);

	public UMidlet() {
		instance = this;
		display = Display.getDisplay(this);

		//
		// LOAD LANGUAGE STRINGS
		//
		langStrings = new String[24];
		// A missing or unreadable resource yields "", so every one of the 24 entries becomes "".
		Vector strings = splitLines(readResource("/text/lang.txt"));
		for (int i = 0; i < langStrings.length; i++) {
			if (i < strings.size())
				langStrings[i] = (String) strings.elementAt(i);
			else
				langStrings[i] = "";
		}

		if (getAppProperty("partnerID") != null)
			partnerId = getAppProperty("partnerID");

		//
		// LOAD DEVICE PLATFORM NAME
		//
		platform = System.getProperty("microedition.platform");
		if (platform == null)
			platform = "";

		// Parameter slot -1 keeps the device id across launches.
		deviceId = ResourceCache.getInstance().loadParam(-1);
		// A new id is built only when none is stored, and it is saved back so later launches reuse
		// it.
		if (deviceId == null || deviceId.length() == 0) {
			deviceId = "";
			Random randseed = new Random();
			Date timedate = new Date();
			Calendar timeinfo = Calendar.getInstance();

			// Format: 0.year_month_day_hour_minute_second_random
			timeinfo.setTime(timedate);

			// Date
			deviceId += "0.";
			deviceId += Integer.toString(timeinfo.get(Calendar.YEAR));
			deviceId += "_";
			// Calendar.MONTH is zero-based, so January appears as 0.
			deviceId += Integer.toString(timeinfo.get(Calendar.MONTH));
			deviceId += "_";
			deviceId += Integer.toString(timeinfo.get(Calendar.DAY_OF_MONTH));
			deviceId += "_";
			// Time
			deviceId += Integer.toString(timeinfo.get(Calendar.HOUR_OF_DAY));
			deviceId += "_";
			deviceId += Integer.toString(timeinfo.get(Calendar.MINUTE));
			deviceId += "_";
			deviceId += Integer.toString(timeinfo.get(Calendar.SECOND));
			deviceId += "_";
			// Math.abs of Integer.MIN_VALUE is still negative, so this part can rarely carry a
			// minus sign.
			deviceId += Math.abs(randseed.nextInt());
			ResourceCache.getInstance().saveParam(-1, deviceId);
		}

		//
		// LOAD DEVICE IMEI
		//
		String[] pros = { "com.siemens.IMEI", "com.samsung.imei",
				"com.sonyericsson.imei", "IMEI", "com.motorola.IMEI",
				"com.nokia.mid.imei", "phone.imei", "com.nokia.IMEI",
				"com.nokia.mid.imei" };
		// Each key is tried as written and then lowercased; the first non-empty value wins, and if
		// none is found imei ends up null or empty.
		for (int i = 0; i < pros.length; i++) {
			imei = System.getProperty(pros[i]);
			if (imei == null || imei.length() == 0)
				imei = System.getProperty(pros[i].toLowerCase());
			if (imei != null && imei.length() > 0)
				break;
		}

		String serverAddress = "server.example:4404";
		if (getAppProperty("serverAddress") != null)
			serverAddress = getAppProperty("serverAddress");

		// active canvas
		ClientCanvas canvas = new ClientCanvas(serverAddress);
		display.setCurrent(canvas);
		// The canvas is started here in the constructor, not in startApp.
		canvas.start();
	}

	public void startApp() {
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
		// The screen loop is flagged to stop before the display is cleared and the platform is
		// told the MIDlet is gone.
		Widget.screen.stopped = true;
		display.setCurrent(null);
		notifyDestroyed();
	}

	/**
	 * The resource must hold one writeUTF record, a two-byte length followed by modified UTF-8; a
	 * missing resource or any read error gives "".
	 */
	public final String readResource(String name) {
		try {
			InputStream stream = getClass().getResourceAsStream(name);
			if (stream == null)
				return "";

			DataInputStream in = new DataInputStream(stream);
			String result = in.readUTF();
			stream.close();
			return result;
		} catch (Exception exception) {
			return "";
		}
	}

	/**
	 * Every '\r' is dropped first, so "\r\n" and "\n" split alike; inner empty lines are kept and
	 * a trailing '\n' adds none. Example: "a\r\nb\n\nc" gives "a", "b", "", "c".
	 */
	public static Vector splitLines(String string) {
		Vector lines = new Vector();

		StringBuffer buffer = new StringBuffer(string.length());
		int len = string.length();
		for (int i = 0; i < len; i++) {
			char c = string.charAt(i);
			if (c == '\r')
				continue;

			buffer.append(c);
		}
		string = buffer.toString();

		int pos = 0;
		len = string.length();
		for (int i = 0; i < len; i++) {
			char c = string.charAt(i);
			if (c == '\n') {
				lines.addElement(string.substring(pos, i));
				pos = i + 1;
			}
		}

		if (pos < string.length())
			lines.addElement(string.substring(pos));

		return lines;
	}

	// boxed values for -128..1000
	private static final Integer[] integerCache = new Integer[1000 + 128 + 1];
	static {
		int n = -128;
		for (int i = 0; i < integerCache.length; i++)
			integerCache[i] = new Integer(n++);
	}

	public static Boolean boxBoolean(boolean x) {
		return x ? trueValue : falseValue;
	}

	public static Integer boxInt(int x) {
		// Values outside the cached range get a new Integer on every call.
		if (x < -128 || x > 1000)
			return new Integer(x);
		else
			return integerCache[x + 128];
	}

	public static boolean hasFileConnection() {
		// Presence of an optional API is judged by loading one of its classes; any Throwable, such
		// as NoClassDefFoundError, counts as absent.
		try {
			Class.forName("javax.microedition.io.file.FileSystemRegistry");
			return true;
		} catch (Throwable t) {
			return false;
		}
	}

	public static boolean hasMessaging() {
		try {
			Class.forName("javax.wireless.messaging.MessageConnection");
			return true;
		} catch (Throwable t) {
			return false;
		}
	}
	
	public static void sleep(long milliseconds) {
        try {
            // An interrupt or any other exception ends the wait early and is swallowed.
            Thread.sleep(milliseconds);
        } catch (Exception e) { }
    }
}

/*
 * Holds the colours, item styles, font style and opacity that widgets paint with. defaultTheme
 * starts from built-in values and then overwrites them from the /c.dat resource. Themes made by
 * register keep the built-in values and are stored by id in a static table. lookup returns the
 * theme stored for an id, or else the given fallback, or else defaultTheme.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

import uclient.Main.UMidlet;

public final class Theme {
	public static final Theme defaultTheme = new Theme();

	public int frameColor;
	public int faceColor;
	public int errorColor;
	public int panelColor;
	public int shadowColor;
	public int lightTextColor;
	public int accentColor;
	public int highlightColor;
	public int selectedTextColor;
	public int textColor;
	public int disabledColor;
	public int linkColor;
	public int buttonColor;
	public int menuColor;
	public int headerColor;
	public int footerColor;
	public int scrollColor;
	public int iconColor;
	public int borderColor;
	public int cursorColor;

	public NinePatch normalItemStyle;
	public NinePatch focusedItemStyle;
	public NinePatch pressedItemStyle;
	public NinePatch disabledItemStyle;
	public int alertColor;
	public NinePatch selectedItemStyle;
	public NinePatch hoverItemStyle;
	public int fontStyle;
	public int opacity;

	/**
	 * Keys are boxed ints; Hashtable compares with equals, so cached and freshly made boxes both
	 * match.
	 */
	private static final Hashtable themes = new Hashtable();

	// built-in defaults only, /c.dat is not read
	private Theme(byte unused) {
		// Every field gets a value here, so both constructors start from the same full set.
		frameColor=0; faceColor=16777132; errorColor=16711680; panelColor=15510632; shadowColor=5915961; lightTextColor=16777215; accentColor=255;
		highlightColor=16242613; selectedTextColor=16777215; textColor=0; disabledColor=11842740; linkColor=255; buttonColor=4795145; menuColor=8409886;
		headerColor=11635036; footerColor=5329172; scrollColor=12040058; iconColor=15395501; borderColor=8684615; cursorColor=0;
		normalItemStyle=null; focusedItemStyle=null; pressedItemStyle=null; disabledItemStyle=null; alertColor = 0xFF0000; selectedItemStyle=null; hoverItemStyle = null;
		fontStyle=0; opacity=100;
	}

	private Theme() {
		this((byte) 0);

		InputStream stream = null;
		try {
			// A missing resource makes the first readInt fail, so all defaults stay. A short file
			// keeps the values read so far and defaults for the rest.
			stream = getClass().getResourceAsStream("/c.dat");
			DataInputStream in = new DataInputStream(stream);

			// Read order must match the file layout; cursorColor and the item styles are never
			// read.
			frameColor = in.readInt();
			faceColor = in.readInt();
			errorColor = in.readInt();
			panelColor = in.readInt();
			shadowColor = in.readInt();
			lightTextColor = in.readInt();
			accentColor = in.readInt();
			highlightColor = in.readInt();
			selectedTextColor = in.readInt();
			textColor = in.readInt();
			disabledColor = in.readInt();
			linkColor = in.readInt();
			buttonColor = in.readInt();
			menuColor = in.readInt();
			headerColor = in.readInt();
			footerColor = in.readInt();
			scrollColor = in.readInt();
			iconColor = in.readInt();
			borderColor = in.readInt();
			alertColor = in.readInt();

			// readByte is signed, so file bytes above 127 become negative here.
			fontStyle = in.readByte();
			opacity = in.readByte();

		} catch (Exception exception) {
		} finally {
			try {
				if (stream != null)
					stream.close();
			} catch (Exception exception) {
			}
		}
	}

	public static Theme lookup(int id, Theme fallback) {
		// Negative or unregistered ids give the fallback, or defaultTheme when the fallback is
		// null.
		if (id < 0)
			return (fallback != null) ? fallback : defaultTheme;

		Theme theme = (Theme) themes.get(UMidlet.boxInt(id));
		if (theme == null)
			return (fallback != null) ? fallback : defaultTheme;

		return theme;
	}

	public static Theme register(int id) {
		// Replaces any theme already stored under the id; the caller fills in the returned theme.
		Theme theme = new Theme((byte) 0);
		themes.put(UMidlet.boxInt(id), theme);
		return theme;
	}
}

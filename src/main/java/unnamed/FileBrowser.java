/*
 * Shows a header text and a command button, and when activated pops up a centred list for walking
 * the device file system and picking a file, or a directory in directory mode. Listings are built
 * on a background thread in run, driven by pendingDir and gated by the loaded flag, while key,
 * pointer and list callbacks run on the UI side and lock on the list. The chosen path is then used
 * by openInput or openOutput, which keep at most one file connection open until closeConnection.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import uclient.Main.UMidlet;

/**
* FileBrowser represents GUI widget for browsing filesystem
* on the device and choosing path.
*/

public final class FileBrowser extends Widget implements Runnable, ComponentListener {

	private static Font titleFont = Font.getFont (
			Widget.defaultFont.getFace(), Font.STYLE_BOLD, defaultFont.getSize());
	
	private String title = null;
	private final ListMenu list;
	/**
	 * After a load this holds "../" first (except at the root), then directories ending in '/',
	 * then accepted files; list item indices match positions here.
	 */
	private Vector entries = new Vector(); // directory and file names
	private String currentPath = "/";
	private String currentDirName = "";
	private FileConnection openConnection = null; // currently opened output or input connection 
	private long fileSize = 0; // of currently opened connection input
	private boolean directoryMode = false; // if false, file mode
	private String selectedPath = null;
	private boolean visible = false;
	
	private Button buttonBar = null;
	
    private ScrollPane header = null;
	private String[] extensionFilters;
	
	private String pendingDir = null; // directory to be opened
	private boolean loaded = false; // loading listing processed
	
	public FileBrowser (Theme theme, Theme buttonBarTheme,
			int guid, boolean dirMode, String commandText, String text) {
		super (guid, 0);
		this.directoryMode = dirMode;
		this.theme = theme;
		list = new ListMenu (theme, true, screen.width * 7/10, screen.height * 7 / 10 - titleFont.getHeight());
		list.activate();
		list.setListener (this);

		buttonBar = new Button (buttonBarTheme, commandText, 0, guid);
		
        header = new ScrollPane (theme, guid, 0, 0, false);

		title = Widget.shortenText (currentPath, titleFont, list.getWidth(), true);

		{ // add header to scrollpane laying out text
			new HtmlLayout (0, text, theme, header);
		}
		{ // init extension filters
			String filterSrc = "";
			int count = 1;
			int len = filterSrc.length();
			for (int i = 0; i < len; ++i) {
				if (filterSrc.charAt (i) == ';') {
					++count;
				}
			}
			if (len == 0) {
				extensionFilters = new String [0];
			} else {
				extensionFilters = new String [count];
				if (count == 1) {
					extensionFilters [0] = filterSrc;
				} else {
					int offset = 0;
					int filled = 0;
					for (int i = 0; i < len; ++i) {
						if (filterSrc.charAt (i) == ';') {
							extensionFilters [filled++] = filterSrc.substring (offset, i);
							offset = i + 1;
							// When one slot remains, the text after the last separator fills it:
							// for "a;b" the array has 2 slots, "a" is stored at the separator and
							// "b" right after.
							if (filled + 1 == count) {
								extensionFilters [filled] = filterSrc.substring (offset);
								break;
							}
						}
					}
				}
			}
		}
	}
	
	private void rebuildList () {
		synchronized (list) {
			list.clear();
			for (int i = 0, sz = entries.size(); i < sz; ++i) {
				String s = (String) entries.elementAt (i);
				
				// Re-selects the entry named by currentDirName, so after going up from
				// "root1/photos/" the "photos/" entry is highlighted, and after descending "../"
				// is.
				boolean selected = s.equals (currentDirName);
				if (s.charAt (s.length() - 1) == '/') {
					s = "<font color = \"0000FF\">" + s;
				}
				list.addItem (s, i);
				if (selected) {
					list.setSelectedIndex (i);
				}
			}
		}
	}

	public final void paint (Graphics g, int offsetX, int offsetY, byte flags) {
		header.paint (g, offsetX, offsetY, (byte) 0);
		offsetY += header.getHeight();
		buttonBar.paint (g, offsetX + ((width - buttonBar.getWidth()) / 2), offsetY, flags);
		if (visible) {
			synchronized (list) {
				int width = list.getWidth() - 2;
				int height = titleFont.getHeight();
				
				width -= 1;
				int x = (screen.width - list.getWidth()) / 2;
				int y = (screen.height - list.getHeight() - height) / 2;
						
				x += 1;
				g.setColor (theme.panelColor);
				g.fillRect (x, y, width, height);
				
				g.setColor (theme.frameColor);
				g.drawRect (x, y, width, height);

				g.setFont (titleFont);
				g.setColor (theme.textColor);
				g.drawString (title, x + 2, y, Graphics.TOP | Graphics.LEFT);
				
				list.paint (g, x - 1, y + height - 1, (byte) 0);
			}
		}
	}

	public final boolean isSelectable() {
		return true;
	}
	
	private void hide() {
		visible = false;
		if (parent != null) {
			parent.releaseActive();
		}
	}

	/**
	 * List listener callback: only events from its own list count, and only after a listing has
	 * finished loading, so picks made while run is busy are ignored.
	 */
	public final void attach (Widget item) {
		if (item != list) return;
		if (loaded) {
			int index = list.getSelectedIndex();
			if (index < 0) return;
			String file = (String) entries.elementAt (index);
			if (file.endsWith ("/") || file.equals ("../")) {
				// A directory pick is loaded on a new thread; loaded stays false until that load
				// finishes.
				this.pendingDir = file;
				loaded = false;
				new Thread (this).start();
			} else if (!directoryMode) {
				this.selectedPath = currentPath + file;
				hide();
				header.reset();
				new HtmlLayout (0, "<b>file:</b> " + selectedPath, theme, header);
			}
		}
	}

	/**
	 * Action 2 closes the popup; action 1 in directory mode confirms the listed directory and
	 * closes the popup; every other action goes to the list. The action is returned unchanged.
	 */
	public final int handleKey (int action) {
		if (action == 2) {
			visible = false;
			hide();
		} else if (action == 1) {
			if (directoryMode) {
				if (!currentPath.equals ("/")) {
					selectedPath = currentPath;
					header.reset();
					new HtmlLayout (0, "<b>dir:</b> " + selectedPath, theme, header);
				}
				hide();
			}
		} else {
			synchronized (list) {
				list.handleKey (action);
			}
		}
		return action;
	}

	public final String getLabel() {
		return UMidlet.langStrings [2];
	}

	public final String getHint () {
		return directoryMode
			? UMidlet.langStrings [23]
			: null;
	}

	/**
	 * The first activation starts loading the root; later ones find pendingDir already set, so the
	 * last listing is shown again without reloading.
	 */
	public final void activate () {
		super.activate();
		visible = true;
		if (pendingDir == null) {
			this.pendingDir = "/";
			new Thread (this).start();
		}
	}

	public final int getType() {
		return 11;
	}

	/**
	 * Returns the highlighted file name, or null when nothing is highlighted or the entry is a
	 * directory or "../".
	 */
	public final String getSelectedName() {
		int index = list.getSelectedIndex();
		if (index >= 0) {
			String name = (String) entries.elementAt (index);
			if (!name.endsWith ("/") && !name.equals ("../")) {
				return name;
			}
		}
		return null;
	}
	
	public final long getFileSize() {
		return fileSize;
	}

	public final InputStream openInput() {
		if (openConnection != null) { // a connection is already open
			return null;
		}
		try {
			FileConnection conn = (FileConnection) Connector.open ("file://localhost/" + selectedPath);
			if (conn.exists() && !conn.isDirectory()) {
				openConnection = conn;
				fileSize = conn.fileSize();
				return conn.openInputStream();
			}
			conn.close();
		} catch (Exception e) {
			closeConnection();
		}
		return null;
	}
	
	/**
	 * Writes fileName inside selectedPath, which ends with '/' when it came from a directory
	 * confirmation, creating the file if needed; the connection stays open until closeConnection,
	 * and null is returned while another one is open or on error.
	 */
	public final OutputStream openOutput (String fileName) {
		if (openConnection != null) {
			return null;
		}

		FileConnection conn = null;
		String file = selectedPath + fileName;
		try {
			conn = (FileConnection) Connector.open ("file://localhost/" + file);
			if (!conn.exists()) {
				conn.create();
			}
			openConnection = conn;
			return conn.openOutputStream();
		} catch (Exception e) {
			closeConnection();
		}
		return null;
	}
	
	/**
	 * Does nothing when no connection is open; a close error is ignored and the field is still
	 * cleared so a new connection can be opened.
	 */
	public final void closeConnection() {
		if (openConnection == null) return;
		try {
			openConnection.close();
		} catch (IOException ignore) {
		}
		openConnection = null;
	}

	public final int getHeight() {
		return buttonBar.getHeight() + header.getHeight();
	}

	public final int getFocusBottom() {
		return 0;
	}

	public final int getFocusTop() {
		return buttonBar.getHeight();
	}
	
	/**
	 * Background load of the directory named by pendingDir. While it runs, loaded is false and the
	 * list shows a single placeholder item, so attach ignores picks.
	 */
	public final void run() {
		loaded = false;
		synchronized (list) {
			list.clear();
			list.addItem (UMidlet.langStrings [19], 0);
		}
		String nextDir = pendingDir;
		// going up from the root keeps the current listing
		if (!(currentPath.equals ("/") && nextDir.equals ("../"))) {
			if (currentPath.equals ("/")) {
				currentPath = nextDir;
				currentDirName = "";
			} else if (nextDir.equals ("../")) {
				// Going up cuts the last segment: "root1/photos/" gives currentPath "root1/" and
				// currentDirName "photos/", while "root1/" has no earlier '/' and returns to "/".
				int index = currentPath.lastIndexOf ('/', currentPath.length() - 2);
				if (index != -1) {
					currentDirName = currentPath.substring (index + 1);
					currentPath = currentPath.substring (0, index + 1);
				} else {
					currentDirName = currentPath; 
					currentPath = "/";
				}
			} else {
				currentDirName = "../" ;
				currentPath += nextDir;
			}
			FileConnection browse = null;
			entries.removeAllElements();
			try {
				Enumeration eNum;
				if (currentPath.equals ("/")) {
					eNum = FileSystemRegistry.listRoots();
				} else {
					entries.addElement ("../");
					browse = (FileConnection) Connector.open ("file://localhost/" + currentPath);
					eNum = browse.list();
				}
				Vector files = new Vector();
				while (eNum.hasMoreElements()) {
					String newFile = (String) eNum.nextElement();
					if (newFile.charAt (newFile.length() - 1) == '/') {
						entries.addElement (newFile);
					} else {
						// handle filename
						boolean accepted = (extensionFilters.length == 0);
						// A file passes when its lower-cased ending equals any filter, e.g.
						// "PIC.JPG" matches ".jpg".
						if (!accepted) {
							for (int i = 0; i < extensionFilters.length; ++i) {
								String suffix = newFile.substring (newFile.length() - extensionFilters [i].length());
								if (suffix.toLowerCase().equals (extensionFilters [i])) {
									accepted = true;
									break;
								}
							}
						}
						if (accepted) {
							files.addElement (newFile);
						}
					}
				}
				for (int i = 0, sz = files.size(); i < sz; ++i) {
					entries.addElement (files.elementAt (i));
				}
				files.removeAllElements();
				if (browse != null) {
					browse.close();
				}
			} catch (Exception e) {
				try {
					if (browse != null) {
						browse.close();
					}
				} catch (IOException ignore) {
				}
			}
			// An empty listing still gets "../", so the list always has an item to pick.
			if (entries.isEmpty()) {
				entries.addElement ("../");
			}
		}

		rebuildList();
		
		title = Widget.shortenText (currentPath, titleFont, list.getWidth(), true);
		loaded = true;

		screen.repaint();
	}

	protected final boolean containsPoint (int x, int y) {
		y -= header.getHeight();
		x -= (width - buttonBar.getWidth()) / 2;
		return buttonBar.containsPoint (x, y);
	}

	/**
	 * While the popup is shown, the screen's pointer position replaces the given point and is
	 * turned into list coordinates matching the placement in paint. Event type 2 always goes to
	 * the list; any other event outside the list closes the popup and counts as handled.
	 */
	public final boolean handleEvent(int eventType, int x, int y) {
		if (visible) {
			x = screen.pointerX;
			y = screen.pointerY;
			int width = list.getWidth();
			int titleHeight = titleFont.getHeight();
			x -= (screen.width - width) / 2;
			y -= (screen.height - list.getHeight() - titleHeight) / 2;
			y -= titleHeight - 1;
			if (eventType == 2 || list.containsPoint (x, y)) {
				return list.handleEvent (eventType, x, y);
			}
			hide();
			return true;
		}
		return false;
	}
}

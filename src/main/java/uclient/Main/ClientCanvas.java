/*
 * Runs a server-driven user interface on a full-screen MIDP canvas. A network thread reads command
 * bytes from a SocketClient and builds, updates and swaps screens (StatusBar objects kept by id),
 * while a separate loop thread polls the latest key, hands it to the popup or the shown screen,
 * steps animations and repaints. Work reaches threads through postEvent, which appends a type and
 * parameter pair to eventQueue and starts a new thread whose run takes the oldest pair. Widget
 * activations arrive through the ComponentListener callbacks attach and onScreenCommand and leave
 * as command bytes, each outgoing message written whole under connLock. start must be called
 * first: it reads the screen size and posts event 0, which posts the connect event 1 and then
 * becomes the UI loop.
 */
package uclient.Main;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;

import unnamed.Theme;
import unnamed.CheckBox;
import unnamed.ImageView;
import unnamed.NinePatch;
import unnamed.ScrollList;
import unnamed.MenuList;
import unnamed.ScriptMap;
import unnamed.StatusBar;
import unnamed.ScrollPane;
import unnamed.ScriptContext;
import unnamed.DelayedTask;
import unnamed.FileBrowser;
import unnamed.TileLayer;
import unnamed.Countdown;
import unnamed.RadioButton;
import unnamed.ProgressBar;
import unnamed.ScriptPage;
import unnamed.ResourceCache;
import unnamed.TableLayout;
import unnamed.Frame;
import unnamed.Button;
import unnamed.ListBox;
import unnamed.TextInput;
import unnamed.Widget;
import unnamed.TextEditor;
import unnamed.FrameGridWidget;
import unnamed.ScriptExpr;
import unnamed.ScrollPanel;
import unnamed.HyperLinkText;
import unnamed.AnimatedImageWidget;
import unnamed.Animator;
import unnamed.ComponentListener;
import unnamed.CameraWidget;
import unnamed.VectorWrapper;
import unnamed.NativeObject;
import unnamed.DropDown;
import unnamed.HtmlLayout;
import unnamed.ScriptParser;
import unnamed.ListMenu;

public final class ClientCanvas extends Canvas implements Runnable, ComponentListener {
    /**
     * Width of alert and menu popups, 80 percent of the screen width, set in start. Button sizes
     * in showAlert and readMenu are percentages of this value minus 6.
     */
    private int menuWidth;
    /**
     * Canvas width in pixels, -1 until start reads getWidth. sizeChanged overwrites it later, and
     * most layout sizes in this class are derived from it.
     */
    public int width = -1;
    /**
     * Address handed to SocketClient on each connect event; command 28 replaces it before
     * reconnecting.
     */
    private String serverUrl = null;
    public int height = -1;
    /**
     * Ends both the network read loop and the UI loop at their next check. Set by command 17 and
     * by the exit command of the error screen.
     */
    public boolean stopped = false;
    /**
     * Screen currently shown; null makes paint draw the splash page. Other threads replace it at
     * any time, so most readers copy it to a local first and lock that copy.
     */
    private StatusBar rootScreen = null;
    /**
     * Held for the whole of each outgoing message, from command byte to flush, so bytes written by
     * the UI, network and sync threads never mix.
     */
    private final Object connLock = new Object();
    /**
     * Socket wrapper created anew by each connect event, and set to null on shutdown and on
     * redirect.
     */
    private SocketClient connection;
    /**
     * One-slot key buffer: a new press or release overwrites one not yet handled. It holds
     * mapKeyCode results, release codes offset by 65535, or 0 for none.
     */
    private int pendingKey = 0;
    /**
     * Static, so every instance of this canvas shares one key lock.
     */
    private static final Object keyLock = new Object();
    /**
     * Modal screen painted centred over rootScreen. While it is set, it receives keys and pointer
     * events instead of the shown screen.
     */
    private StatusBar popup = null;
    /**
     * Created on the first showAlert and reused for every later alert and menu.
     */
    private StatusBar defaultPopup = null;
    /**
     * Ok button of the latest plain alert; attach compares by identity to close the popup.
     */
    private Button okButton = null;
    /**
     * Buttons of the latest server menu; attach matches activated widgets against them by
     * identity. Cleared only when the default popup is closed.
     */
    private Vector popupItems = null;
    /**
     * Event id from readMenu, echoed back with the chosen button; 0 for local alerts. attach also
     * sends it in place of the screen id when an action comes while a popup is open.
     */
    private int confirmId;
    /**
     * Busy indicator state: the time of the last step, the highlighted block from 0 to 4, and the
     * direction it moves in.
     */
    private long lastPulse = 0L;
    private byte pulseStep = 0;
    private byte pulseDir = 1;
    /**
     * Semicolon-separated list of every address left through a redirect, oldest first; sent as HH
     * by sendDeviceInfo.
     */
    private String previousAddresses = null;
    /**
     * False while the client waits for the server. It is guarded by the synchronized accessors
     * below, and while it is false paint draws the busy bar.
     */
    private boolean inputEnabled = true;
    /**
     * Shared resource cache; command 17 closes it and sets this field to null.
     */
    private ResourceCache store = ResourceCache.getInstance();
    /**
     * Screens by boxed id. Command 2 fills it, command 19 removes single entries, and errors and
     * redirects clear it.
     */
    private Hashtable screensById = new Hashtable(10);
    /**
     * The shown screen plus children collected from it, polled as Animator on each UI tick. It is
     * rebuilt by refreshScreenStack and locked on itself.
     */
    private final Vector screenStack = new Vector();
    /**
     * Time of the last auto-repeat of a held key 5 or 6, and the current repeat gap. handleKey
     * shortens the gap by 50 ms per repeat, down to 10 ms.
     */
    private long lastKeyTime = 0L;
    private boolean keyUpPending = false;
    private long keyRepeatDelay = 400L;
    /**
     * Flat queue of pairs, a boxed event type followed by its parameter; accessed only under its
     * own lock.
     */
    private final Vector eventQueue = new Vector();
    /**
     * Set from any thread by requestRepaint and consumed by the UI loop, so many requests within
     * one tick cause a single repaint.
     */
    private boolean repaintPending = false;
    /**
     * 1 while a slide between screens runs. transitionOffset is the slide progress in percent,
     * from -100 to 100, and paint reads it.
     */
    private int transition = 0;
    private int transitionOffset = 0;
    /**
     * Set by setting type 2 in readSettings; while false, screens switch without sliding.
     */
    private boolean slideTransitions = false;
    /**
     * Setting type 3 from readSettings, true until the server sends otherwise; exposed by
     * isAlwaysLoadImageSize.
     */
    private boolean alwaysLoadImageSize = true;
    /**
     * Parts of the save-file dialog built by command 15, then used again by onScreenCommand and
     * command 16.
     */
    private StatusBar mainScreen;
    private TextEditor pathField;
    private FileBrowser fileForm;
    private ScrollPane progressLabel;
    private int menuHeight;
    /**
     * File opened by the dialog's submit command (-2). Command 16 writes into it, then closes it
     * and sets it back to null.
     */
    private OutputStream outStream;
    /**
     * Path suggested by the server in command 15, echoed back in every 116 file result.
     */
    private String lastFilePath;
    /**
     * Last pointer position, updated on every press, drag and release before dispatch; -1 before
     * any pointer event.
     */
    public int pointerX = -1;
    public int pointerY = -1;

    /**
     * Only stores the address; nothing is sized, connected or shown until start.
     */
    public ClientCanvas(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    /**
     * Switches to full-screen mode, pauses 200 ms and only then reads the size. It publishes the
     * cache and this canvas through Widget's static fields for all widgets to use. Popup sizes
     * follow from the screen: for 240x320, menuWidth is 192 and menuHeight is 213. Posting event 0
     * starts the thread that becomes the UI loop.
     */
    public final void start() {
        setFullScreenMode(true);
        UMidlet.sleep(200L);
        this.width = getWidth();
        this.height = getHeight();
        Widget.imageCache = this.store;
        Widget.screen = this;
        this.menuWidth = (this.width * 8) / 10;
        this.menuHeight = (this.height * 2) / 3;
        postEvent(0, null);
    }

    /**
     * Only sets a flag; the UI loop repaints within one 20 ms tick, so any thread may call this
     * without blocking.
     */
    public final void requestRepaint() {
        this.repaintPending = true;
    }

    /**
     * serviceRepaints blocks until paint has run, which the slide and page-scroll animations rely
     * on to show each frame before sleeping.
     */
    private void repaintNow() {
        repaint();
        serviceRepaints();
    }

    /**
     * Each call adds one pair and starts one thread, but that thread takes whichever pair is
     * oldest, not necessarily its own. After postEvent(2, a) and postEvent(3, b), the first thread
     * to run handles type 2. Because one thread starts per pair, every pair is eventually taken.
     */
    private void postEvent(int type, Object param) {
        synchronized (this.eventQueue) {
            this.eventQueue.addElement(UMidlet.boxInt(type));
            this.eventQueue.addElement(param);
        }
        new Thread(this).start();
    }

    /**
     * Packs a sync request for event type 2; sendSyncData unpacks the four slots in the same
     * order.
     */
    private static Object packSync(int kind, int screenId, int objectId, int[] keys) {
        return new Object[]{UMidlet.boxInt(kind), UMidlet.boxInt(screenId), UMidlet.boxInt(objectId), keys};
    }

    /**
     * Runs on its own event thread. It gathers the widgets named by keys from the screen, skipping
     * ids not found, then writes a header chosen by kind, a count, and for each widget its id, a
     * type tag and its value. Kind 114 writes the screen id as a short and the object id as a
     * byte; kind 100 writes both as shorts. Any exception ends the method after its stack trace is
     * printed.
     */
    private void sendSyncData(Object[] params) {
        int actionType = ((Integer) params[0]).intValue();
        int screenId = ((Integer) params[1]).intValue();
        int objectId = ((Integer) params[2]).intValue();
        int[] keys = (int[]) params[3];
        // The screen is looked up when the request is sent, so one dropped since the request leads
        // to the header and a count of 0.
        StatusBar screen = getScreenById(screenId);
        Vector vector = new Vector();
        if (screen != null && keys != null) {
            synchronized (screen) {
                for (int i = 0; i < keys.length; i++) {
                    Widget item = screen.findChildById(keys[i], true);
                    // A radio group with nothing selected is left out entirely, from both the
                    // count and the values.
                    if (item != null && item.getType() == 16 && ((RadioButton) item).getSelectedValue() == null) {
                        item = null;
                    }
                    if (item != null) {
                        vector.addElement(item);
                    }
                }
            }
        }
        synchronized (this.connLock) {
            try {
                // Any other kind writes no header bytes, only the count and the widgets.
                if (actionType == 114) {
                    this.connection.writeByte(114);
                    this.connection.writeShort(screenId);
                    this.connection.writeByte(objectId);
                } else if (actionType == 100) {
                    this.connection.writeByte(100);
                    this.connection.writeShort(screenId);
                    this.connection.writeShort(objectId);
                }
                // Widgets whose type has no case below still send their id, with no tag or value
                // after it.
                int count = vector.size();
                this.connection.writeShort(count);
                for (int i2 = 0; i2 < count; i2++) {
                    Widget widget = (Widget) vector.elementAt(i2);
                    this.connection.writeShort(widget.getId());
                    switch (widget.getType()) {
                        // Type 3 sends tag 13 with a 0 flag, the same bytes a file field sends
                        // when no file is chosen.
                        case 3:
                            this.connection.writeByte(13);
                            this.connection.writeByte(0);
                            break;
                        // Tags used below: 5 for a list selection id, 3 for a drop-down value, 2
                        // for a checkbox as 0 or 1, and 6 for text as UTF.
                        case 4:
                            this.connection.writeByte(5);
                            this.connection.writeInt(((ListMenu) widget).getSelectedId());
                            break;
                        case 5:
                            this.connection.writeByte(3);
                            this.connection.writeInt(((DropDown) widget).getSelectedValue());
                            break;
                        case 6:
                            this.connection.writeByte(2);
                            this.connection.writeByte(((CheckBox) widget).isChecked() ? 1 : 0);
                            break;
                        case 8:
                            this.connection.writeByte(6);
                            this.connection.writeUTF(((TextEditor) widget).getText());
                            break;
                        case 10:
                            this.connection.writeByte(12);
                            // Camera data goes as an int length followed by the raw bytes, with
                            // length 0 when there is no snapshot.
                            byte[] snapshot = ((CameraWidget) widget).getSnapshotData();
                            if (snapshot == null) {
                                this.connection.writeInt(0);
                                break;
                            } else {
                                this.connection.writeInt(snapshot.length);
                                this.connection.writeBytes(snapshot);
                                break;
                            }
                        case 11:
                            this.connection.writeByte(13);
                            // A file goes as tag 13, flag 1, the name, an int size and then the
                            // raw bytes; with no input stream the flag is 0 and nothing follows.
                            // The size is cast to int, and the copy stops only when exactly that
                            // many bytes have been read.
                            InputStream fileInput = ((FileBrowser) widget).openInput();
                            if (fileInput != null) {
                                String fileName = ((FileBrowser) widget).getSelectedName();
                                int fileSize = (int) ((FileBrowser) widget).getFileSize();
                                this.connection.writeByte(1);
                                this.connection.writeUTF(fileName);
                                this.connection.writeInt(fileSize);
                                // Each pass copies at most 10240 bytes and flushes them, so a
                                // 25000-byte file goes out as 10240, 10240 and 4520 bytes.
                                byte[] buf = new byte[10240];
                                int totalRead = 0;
                                // Loops until the declared size is copied; a read returning -1
                                // before then ends the upload with an IOException.
                                try {
                                    while (totalRead != fileSize) {
                                        int chunk = fileInput.read(buf, 0, Math.min(10240, fileSize - totalRead));
                                        if (chunk < 0) {
                                            throw new IOException();
                                        }
                                        this.connection.writeRange(buf, 0, chunk);
                                        this.connection.flush(true);
                                        totalRead += chunk;
                                    }
                                } finally {
                                    // Runs on success and on failure, so once the file is opened
                                    // its stream and the browser's connection are closed either
                                    // way.
                                    fileInput.close();
                                    ((FileBrowser) widget).closeConnection();
                                }
                                break;
                            } else {
                                this.connection.writeByte(0);
                                break;
                            }
                        case 16:
                            // Tag 22 with the selected value; -1 is written only when the
                            // selection is null.
                            Integer selected = ((RadioButton) widget).getSelectedValue();
                            this.connection.writeByte(22);
                            this.connection.writeInt(selected != null ? selected.intValue() : -1);
                            break;
                        case 55:
                            this.connection.writeByte(23);
                            // Tag 23 followed by the screen's script state, encoded by sendTable
                            // from the overlay's server parameters.
                            Hashtable serverParams = screen.getOverlay().getServerParams();
                            sendTable(screen.getOverlay(), serverParams);
                            break;
                        default:
                            break;
                    }
                }
                this.connection.flush(true);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Sends command 42 with the screen id, tag 23 and the script context's server parameters as a
     * tagged table, all under connLock and flushed at once.
     */
    public final void sendScriptState(ScriptContext scriptContext) {
        synchronized (this.connLock) {
            this.connection.writeByte(42);
            this.connection.writeShort(scriptContext.getScreenId());
            this.connection.writeByte(23);
            sendTable(scriptContext, scriptContext.getServerParams());
            this.connection.flush(true);
        }
    }

    /**
     * Writes a table as 3, then key and value pairs, then 0. A key goes first through sendValue,
     * and its value follows only when the key could be written; a value of any other type is
     * skipped together with its key. For {"a": "x", "n": 5} the bytes are 3, 1 "a", 1 "x", 1 "n",
     * 2 5, 0, with the pairs in Hashtable enumeration order, which is not fixed.
     */
    private void sendTable(ScriptContext scriptContext, Hashtable table) {
        this.connection.writeByte(3);
        Enumeration keys = table.keys();
        while (keys.hasMoreElements()) {
            Object key = keys.nextElement();
            Object value = table.get(key);
            // An expression value is evaluated by sendValue only after its key has been written.
            if (value instanceof ScriptExpr) {
                if (sendValue(scriptContext, key)) {
                    sendValue(scriptContext, value);
                }
            } else if (value instanceof String) {
                if (sendValue(scriptContext, key)) {
                    this.connection.writeByte(1);
                    this.connection.writeUTF((String) value);
                }
            } else if (value instanceof Integer) {
                if (sendValue(scriptContext, key)) {
                    this.connection.writeByte(2);
                    this.connection.writeInt(((Integer) value).intValue());
                }
            } else if (value instanceof ScriptMap) {
                if (sendValue(scriptContext, key)) {
                    sendTable(scriptContext, ((ScriptMap) value).getMap());
                }
            } else if ((value instanceof VectorWrapper) && sendValue(scriptContext, key)) {
                sendVector(scriptContext, ((VectorWrapper) value).getElements());
            }
        }
        this.connection.writeByte(0);
    }

    /**
     * Writes a list as 4, the elements, then 0. Elements that sendValue cannot encode are dropped
     * without a marker, so the receiver sees a shorter list.
     */
    private void sendVector(ScriptContext scriptContext, Vector vector) {
        this.connection.writeByte(4);
        Enumeration elements = vector.elements();
        while (elements.hasMoreElements()) {
            sendValue(scriptContext, elements.nextElement());
        }
        this.connection.writeByte(0);
    }

    /**
     * Evaluates expressions repeatedly until a plain value remains, then writes tag 1 with a
     * string, tag 2 with an int, or a nested table or list. Returns false and writes nothing for
     * null and for any other type, which lets sendTable leave out that pair.
     */
    private boolean sendValue(ScriptContext scriptContext, Object value) {
        while (value instanceof ScriptExpr) {
            value = ((ScriptExpr) value).evaluate(scriptContext);
        }
        if (value instanceof String) {
            this.connection.writeByte(1);
            this.connection.writeUTF((String) value);
        } else if (value instanceof Integer) {
            this.connection.writeByte(2);
            this.connection.writeInt(((Integer) value).intValue());
        } else if (value instanceof ScriptMap) {
            sendTable(scriptContext, ((ScriptMap) value).getMap());
        } else if (value instanceof VectorWrapper) {
            sendVector(scriptContext, ((VectorWrapper) value).getElements());
        } else {
            return false;
        }
        return true;
    }

    /**
     * Entry point of every event thread. It takes the oldest queued pair and branches on its type:
     * 1 connects and then reads server commands until stopped or failed, 2 sends sync data, 3
     * sends an SMS, and any other type (0 from start) runs the UI loop. Returns at once when the
     * queue is already empty.
     */
    @Override
    public final void run() {
        int eventType;
        Object eventData;
        synchronized (this.eventQueue) {
            if (this.eventQueue.isEmpty()) {
                return;
            }
            eventType = ((Integer) this.eventQueue.elementAt(0)).intValue();
            eventData = this.eventQueue.elementAt(1);
            this.eventQueue.removeElementAt(0);
            this.eventQueue.removeElementAt(0);
        }
        // Input is disabled and the root screen cleared, so paint shows the splash with the logo
        // while connecting.
        if (eventType == 1) {
            disableInput();
            this.store.getLogoImage();
            setScreen(null, false);
            repaintNow();
            UMidlet.sleep(100L);
            try {
                this.connection = new SocketClient(this.serverUrl);
                synchronized (this.connLock) {
                    // Handshake: byte 117, three bytes from UMidlet.handshakeBytes, byte 109, then
                    // screen width and height as shorts; flushed at once so the server can lay out
                    // screens for this size.
                    this.connection.writeByte(117);
                    this.connection.writeByte(UMidlet.handshakeBytes[0]);
                    this.connection.writeByte(UMidlet.handshakeBytes[1]);
                    this.connection.writeByte(UMidlet.handshakeBytes[2]);
                    this.connection.writeByte(109);
                    this.connection.writeShort(this.width);
                    this.connection.writeShort(this.height);
                    this.connection.flush(true);
                }
            } catch (Exception ex6) {
                enableInput();
                setScreen(createErrorScreen(1), true);
                requestRepaint();
                return;
            }
            // The logo is released only after a successful handshake, so the splash keeps it
            // throughout the attempt.
            this.store.clearLogoImage();
            // Each pass reads one command byte and all of its fields. Every case must read exactly
            // the bytes the server sent for it, or later commands are read from the wrong offset.
            // An unknown command byte throws IOException.
            while (!this.stopped) {
                try {
                    byte command = this.connection.readByte();
                    switch (command) {
                        // Command 1 shows a known screen; an unknown id is read and ignored.
                        // Before the comparison, the cache is trimmed and its access floor is set
                        // to the current time.
                        case 1:
                            short screenId = this.connection.readShort();
                            StatusBar currentRootScreen = this.rootScreen;
                            StatusBar newScreen = getScreenById(screenId);
                            if (newScreen != null) {
                                this.store.trimEntries();
                                this.store.setAccessFloor(System.currentTimeMillis());
                                // Showing the object already shown skips the switch but still
                                // resets the cursor, re-enables input and repaints.
                                if (!isSameScreen(newScreen, currentRootScreen, false)) {
                                    if (this.slideTransitions) {
                                        this.transition = 1;
                                        this.transitionOffset = 0;
                                    }
                                    setScreen(newScreen, true);
                                    if (this.slideTransitions) {
                                        if (!isSameScreen(newScreen, currentRootScreen, true)) {
                                            // slide the new screen in over four frames
                                            int direction = newScreen.enabled ? -1 : 1;
                                            for (int step = 0; step < 4; step++) {
                                                // On a 240-pixel screen, a first showing (enabled
                                                // false, direction 1) gives offsets 25, 50, 75 and
                                                // 100. paint turns these into translations 180, 120,
                                                // 60 and 0, so the screen slides in from the right.
                                                // A later showing uses -25 to -100 and enters from
                                                // the left.
                                                this.transitionOffset = ((direction * 100) * (step + 1)) / 4;
                                                repaintNow();
                                                if (step != 3) {
                                                    UMidlet.sleep(10L);
                                                }
                                            }
                                        } else {
                                            repaintNow();
                                        }
                                        // Marks the screen as seen, so its next showing slides the
                                        // other way; the transition ends before the stack is
                                        // refreshed.
                                        newScreen.enabled = true;
                                        this.transition = 0;
                                    }
                                    // Rebuilds the animation list for the new screen and advances
                                    // each entry once.
                                    refreshScreenStack();
                                    notifyScreens();
                                }
                                this.rootScreen.activateCommonCursor();
                                enableInput();
                                requestRepaint();
                            }
                            break;
                        // Command 2 creates a screen from its id, a style, two margins, a child
                        // count, each child via readScreenUpdate, and then an optional background
                        // image name. The screen is registered before its children are parsed. It
                        // starts with enabled false, which sets the direction of its first slide.
                        case 2:
                            short id = this.connection.readShort();
                            byte styleId = this.connection.readByte();
                            byte leftMargin = this.connection.readByte();
                            byte rightMargin = this.connection.readByte();
                            Theme screenTheme = Theme.lookup(styleId, null);
                            Integer boxedId = UMidlet.boxInt(id);
                            StatusBar created = new StatusBar(screenTheme, this.width, this.height, 0, true);
                            created.setId(id);
                            created.setListener(this);
                            this.screensById.put(boxedId, created);
                            created.enabled = false;
                            created.setWidths(leftMargin, rightMargin);
                            short childCount = this.connection.readShort();
                            for (int i = 0; i < childCount; i++) {
                                readScreenUpdate(created);
                            }
                            if (this.connection.readByte() != 0) {
                                created.setBackgroundImage(this.connection.readUTF(), true);
                            }
                            // A new object with the same id as the shown screen is swapped in at
                            // once, with hide and show notices but no slide.
                            if (isSameScreen(created, this.rootScreen, true)) {
                                setScreen(created, true);
                            }
                            break;
                        // Command 3 stores an image sent inline.
                        case 3:
                            readStoreBlob(this.connection.readUTF());
                            requestRepaint();
                            break;
                        // Command 4 replaces one object. The new object is always parsed, even
                        // when the screen or the old object is missing, so its bytes are consumed;
                        // in that case it is then discarded.
                        case 4:
                            short screenId2 = this.connection.readShort();
                            short objectId = this.connection.readShort();
                            byte objType = this.connection.readByte();
                            short newObjectId = this.connection.readShort();
                            StatusBar screen = getScreenById(screenId2);
                            if (screen != null) {
                                Widget old = screen.findChildById(objectId, true);
                                if (old != null) {
                                    ScrollPane target = old.getParentContainer();
                                    if (target == null) {
                                        target = screen;
                                    }
                                    // For an old widget of type 3 the new object gets the
                                    // container's content width; for other types it keeps the old
                                    // widget's width.
                                    Object item = readObject(objType, old.getType() != 3 ? old.getWidth() : target.getContentWidth(), screen.getTheme(), screen.getViewHeight());
                                    // Layouts are swapped in with detachChild; widgets with
                                    // replaceChild plus an explicit parent link.
                                    if (item instanceof HtmlLayout) {
                                        HtmlLayout layout = (HtmlLayout) item;
                                        layout.setId(newObjectId);
                                        target.detachChild(old, layout);
                                    } else if (item instanceof Widget) {
                                        Widget widget = (Widget) item;
                                        widget.setId(newObjectId);
                                        target.replaceChild(old, widget);
                                        widget.setParent(target);
                                    }
                                } else {
                                    readObject(objType, this.width, Theme.defaultTheme, 0);
                                }
                            } else {
                                readObject(objType, this.width, Theme.defaultTheme, 0);
                            }
                            // Passes the shown screen again without notices, only to rebuild the
                            // animation list.
                            setScreen(this.rootScreen, false);
                            requestRepaint();
                            break;
                        // Commands 5 and 6 show or hide one row group on a screen.
                        case 5:
                            setGroupVisible(this.connection.readShort(), this.connection.readShort(), true);
                            break;
                        case 6:
                            setGroupVisible(this.connection.readShort(), this.connection.readShort(), false);
                            break;
                        // Command 7 replaces the frames of a FrameGridWidget. The rows are first
                        // copied into a buffer, so the whole command is consumed even when the
                        // grid does not exist. The replay below must read the fields in exactly
                        // the order they are written here.
                        case 7:
                            short screenId3 = this.connection.readShort();
                            short objectId2 = this.connection.readShort();
                            byte count = this.connection.readByte();
                            byte stopFrame = this.connection.readByte();
                            // buffer the rows first so the grid is only locked while applying them
                            ByteArrayOutputStream bufferBytes = new ByteArrayOutputStream();
                            DataOutputStream bufferStream = new DataOutputStream(bufferBytes);
                            for (int i2 = 0; i2 < count; i2++) {
                                short duration = this.connection.readShort();
                                byte nextFrame = this.connection.readByte();
                                byte cellCount = this.connection.readByte();
                                bufferStream.writeShort(duration);
                                bufferStream.writeByte(nextFrame);
                                bufferStream.writeByte(cellCount);
                                for (int j = 0; j < cellCount; j++) {
                                    byte frameType = this.connection.readByte();
                                    bufferStream.writeByte(frameType);
                                    // Cell format 1 is an image slice: a name, two shorts, a flag
                                    // byte and four shorts. Every other format is a name, two
                                    // shorts, an int and three bytes.
                                    if (frameType == 1) {
                                        bufferStream.writeUTF(this.connection.readUTF());
                                        bufferStream.writeShort(this.connection.readShort());
                                        bufferStream.writeShort(this.connection.readShort());
                                        bufferStream.writeByte(this.connection.readByte());
                                        bufferStream.writeShort(this.connection.readShort());
                                        bufferStream.writeShort(this.connection.readShort());
                                        bufferStream.writeShort(this.connection.readShort());
                                        bufferStream.writeShort(this.connection.readShort());
                                    } else {
                                        bufferStream.writeUTF(this.connection.readUTF());
                                        bufferStream.writeShort(this.connection.readShort());
                                        bufferStream.writeShort(this.connection.readShort());
                                        bufferStream.writeInt(this.connection.readInt());
                                        bufferStream.writeByte(this.connection.readByte());
                                        bufferStream.writeByte(this.connection.readByte());
                                        bufferStream.writeByte(this.connection.readByte());
                                    }
                                }
                            }
                            DataInputStream replayStream = new DataInputStream(new ByteArrayInputStream(bufferBytes.toByteArray()));
                            StatusBar screen2 = getScreenById(screenId3);
                            if (screen2 != null) {
                                synchronized (screen2) {
                                    Widget item2 = screen2.findChildById(objectId2, true);
                                    if (item2 != null && (item2 instanceof FrameGridWidget)) {
                                        FrameGridWidget grid = (FrameGridWidget) item2;
                                        // The grid is stopped before its slices are reallocated
                                        // and refilled.
                                        grid.stop();
                                        grid.allocateSlices(count);
                                        for (int i3 = 0; i3 < count; i3++) {
                                            short duration = replayStream.readShort();
                                            byte nextFrame = replayStream.readByte();
                                            byte cellCount = replayStream.readByte();
                                            grid.initRow(i3, duration, nextFrame, cellCount);
                                            for (int j2 = 0; j2 < cellCount; j2++) {
                                                byte dataType = replayStream.readByte();
                                                // Format 1 passes its flag as a boolean; other
                                                // formats pass a fixed last argument of 1.
                                                if (dataType == 1) {
                                                    String imagePath = replayStream.readUTF();
                                                    short frameWidth = replayStream.readShort();
                                                    short frameHeight = replayStream.readShort();
                                                    boolean allFrames = replayStream.readByte() > 0;
                                                    grid.setFrame(i3, j2, imagePath, frameWidth, frameHeight, replayStream.readShort(), replayStream.readShort(), replayStream.readShort(), replayStream.readShort(), allFrames);
                                                } else {
                                                    grid.setFrame(i3, j2, replayStream.readUTF(), replayStream.readShort(), replayStream.readShort(), replayStream.readInt(), replayStream.readByte(), replayStream.readByte(), replayStream.readByte(), (byte) 1);
                                                }
                                            }
                                        }
                                        grid.setStopFrame(stopFrame);
                                        refreshScreenStack();
                                        notifyScreens();
                                        requestRepaint();
                                    }
                                }
                            }
                            break;
                        // Command 8 asks whether an image (store type 1) is cached; reply 108
                        // echoes the key with 1 or 0.
                        case 8:
                            String urlKey = this.connection.readUTF();
                            boolean isCached = this.store.hasRecord(urlKey, 1);
                            synchronized (this.connLock) {
                                this.connection.writeByte(108);
                                this.connection.writeUTF(urlKey);
                                this.connection.writeByte(isCached ? 1 : 0);
                                this.connection.flush(false);
                            }
                            break;
                        // Command 9 ends the busy state and repaints.
                        case 9:
                            enableInput();
                            requestRepaint();
                            break;
                        case 10:
                            sendStoreKeys();
                            break;
                        case 11:
                            deleteCachedImage(this.connection.readUTF());
                            break;
                        // Command 12 saves a string per screen; ack 111 is sent only when saving
                        // fails.
                        case 12:
                            short saveScreenId = this.connection.readShort();
                            String saveData = this.connection.readUTF();
                            if (!this.store.saveParam(saveScreenId, saveData)) {
                                sendAck();
                            }
                            break;
                        // Command 13 loads that string; reply 113 carries a flag, followed by the
                        // text only when one exists.
                        case 13:
                            short loadScreenId = this.connection.readShort();
                            String loadedData = this.store.loadParam(loadScreenId);
                            synchronized (this.connLock) {
                                this.connection.writeByte(113);
                                this.connection.writeShort(loadScreenId);
                                if (loadedData == null) {
                                    this.connection.writeByte(0);
                                } else {
                                    this.connection.writeByte(1);
                                    this.connection.writeUTF(loadedData);
                                }
                                this.connection.flush(false);
                            }
                            break;
                        case 14:
                            readMenu();
                            break;
                        // Command 15 offers a file for saving. Each of the four themes falls back
                        // to the shown screen's theme, or to the default one when no screen is
                        // shown. Without file access the client shows an alert and answers 116
                        // with failure at once.
                        case 15:
                            byte dialogStyle = this.connection.readByte();
                            byte panelStyle = this.connection.readByte();
                            byte buttonStyle = this.connection.readByte();
                            byte headerStyle = this.connection.readByte();
                            this.lastFilePath = this.connection.readUTF();
                            int fileSize = this.connection.readInt();
                            StatusBar current = this.rootScreen;
                            Theme fallbackTheme = current != null ? current.getTheme() : Theme.defaultTheme;
                            Theme dialogTheme = Theme.lookup(dialogStyle, fallbackTheme);
                            Theme panelTheme = Theme.lookup(panelStyle, fallbackTheme);
                            Theme buttonTheme = Theme.lookup(buttonStyle, fallbackTheme);
                            Theme headerTheme = Theme.lookup(headerStyle, fallbackTheme);
                            if (!UMidlet.hasFileConnection()) {
                                showAlert(UMidlet.langStrings[16], 0, null, null);
                                sendFileResult(false);
                                break;
                            }
                            // Builds the dialog at 80 percent of the screen width: the file
                            // browser, a caption row, then a row with the path field, a null child
                            // and the progress label.
                            this.mainScreen = new StatusBar(dialogTheme, (this.width * 8) / 10, this.height, 2, false);
                            this.pathField = new TextEditor(buttonTheme, "", 64, 0, this.mainScreen.getContentWidth());
                            this.fileForm = new FileBrowser(headerTheme, panelTheme, this.mainScreen.getContentWidth(), true, UMidlet.langStrings[13], UMidlet.langStrings[14]);
                            this.progressLabel = new ScrollPane(dialogTheme, this.mainScreen.getContentWidth(), 0, 0, false);
                            this.mainScreen.addChild(this.fileForm);
                            this.mainScreen.startRow(0);
                            new HtmlLayout(0, UMidlet.langStrings[15], this.mainScreen.getTheme(), this.mainScreen);
                            this.mainScreen.startRow(2);
                            this.mainScreen.addChild(this.pathField);
                            this.mainScreen.addChild(null);
                            this.mainScreen.addChild(this.progressLabel);
                            this.mainScreen.setListener(this);
                            // Soft keys with command ids -2 (save) and -3 (cancel) are added only
                            // when the shown screen has a soft key whose owner theme they can use;
                            // onScreenCommand handles both ids.
                            Theme dropTheme = getThemeForScreen();
                            if (dropTheme != null) {
                                ScrollList submit = new ScrollList(dropTheme, "", 1, StatusBar.centerX(this.width), this.width / 2, this.height / 2, 1);
                                ScrollList close = new ScrollList(dropTheme, "", 1, StatusBar.centerX(this.width), this.width / 2, this.height / 2, 2);
                                submit.addItem(0, UMidlet.langStrings[11], -2, null);
                                close.addItem(0, UMidlet.langStrings[12], -3, null);
                                this.mainScreen.setSoftKey(submit);
                                this.mainScreen.setSoftKey(close);
                            }
                            this.pathField.setText(this.lastFilePath);
                            this.progressLabel.reset();
                            new HtmlLayout(0, new StringBuffer().append(UMidlet.langStrings[18]).append(fileSize).toString(), this.progressLabel.getTheme(), this.progressLabel);
                            // The height is first measured with no limit. A dialog taller than
                            // menuHeight is bordered down to that height; a shorter one stays
                            // unlimited.
                            this.mainScreen.setBorder(false, 0);
                            if (this.mainScreen.getHeight() > this.menuHeight) {
                                this.mainScreen.setBorder(true, this.menuHeight);
                            } else {
                                this.mainScreen.setBorder(false, 0);
                            }
                            // The dialog replaces any open popup, and popupItems is left as it
                            // was.
                            this.popup = this.mainScreen;
                            requestRepaint();
                            break;
                        // Command 16 carries the file contents after the user has chosen a path.
                        // The name is read and ignored, and the data is copied into outStream in
                        // chunks of at most 256 bytes.
                        case 16:
                            byte[] buffer = new byte[256];
                            this.connection.readUTF();
                            int fullSize = this.connection.readInt();
                            int done = 0;
                            int currentProgress = 0;
                            try {
                                while (done != fullSize) {
                                    int chunk2 = Math.min(256, fullSize - done);
                                    this.connection.readFullyRange(buffer, 0, chunk2);
                                    this.outStream.write(buffer, 0, chunk2);
                                    done += chunk2;
                                    // progress is shown in steps of ten percent
                                    int step2 = 10 * ((((done * 100) / fullSize) / 10));
                                    // For 1000 bytes, the chunks end at 256, 512, 768 and 1000,
                                    // giving 25, 51, 76 and 100 percent, shown as 20, 50, 70 and
                                    // 100. The label is rebuilt only when the step changes.
                                    if (step2 != currentProgress) {
                                        currentProgress = step2;
                                        // Locks the dialog because paint locks the popup, which is
                                        // this dialog, while drawing the label.
                                        synchronized (this.mainScreen) {
                                            this.progressLabel.reset();
                                            new HtmlLayout(0, new StringBuffer().append(UMidlet.langStrings[22]).append(step2).append("%").toString(), this.progressLabel.getTheme(), this.progressLabel);
                                        }
                                    }
                                }
                            } finally {
                                // A dropped connection also closes the file and resets the field.
                                this.outStream.close();
                                this.fileForm.closeConnection();
                                this.outStream = null;
                            }
                            // After a complete copy the dialog closes and input is enabled. On a
                            // failure the finally block runs, and the exception leaves through the
                            // loop's handlers instead.
                            clearPopup();
                            enableInput();
                            requestRepaint();
                            break;
                        // Command 17 closes the connection and the cache and ends the application;
                        // returning ends this thread.
                        case 17:
                            this.connection.disconnect();
                            this.connection = null;
                            this.store.close();
                            this.store = null;
                            UMidlet.instance.destroyApp(false);
                            this.stopped = true;
                            return;
                        // Command 18 passes a null key, which resets the whole resource cache
                        // instead of deleting one image.
                        case 18:
                            deleteCachedImage(null);
                            break;
                        // Command 19 forgets a screen; the one shown stays visible because
                        // rootScreen keeps its own reference.
                        case 19:
                            short screenRef = this.connection.readShort();
                            this.screensById.remove(UMidlet.boxInt(screenRef));
                            break;
                        // Command 20 moves focus to an object; a repaint is requested only when
                        // that screen is shown.
                        case 20:
                            short screenId4 = this.connection.readShort();
                            short objectId3 = this.connection.readShort();
                            StatusBar screen3 = getScreenById(screenId4);
                            if (screen3 != null) {
                                synchronized (screen3) {
                                    screen3.focusById(objectId3);
                                    if (isSameScreen(screen3, this.rootScreen, true)) {
                                        requestRepaint();
                                    }
                                }
                            }
                            break;
                        case 21:
                            readNinePatch();
                            break;
                        // Command 22 defines or redefines a theme. The fields must be read in wire
                        // order: twenty colours, six nine-patch ids, two bytes and the cursor
                        // colour.
                        case 22:
                            byte styleIndex = this.connection.readByte();
                            Theme style = Theme.register(styleIndex);
                            style.frameColor = this.connection.readInt();
                            style.faceColor = this.connection.readInt();
                            style.errorColor = this.connection.readInt();
                            style.panelColor = this.connection.readInt();
                            style.shadowColor = this.connection.readInt();
                            style.lightTextColor = this.connection.readInt();
                            style.accentColor = this.connection.readInt();
                            style.highlightColor = this.connection.readInt();
                            style.selectedTextColor = this.connection.readInt();
                            style.textColor = this.connection.readInt();
                            style.disabledColor = this.connection.readInt();
                            style.linkColor = this.connection.readInt();
                            style.buttonColor = this.connection.readInt();
                            style.menuColor = this.connection.readInt();
                            style.headerColor = this.connection.readInt();
                            style.scrollColor = this.connection.readInt();
                            style.iconColor = this.connection.readInt();
                            style.borderColor = this.connection.readInt();
                            style.footerColor = this.connection.readInt();
                            style.alertColor = this.connection.readInt();
                            style.normalItemStyle = NinePatch.lookup(this.connection.readShort());
                            style.focusedItemStyle = NinePatch.lookup(this.connection.readShort());
                            style.pressedItemStyle = NinePatch.lookup(this.connection.readShort());
                            style.disabledItemStyle = NinePatch.lookup(this.connection.readShort());
                            style.selectedItemStyle = NinePatch.lookup(this.connection.readShort());
                            style.hoverItemStyle = NinePatch.lookup(this.connection.readShort());
                            // readObject, showAlert and readMenu use fontStyle and opacity as
                            // width and height percentages when sizing buttons.
                            style.fontStyle = this.connection.readByte();
                            style.opacity = this.connection.readByte();
                            style.cursorColor = this.connection.readInt();
                            break;
                        // Command 23 adds an entry to a type 13 widget, found with false as the
                        // lookup's second argument, unlike most other lookups in this class.
                        case 23:
                            short inputScreenId = this.connection.readShort();
                            short inputObjectId = this.connection.readShort();
                            String inputValue = this.connection.readUTF();
                            StatusBar screen4 = getScreenById(inputScreenId);
                            if (screen4 != null) {
                                synchronized (screen4) {
                                    Widget item3 = screen4.findChildById(inputObjectId, false);
                                    if (item3 != null && item3.getType() == 13) {
                                        ((TextInput) item3).addEntry(inputValue);
                                        requestRepaint();
                                    }
                                }
                            }
                            break;
                        // Commands 24 to 27 handle a group refill, a link action sent by the
                        // server, the device report and the settings.
                        case 24:
                            readCollection();
                            break;
                        case 25:
                            handleUrlLink(this.connection.readUTF());
                            break;
                        case 26:
                            sendDeviceInfo();
                            break;
                        case 27:
                            readSettings();
                            break;
                        case 28:
                            // the server redirects the client to another address
                            if (this.previousAddresses != null) {
                                this.previousAddresses = new StringBuffer().append(this.previousAddresses).append(";").append(this.serverUrl).toString();
                            } else {
                                this.previousAddresses = this.serverUrl;
                            }
                            this.serverUrl = this.connection.readUTF();
                            this.connection.disconnect();
                            this.connection = null;
                            this.store.clearListeners();
                            this.screensById.clear();
                            setScreen(null, false);
                            clearPopup();
                            enableInput();
                            // All screens and listeners are dropped and a new connect event is
                            // posted; returning ends this thread, so only the new one reads.
                            postEvent(1, null);
                            return;
                        case 29:
                            readKeyBindings();
                            break;
                        case 30:
                            // Command 30 vibrates for the given number of milliseconds, as
                            // Display.vibrate takes its duration in milliseconds.
                            UMidlet.display.vibrate(this.connection.readShort());
                            break;
                        case 31:
                            // Command 31 sets the shared clock mode and time; see setClock.
                            setClock(this.connection.readByte(), this.connection.readLong());
                            break;
                        case 32:
                            this.store.showMedia(this.connection.readUTF());
                            break;
                        case 33:
                            readStoreEntry(this.connection.readUTF());
                            break;
                        case 34:
                            sendStoreList(this.connection.readByte());
                            break;
                        // Command 35 checks one cache entry of any store type; reply 120 echoes
                        // the type, the name and 1 or 0.
                        case 35:
                            byte mediaType2 = this.connection.readByte();
                            String entryName2 = this.connection.readUTF();
                            boolean hasEntry2 = this.store.hasRecord(entryName2, mediaType2);
                            synchronized (this.connLock) {
                                this.connection.writeByte(120);
                                this.connection.writeByte(mediaType2);
                                this.connection.writeUTF(entryName2);
                                this.connection.writeByte(hasEntry2 ? 1 : 0);
                                this.connection.flush(false);
                            }
                            break;
                        case 36:
                            byte mediaType = this.connection.readByte();
                            String entryName = this.connection.readUTF();
                            this.store.deleteCached(entryName, mediaType);
                            break;
                        // Commands 37 to 39 hand buffering control to the connection; the two
                        // ending commands differ only in the flag passed.
                        case 37:
                            this.connection.beginBuffering();
                            break;
                        case 38:
                            this.connection.endBuffering(false);
                            break;
                        case 39:
                            this.connection.endBuffering(true);
                            break;
                        case 40:
                            sendAppProperties();
                            break;
                        // Command 41 stores an entry by type: 1 an image, 3 a string, 2 media. Any
                        // other type reads nothing after the name.
                        case 41:
                            byte mediaType3 = this.connection.readByte();
                            String entryName3 = this.connection.readUTF();
                            if (mediaType3 == 1) {
                                readStoreBlob(entryName3);
                            } else if (mediaType3 == 3) {
                                ResourceCache.getInstance().putString(entryName3, this.connection.readUTF());
                            } else if (mediaType3 == 2) {
                                readStoreEntry(entryName3);
                            }
                            break;
                        // Command 42 runs script text on a screen: the text is parsed into
                        // expressions and run as a DelayedTask registered with the screen's script
                        // context. The text is read even when the screen or the context is
                        // missing.
                        case 42:
                            short screenId5 = this.connection.readShort();
                            String script = this.connection.readUTF();
                            StatusBar svcScreen = getScreenById(screenId5);
                            if (svcScreen != null) {
                                ScriptContext svcContext = svcScreen.getOverlay();
                                if (svcContext != null) {
                                    ScriptParser parser = new ScriptParser(script, svcContext);
                                    ScriptExpr[] logic = parser.parse();
                                    DelayedTask task = new DelayedTask(svcContext, logic);
                                    svcContext.addTask(task);
                                    task.start();
                                }
                            }
                            break;
                        // Command 119 sets a soft-key list on a screen. Only subtype 11 is
                        // accepted; any other ends the session like an unknown command. The list
                        // is parsed even for an unknown screen, so its bytes are consumed.
                        case 119:
                            short screenId6 = this.connection.readShort();
                            byte commandType = this.connection.readByte();
                            if (commandType != 11) {
                                throw new IOException();
                            }
                            StatusBar screen5 = getScreenById(screenId6);
                            if (screen5 != null) {
                                ScrollList listCmd = readDialog(screen5.getTheme());
                                screen5.setSoftKey(listCmd);
                            } else {
                                readDialog(Theme.defaultTheme);
                            }
                            break;
                        default:
                            throw new IOException();
                    }
                } catch (IOException ex4) {
                    this.connection.disconnect();
                    enableInput();
                    this.store.clearListeners();
                    this.screensById.clear();
                    setClock(0, 0L);
                    clearPopup();
                    enableInput();
                    setScreen(createErrorScreen(0), true);
                    requestRepaint();
                    return;
                } catch (Exception ex5) {
                    enableInput();
                }
            }
            return;
        }
        // Event 2 runs a sync request built by packSync, on this event's own thread rather than
        // the UI loop.
        if (eventType == 2) {
            sendSyncData((Object[]) eventData);
            return;
        }
        // Event 3 sends an SMS and shows its success or failure text. It reports to the server
        // with the key "sms\address\text" and an empty value on success, or the error text on
        // failure.
        if (eventType == 3) {
            SmsMessage sms = (SmsMessage) eventData;
            boolean result = sms.send();
            showAlert(result ? sms.successText : sms.failureText, 0, null, null);
            sendPair(new StringBuffer().append("sms\\").append(sms.getAddress()).append("\\").append(sms.getText()).toString(), result ? "" : sms.getErrorText());
            return;
        }
        // Event 0 (posted by start) lands here: it posts the connect event and then becomes the
        // UI loop until stopped.
        postEvent(1, null);
        // UI loop. Each tick handles the pending key and any requested repaint, then sleeps so a
        // tick lasts at least 20 ms: work taking 7 ms is followed by 13 ms of sleep. Roughly every
        // 500 ms the connection is flushed under connLock, with errors ignored.
        long lastFlush = 0L;
        while (!this.stopped) {
            long cycleStart = System.currentTimeMillis();
            handleKey(getKey());
            if (this.repaintPending) {
                this.repaintPending = false;
                repaintNow();
            }
            long cycleEnd = System.currentTimeMillis();
            long elapsed = cycleEnd - cycleStart;
            if (elapsed < 20L) {
                UMidlet.sleep(20L - elapsed);
            }
            if (cycleEnd - lastFlush > 500L) {
                synchronized (this.connLock) {
                    if (this.connection != null) {
                        try {
                            this.connection.flush(true);
                        } catch (Exception e) {
                        }
                    }
                    // lastFlush moves on even with no connection, so the check runs at most once
                    // per 500 ms.
                    lastFlush = cycleEnd;
                }
            }
        }
        UMidlet.instance.destroyApp(false);
    }

    /**
     * Handles one key per UI tick. It lets the script rewrite the key, passes it to the popup or
     * the shown screen, polls animations, steps the busy bar, and then clears the key unless it
     * should act again.
     */
    private void handleKey(int pendingKey) {
        StatusBar current = this.rootScreen;
        StatusBar currentPopup = this.popup;
        boolean hasUpdates = false;
        try {
            // Script hooks return an Integer that replaces the key. A release of action 5 arrives
            // as 65540 and is passed as onKeyUp(5). Hook failures are ignored, and the key stays
            // unchanged.
            if (current != null && current.getOverlay() != null && pendingKey != 0) {
                try {
                    // scripts may remap keys; codes from 65535 up are key releases
                    if (pendingKey < 65535 && current.getOverlay().getService("onKeyPress") != null) {
                        synchronized (current) {
                            pendingKey = ((Integer) current.getOverlay().execute(new StringBuffer().append("onKeyPress(").append(pendingKey).append(")").toString())).intValue();
                        }
                    } else if (pendingKey >= 65535 && current.getOverlay().getService("onKeyUp") != null) {
                        synchronized (current) {
                            pendingKey = ((Integer) current.getOverlay().execute(new StringBuffer().append("onKeyUp(").append(pendingKey - 65535).append(")").toString())).intValue();
                        }
                    }
                } catch (Exception ex) {
                }
            }
            if (current != null || currentPopup != null) {
                boolean proceed = false;
                // Keys other than 5 and 6 act once each, only with input enabled, and reset the
                // repeat state. Keys 5 and 6 act whenever the repeat gap has passed, with no check
                // of input state. After a reset the first press acts at once and later repeats
                // follow after 250, 200, 150, 100 and 50 ms, then every 10 ms.
                if (pendingKey != 6 && pendingKey != 5) {
                    if (pendingKey != 0 && isInputEnabled()) {
                        proceed = true;
                    }
                    this.lastKeyTime = 0L;
                    this.keyRepeatDelay = 300L;
                } else if (System.currentTimeMillis() - this.lastKeyTime > this.keyRepeatDelay) {
                    // held up/down keys repeat faster and faster
                    this.lastKeyTime = System.currentTimeMillis();
                    this.keyRepeatDelay = Math.max(10L, this.keyRepeatDelay - 50L);
                    proceed = true;
                }
                if (proceed) {
                    // An open popup takes every key. On the shown screen, keys 3 and 4 scroll a
                    // page in seven steps, with a repaint and a 15 ms pause after each; the step
                    // runs from 7 down to 1, out of 7.
                    if (currentPopup != null) {
                        pendingKey = currentPopup.handleKey(pendingKey);
                    } else if (pendingKey != 3 && pendingKey != 4) {
                        synchronized (current) {
                            pendingKey = current.handleKey(pendingKey);
                        }
                    } else {
                        for (int step = 7; step > 0; step--) {
                            synchronized (current) {
                                current.scrollPage(pendingKey, step, 7);
                            }
                            repaintNow();
                            UMidlet.sleep(15L);
                        }
                    }
                    // Keys 3 to 6 still pending after handling act again on later ticks until a
                    // release or another press replaces them. All others are reduced to 0, so each
                    // press acts once.
                    if (pendingKey != 6 && pendingKey != 5 && pendingKey != 3 && pendingKey != 4) {
                        pendingKey = 0;
                    }
                    hasUpdates = true;
                }
            }
            // Polls each animator. Delay code 1 asks for a repaint. Code 2 removes the animator,
            // and the index steps back so no entry is skipped. Code 3, with a screen shown, sends
            // 106 with the screen id and the animator's id, read through a cast to
            // AnimatedImageWidget.
            synchronized (this.screenStack) {
                int i2 = 0;
                while (i2 < this.screenStack.size()) {
                    Animator painter = (Animator) this.screenStack.elementAt(i2);
                    i2++;
                    int delay = painter.getDelay();
                    if (delay == 1) {
                        hasUpdates = true;
                    } else if (delay == 2) {
                        i2--;
                        this.screenStack.removeElementAt(i2);
                    } else if (delay == 3 && current != null) {
                        int id = current.getId();
                        int objectId = ((AnimatedImageWidget) painter).getId();
                        synchronized (this.connLock) {
                            this.connection.writeByte(106);
                            this.connection.writeShort(id);
                            this.connection.writeShort(objectId);
                            this.connection.flush(true);
                        }
                    }
                }
            }
        } catch (Exception ex3) {
        }
        // While input is disabled, the highlighted block moves every 200 ms and bounces between 0
        // and 4: 0, 1, 2, 3, 4, 3, 2, 1, 0, 1 and so on.
        if (!isInputEnabled()) {
            long now = System.currentTimeMillis();
            boolean pulsed;
            if (now - this.lastPulse > 200L) {
                this.lastPulse = now;
                this.pulseStep = (byte) (this.pulseStep + this.pulseDir);
                if (this.pulseStep < 0) {
                    this.pulseStep = (byte) 1;
                    this.pulseDir = (byte) (-this.pulseDir);
                } else if (this.pulseStep > 4) {
                    this.pulseStep = (byte) 3;
                    this.pulseDir = (byte) (-this.pulseDir);
                }
                pulsed = true;
            } else {
                pulsed = false;
            }
            hasUpdates = pulsed || hasUpdates;
        }
        if (hasUpdates) {
            requestRepaint();
        }
        // A key the handler reduced to 0 is cleared from the shared slot.
        if (pendingKey == 0) {
            clearKey();
        }
        // After a release has had one pass, the slot is cleared even if its handling kept the key.
        if (this.keyUpPending) {
            this.keyUpPending = false;
            clearKey();
        }
    }

    /**
     * Draws the busy indicator at the bottom right: a rounded bar holding five blocks, with the
     * block at pulseStep in the text colour. The theme comes from the right soft key if present,
     * otherwise the left one, otherwise the given theme.
     */
    private void drawBusyBar(StatusBar screen, Graphics panel, Theme theme) {
        Theme barTheme = theme;
        ScrollList left = screen.getSoftKey(1);
        ScrollList right = screen.getSoftKey(2);
        if (left != null) {
            barTheme = left.getOwner();
        }
        if (right != null) {
            barTheme = right.getOwner();
        }
        int width = StatusBar.centerX(this.width) - 6;
        int height = Widget.defaultFont.getHeight();
        int x = (this.width - 6) - width;
        int y = this.height - height;
        panel.setColor(barTheme.panelColor);
        panel.fillRoundRect(x - 3, y - 1, (width + 10) + 6, height + 1, height / 2, height / 2);
        panel.setColor(barTheme.shadowColor);
        panel.drawRoundRect(x - 3, y - 1, (width + 10) + 6, height + 1, height / 2, height / 2);
        // Blocks are width/7 wide, with the free space split into six gaps. For a width of 100,
        // blocks are 14 wide and start at x+8, x+27, x+46, x+65 and x+84.
        int sz = width / 7;
        int blockSz = (height * 5) / 10;
        int xx = x + (sz / 4);
        for (int i = 0; i < 5; i++) {
            if (i == this.pulseStep) {
                panel.setColor(barTheme.textColor);
            } else {
                panel.setColor(barTheme.highlightColor);
            }
            int bx = xx + (((i + 1) * (width - (sz * 5))) / 6) + (i * sz);
            panel.fillRect(bx, y + ((height - blockSz) / 2), sz, blockSz);
            panel.setColor(barTheme.shadowColor);
            panel.drawRect(bx, y + ((height - blockSz) / 2), sz, blockSz);
        }
    }

    /**
     * Draws the splash when no screen is shown. Otherwise it draws the shown screen, shifted
     * during a slide, then any popup centred on top, then the busy bar while input is disabled.
     * Each screen is locked while drawn, on the same monitors the network thread takes for several
     * of its changes.
     */
    public final void paint(Graphics panel) {
        Theme actualTheme;
        StatusBar screen = this.rootScreen;
        StatusBar popup = this.popup;
        // Anchor 3 centres the logo, and anchor 33 places text centred on the bottom edge. A title
        // wider than the screen is split over two lines.
        if (screen == null) {
            panel.setColor(16777215);
            panel.fillRect(0, 0, this.width, this.height);
            Image logo = this.store.getLogoImage();
            if (logo != null) {
                panel.drawImage(logo, this.width / 2, this.height / 2, 3);
            }
            String name = UMidlet.langStrings[0];
            String type = UMidlet.langStrings[1];
            String title = new StringBuffer().append(name).append(" ").append(type).toString();
            Font font = Font.getDefaultFont();
            panel.setFont(font);
            panel.setColor(0);
            if (font.stringWidth(title) <= this.width) {
                panel.drawString(title, this.width / 2, this.height, 33);
                return;
            } else {
                panel.drawString(name, this.width / 2, this.height - font.getHeight(), 33);
                panel.drawString(type, this.width / 2, this.height, 33);
                return;
            }
        }
        synchronized (screen) {
            actualTheme = screen.getTheme();
            if (this.transition == 1) {
                // Positive offsets count down from the right edge and negative ones from the left;
                // at 100 or -100 the translation is 0. A shadow line is drawn at the screen's left
                // edge.
                int translation = this.transitionOffset > 0 ? (this.width * (100 - this.transitionOffset)) / 100 : (-(this.width * (100 + this.transitionOffset))) / 100;
                screen.paint(panel, translation, 0, (byte) 0);
                panel.setColor(actualTheme.shadowColor);
                panel.drawLine(translation, 0, translation, this.height);
            } else {
                screen.paint(panel, 0, 0, (byte) 0);
            }
        }
        // A popup whose theme has a pressed nine-patch gets that frame drawn around it. Without
        // one, a two-line frame is drawn and the content moves 2 pixels right and down.
        // dispatchPointer applies the same offsets, so the two must change together.
        if (popup != null) {
            synchronized (popup) {
                int w = popup.getWidth();
                int h = popup.getHeight();
                int x = (this.width - w) / 2 - 1;
                int y = (this.height - h) / 2;
                NinePatch pp = popup.getTheme().pressedItemStyle;
                if (pp != null) {
                    pp.draw(panel, (x - pp.getLeftWidth()) - 1, y - pp.getTopHeight(), w + pp.getLeftWidth() + pp.getRightWidth() + 1, h + pp.getTopHeight() + pp.getBottomHeight());
                } else {
                    // Without a nine-patch the frame is drawn in fixed grey and black around the
                    // theme's panel colour.
                    w += 2;
                    h += 4;
                    panel.setColor(popup.getTheme().panelColor);
                    panel.fillRect(x - 2, y, w + 4, h);
                    panel.setColor(80, 80, 80);
                    panel.drawRect(x - 1, y, w + 2, h);
                    panel.setColor(0, 0, 0);
                    panel.drawRect(x - 2, y - 1, w + 4, h + 2);
                    x += 2;
                    y += 2;
                }
                popup.paint(panel, x, y, (byte) 2);
            }
        }
        // Drawn last, so the busy bar stays above the screen and any popup.
        if (!isInputEnabled() && actualTheme != null) {
            drawBusyBar(screen, panel, actualTheme);
        }
    }

    /**
     * Shows text in the shared default popup. With buttons, it lists them and keeps them with
     * eventId for attach. Without buttons, it adds an Ok button with id -1 and, when a soft-key
     * theme exists, an Ok soft key with command -1; each of these only closes the popup.
     */
    public final void showAlert(String text, int eventId, Vector params, Theme theme) {
        Theme actualTheme = theme;
        if (this.defaultPopup == null) {
            this.defaultPopup = new StatusBar(Theme.lookup(-1, null), this.menuWidth, this.menuHeight, 2, false);
            this.defaultPopup.setListener(this);
        }
        // Clears whatever the previous alert or menu left in the popup.
        this.defaultPopup.reset();
        this.defaultPopup.startRow(2);
        if (actualTheme == null) {
            StatusBar current = this.rootScreen;
            actualTheme = current == null ? Theme.defaultTheme : current.getTheme();
        }
        this.defaultPopup.setTheme(actualTheme);
        new HtmlLayout(0, text, this.defaultPopup.getTheme(), this.defaultPopup);
        this.defaultPopup.addChild(null);
        this.defaultPopup.addChild(null);
        if (params != null && !params.isEmpty()) {
            for (int i = 0; i < params.size(); i++) {
                this.defaultPopup.addChild((Button) params.elementAt(i));
            }
            if (this.defaultPopup.getSoftKey(1) != null) {
                ScrollList back = new ScrollList(Theme.defaultTheme, "", 0, StatusBar.centerX(this.width), this.width / 2, this.height / 2, 1);
                this.defaultPopup.setSoftKey(back);
            }
        } else {
            // Button size uses the theme's fontStyle and opacity as percentages of menuWidth minus
            // 6: with menuWidth 192 and fontStyle 50, w is 93. A width of 0 falls back to half the
            // popup width.
            int w = (actualTheme.fontStyle * (this.menuWidth - 6)) / 100;
            int h = (actualTheme.opacity * (this.menuWidth - 6)) / 100;
            if (w == 0) {
                w = this.menuWidth / 2;
            }
            this.okButton = new Button(actualTheme, "Ok", w, h);
            this.okButton.setId(-1);
            this.defaultPopup.addChild(this.okButton);
            Theme dropTheme = getThemeForScreen();
            if (dropTheme != null) {
                ScrollList submit = new ScrollList(dropTheme, "", 1, StatusBar.centerX(this.width), this.width / 2, this.height / 2, 1);
                submit.addItem(0, "Ok", -1, null);
                this.defaultPopup.setSoftKey(submit);
            }
        }
        // Same height rule as the file dialog: measured with no limit, and bordered to menuHeight
        // only when taller.
        this.defaultPopup.setBorder(false, 0);
        if (this.defaultPopup.getHeight() > this.menuHeight) {
            this.defaultPopup.setBorder(true, this.menuHeight);
        } else {
            this.defaultPopup.setBorder(false, 0);
        }
        // Stored even when null, so a plain alert clears the menu buttons of an earlier one.
        this.popupItems = params;
        this.confirmId = eventId;
        this.popup = this.defaultPopup;
        requestRepaint();
    }

    /**
     * Theme of the shown screen's first present soft key, left before right. Returns null when
     * there is no screen or no soft key, and the callers in this class then add no soft keys.
     */
    private Theme getThemeForScreen() {
        Theme theme = null;
        StatusBar screen = this.rootScreen;
        if (screen != null) {
            ScrollList left = screen.getSoftKey(1);
            ScrollList right = screen.getSoftKey(2);
            if (left != null) {
                theme = left.getOwner();
            } else if (right != null) {
                theme = right.getOwner();
            }
        }
        return theme;
    }

    /**
     * Only the default popup owns popupItems, so they are dropped only when that popup closes;
     * closing the file dialog leaves them alone.
     */
    private void clearPopup() {
        if (this.popup == this.defaultPopup) {
            this.popupItems = null;
        }
        this.popup = null;
    }

    private void sendDeviceInfo() {
        try {
            String[] types = Manager.getSupportedContentTypes(null);
            StringBuffer contentTypesBuffer = new StringBuffer();
            for (int i = 0; i < types.length; i++) {
                contentTypesBuffer.append(types[i]).append(";");
            }
            String contentTypes = contentTypesBuffer.toString();
            Vector parameters = new Vector(10);
            parameters.addElement("UID");
            parameters.addElement(UMidlet.deviceId);
            parameters.addElement("PLATFORM");
            parameters.addElement(UMidlet.platform);
            parameters.addElement("PARTNER");
            parameters.addElement(UMidlet.partnerId);
            parameters.addElement("MEMORY");
            parameters.addElement(new StringBuffer().append("").append(Runtime.getRuntime().totalMemory()).toString());
            parameters.addElement("RMSSIZE");
            parameters.addElement(new StringBuffer().append("").append(this.store.getResourceSize()).toString());
            parameters.addElement("RMSSIZEA");
            parameters.addElement(new StringBuffer().append("").append(this.store.getResourceAvailable()).toString());
            parameters.addElement("SMS");
            parameters.addElement(UMidlet.hasMessaging() ? "1" : "0");
            parameters.addElement("FILESYSTEM");
            parameters.addElement(UMidlet.hasFileConnection() ? "1" : "0");
            // The first digit reports pointer presses and the second pointer motion.
            String pointer = new StringBuffer().append(hasPointerEvents() ? "1" : "0").append(hasPointerMotionEvents() ? "1" : "0").toString();
            parameters.addElement("POINTER");
            parameters.addElement(pointer);
            parameters.addElement("CT");
            parameters.addElement(contentTypes);
            if (this.previousAddresses != null) {
                parameters.addElement("HH");
                parameters.addElement(this.previousAddresses);
            }
            if (UMidlet.imei != null) {
                parameters.addElement("I");
                parameters.addElement(UMidlet.imei);
            }
            if (UMidlet.variant != null) {
                parameters.addElement("PJID");
                parameters.addElement(UMidlet.variant);
            }
            synchronized (this.connLock) {
                this.connection.writeByte(118);
                this.connection.writeByte(parameters.size() / 2);
                for (int i2 = 0; i2 < parameters.size(); i2 += 2) {
                    this.connection.writeUTF((String) parameters.elementAt(i2));
                    this.connection.writeUTF((String) parameters.elementAt(i2 + 1));
                }
                this.connection.flush(false);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Answers command 40. It reads a count and that many names, looks each one up, and replies 122
     * with each name plus a flag and the value. A name is searched first as a line "name:value" of
     * the bundled resource read below, then as an application property, then as a system property;
     * an empty name is searched only in the resource. For a line "color:red", the name "color"
     * yields "red".
     */
    private void sendAppProperties() {
        byte count = this.connection.readByte();
        // The resource is read through UMidlet and split into lines once per request.
        Vector linesVector = UMidlet.splitLines(UMidlet.instance.readResource("/p.png"));
        int lineCount = linesVector.size();
        Vector parameterNames = new Vector(count);
        Vector parameterValues = new Vector(count);
        for (int i = 0; i < count; i++) {
            String parameterName = this.connection.readUTF().trim();
            String parameterValue = null;
            String prefix = new StringBuffer().append(parameterName).append(":").toString();
            for (int lineIndex = 0; lineIndex < lineCount; lineIndex++) {
                String currentLine = (String) linesVector.elementAt(lineIndex);
                if (currentLine.startsWith(prefix)) {
                    parameterValue = currentLine.substring(prefix.length());
                    break;
                }
            }
            // Each fallback runs only while no value has been found yet.
            if (parameterValue == null && parameterName.length() > 0) {
                parameterValue = UMidlet.instance.getAppProperty(parameterName);
            }
            if (parameterValue == null && parameterName.length() > 0) {
                parameterValue = System.getProperty(parameterName);
            }
            parameterNames.addElement(parameterName);
            parameterValues.addElement(parameterValue);
        }
        synchronized (this.connLock) {
            this.connection.writeByte(122);
            this.connection.writeByte(count);
            for (int i2 = 0; i2 < count; i2++) {
                String name = (String) parameterNames.elementAt(i2);
                String value = (String) parameterValues.elementAt(i2);
                this.connection.writeUTF(name);
                if (value == null) {
                    this.connection.writeByte(0);
                } else {
                    this.connection.writeByte(1);
                    this.connection.writeUTF(value);
                }
            }
            this.connection.flush(false);
        }
    }

    /**
     * Sends 112 with a key and a value; used for the results of link actions and SMS.
     */
    private void sendPair(String key, String value) {
        synchronized (this.connLock) {
            this.connection.writeByte(112);
            this.connection.writeUTF(key);
            this.connection.writeUTF(value);
            this.connection.flush(false);
        }
    }

    /**
     * Sends 111 alone; used to report a failed save or cache store.
     */
    private void sendAck() {
        synchronized (this.connLock) {
            this.connection.writeByte(111);
            this.connection.flush(true);
        }
    }

    /**
     * Sends 116 with the server's suggested path and 1 or 0.
     */
    private void sendFileResult(boolean success) {
        synchronized (this.connLock) {
            this.connection.writeByte(116);
            this.connection.writeUTF(this.lastFilePath);
            this.connection.writeByte(success ? 1 : 0);
            this.connection.flush(false);
        }
    }

    /**
     * Sends 110 with the keys of stored images; the count goes in one byte.
     */
    private void sendStoreKeys() {
        Vector keys = this.store.listKeys(1);
        synchronized (this.connLock) {
            int count = keys.size();
            this.connection.writeByte(110);
            this.connection.writeByte(count);
            for (int i = 0; i < count; i++) {
                this.connection.writeUTF((String) keys.elementAt(i));
            }
            this.connection.flush(false);
        }
    }

    /**
     * Sends 119 with an action byte and text; public, so it can be called from outside this class.
     */
    public final void sendStringEvent(int action, String data) {
        synchronized (this.connLock) {
            this.connection.writeByte(119);
            this.connection.writeByte(action);
            this.connection.writeUTF(data);
            this.connection.flush(false);
        }
    }

    /**
     * Sends 121 with the names of one store type; unlike sendStoreKeys, the count is a short.
     */
    private void sendStoreList(int mediaType) {
        Vector names = this.store.listKeys(mediaType);
        synchronized (this.connLock) {
            int count = names.size();
            this.connection.writeByte(121);
            this.connection.writeByte(mediaType);
            this.connection.writeShort(count);
            for (int i = 0; i < count; i++) {
                this.connection.writeUTF((String) names.elementAt(i));
            }
            this.connection.flush(false);
        }
    }

    /**
     * Handles "script:" actions locally: the rest of the string runs in the script context of the
     * widget's form, and only when the widget is a NativeObject. Returns true whenever the prefix
     * matches, even if nothing ran or the script failed, so such an action never goes to the
     * server.
     */
    private boolean handleScriptLink(Widget item, String actionString) {
        if (!actionString.startsWith("script:")) {
            return false;
        }
        enableInput();
        StatusBar screen = item.findAncestorForm();
        if (screen != null && screen.getOverlay() != null && (item instanceof NativeObject)) {
            try {
                screen.getOverlay().invoke((NativeObject) item, actionString.substring("script:".length()));
            } catch (Exception e) {
            }
        }
        return true;
    }

    /**
     * Handles sms, web and call actions locally and returns false for anything else. An SMS is
     * queued as event 3, which sends it on another thread. Web and call actions open http: and
     * tel: addresses through platformRequest and report the outcome with sendPair, where an empty
     * value means success.
     */
    private boolean handleUrlLink(String actionString) {
        if (actionString.startsWith("sms\\")) {
            enableInput();
            // sms\<number>\<text>\<successText>\<failureText>
            String rest = actionString.substring(4);
            // For "sms\123\hi\Sent\Failed" the parts are 123, hi, Sent and Failed. The failure
            // text takes everything after the third separator, and a string with fewer separators
            // makes substring throw.
            int p1 = rest.indexOf(92);
            String address = rest.substring(0, p1);
            String rest2 = rest.substring(p1 + 1);
            int p2 = rest2.indexOf(92);
            String text = rest2.substring(0, p2);
            String rest3 = rest2.substring(p2 + 1);
            int p3 = rest3.indexOf(92);
            String successText = rest3.substring(0, p3);
            String failureText = rest3.substring(p3 + 1);
            postEvent(3, new SmsMessage(address, text, successText, failureText));
            return true;
        }
        if (actionString.startsWith("web\\")) {
            enableInput();
            String message = "";
            try {
                UMidlet.instance.platformRequest(new StringBuffer().append("http://").append(actionString.substring(4)).toString());
            } catch (ConnectionNotFoundException e) {
                message = e.toString();
            }
            sendPair(actionString, message);
            return true;
        }
        if (actionString.startsWith("call\\")) {
            enableInput();
            String message2 = "";
            try {
                UMidlet.instance.platformRequest(new StringBuffer().append("tel:").append(actionString.substring(5)).toString());
            } catch (ConnectionNotFoundException e2) {
                message2 = e2.toString();
            }
            sendPair(actionString, message2);
            return true;
        }
        return false;
    }

    /**
     * Called when a widget is activated; ignored while input is disabled. The Ok button closes the
     * popup. A menu button sends 115 with confirmId and the button's id, unless its text starts
     * with "confirm:", in which case the rest runs as script instead. Any other widget disables
     * input and sends its value according to its type.
     */
    @Override
    public final void attach(Widget item) {
        if (!isInputEnabled()) {
            return;
        }
        if (item == this.okButton) {
            clearPopup();
            return;
        }
        // A widget outside any form is credited to the shown screen.
        StatusBar screen = item.findAncestorForm();
        if (screen == null) {
            screen = this.rootScreen;
        }
        if (item.getType() == 2 && this.popupItems != null) {
            for (int i = 0; i < this.popupItems.size(); i++) {
                if (item == this.popupItems.elementAt(i)) {
                    Button btn = (Button) item;
                    String action = btn.getText();
                    if (action != null && action.startsWith("confirm:")) {
                        try {
                            // the popup's own form has no script: the code runs in the shown screen's script
                            this.rootScreen.getOverlay().invoke(btn, action.substring("confirm:".length()));
                        } catch (Exception e) {
                        }
                    } else {
                        disableInput();
                        int cid = this.confirmId;
                        int res = item.getId();
                        synchronized (this.connLock) {
                            this.connection.writeByte(115);
                            this.connection.writeShort(cid);
                            this.connection.writeByte(res);
                            this.connection.flush(true);
                        }
                    }
                    clearPopup();
                    return;
                }
            }
        }
        disableInput();
        int screenId = screen.getId();
        switch (item.getType()) {
            case 1:
            case 2:
            case 3:
            case 9:
                // Types 1, 2, 3 and 9 carry an action string, taken from a link, a button's text
                // or a caption. Local sms, web, call and script actions stop here. Any other
                // action is sent as 101 with the screen id, or with confirmId when a popup was
                // open.
                String actionString = item.getType() == 3 ? ((HyperLinkText) item).getLink() : item.getType() == 2 ? ((Button) item).getText() : item.getType() == 9 ? ((MenuList) item).getCaption() : ((ImageView) item).getCaption();
                if (actionString != null) {
                    if (handleUrlLink(actionString)) {
                        clearPopup();
                        return;
                    } else if (handleScriptLink(item, actionString)) {
                        return;
                    } else {
                        if (this.popup != null) {
                            clearPopup();
                            screenId = this.confirmId;
                        }
                        synchronized (this.connLock) {
                            this.connection.writeByte(101);
                            this.connection.writeShort(screenId);
                            this.connection.writeUTF(actionString);
                            this.connection.flush(true);
                        }
                        return;
                    }
                } else {
                    // With no action string, the button's values, which are widget ids set by
                    // readObject, are sent as a sync request of kind 100.
                    postEvent(2, packSync(100, screenId, item.getId(), ((Button) item).getValues()));
                    return;
                }
            // Types 4, 5 and 6 send their selection at once as 103, 104 or 102, with the screen id
            // and the widget id.
            case 4:
                synchronized (this.connLock) {
                    this.connection.writeByte(103);
                    this.connection.writeShort(screenId);
                    this.connection.writeShort(item.getId());
                    this.connection.writeInt(((ListMenu) item).getSelectedId());
                    this.connection.flush(true);
                }
                return;
            case 5:
                synchronized (this.connLock) {
                    this.connection.writeByte(104);
                    this.connection.writeShort(screenId);
                    this.connection.writeShort(item.getId());
                    this.connection.writeInt(((DropDown) item).getSelectedValue());
                    this.connection.flush(true);
                }
                return;
            case 6:
                synchronized (this.connLock) {
                    this.connection.writeByte(102);
                    this.connection.writeShort(screenId);
                    this.connection.writeShort(item.getId());
                    this.connection.writeByte(((CheckBox) item).isChecked() ? 1 : 0);
                    this.connection.flush(true);
                }
                return;
            // Nothing is sent for other types, and input stays disabled until the server enables
            // it again, for example with command 9 or by showing a screen.
            default:
                return;
        }
    }

    /**
     * Handles soft-key commands. On the error screen, 1 exits and 2 reconnects. Integer.MIN_VALUE
     * is ignored. With a popup open, -1 closes it, -2 starts the file save, -3 cancels it, and
     * other ids are dropped. Without a popup, the command goes as a sync request of kind 114, with
     * its args as widget ids.
     */
    public final void onScreenCommand(StatusBar screen, int commandId, int[] args) {
        // -666 marks the local connection error screen
        if (screen.getId() == -666) {
            if (commandId == 1) {
                this.stopped = true;
                UMidlet.instance.destroyApp(false);
                return;
            }
            if (commandId == 2) {
                UMidlet.display.setCurrent(this);
                postEvent(1, null);
            }
            return;
        }
        if (commandId == Integer.MIN_VALUE) {
            return;
        }
        if (this.popup != null) {
            if (commandId == -1) {
                clearPopup();
                return;
            }
            // When the path cannot be opened, an error is shown in the dialog, which stays open
            // for another try. Otherwise input is disabled, and 116 with success asks the server
            // for the data that command 16 writes.
            if (commandId == -2) {
                String path = this.pathField.getText();
                this.outStream = this.fileForm.openOutput(path);
                this.progressLabel.reset();
                if (this.outStream == null) {
                    new HtmlLayout(0, UMidlet.langStrings[21], this.progressLabel.getTheme(), this.progressLabel);
                    return;
                } else {
                    new HtmlLayout(0, new StringBuffer().append(UMidlet.langStrings[22]).append("0%").toString(), this.progressLabel.getTheme(), this.progressLabel);
                    disableInput();
                    sendFileResult(true);
                    return;
                }
            }
            if (commandId == -3) {
                sendFileResult(false);
                clearPopup();
                return;
            }
            return;
        }
        // Input is disabled before the sync thread starts, so further presses are ignored until
        // the server answers.
        disableInput();
        postEvent(2, packSync(114, screen.getId(), commandId, args));
    }

    /**
     * Returns null for unknown ids.
     */
    private StatusBar getScreenById(int screenId) {
        return (StatusBar) this.screensById.get(UMidlet.boxInt(screenId));
    }

    /**
     * These three are synchronized on this canvas, so the flag is read and written consistently by
     * the UI, network and event threads.
     */
    private synchronized void disableInput() {
        this.inputEnabled = false;
    }

    /**
     * Also puts the busy bar back to its first block for the next busy period.
     */
    private synchronized void enableInput() {
        this.inputEnabled = true;
        this.pulseStep = (byte) 0;
    }

    private synchronized boolean isInputEnabled() {
        return this.inputEnabled;
    }

    /**
     * The screen shown now; it may be null and may change right after the call.
     */
    public final StatusBar getActiveScreen() {
        return this.rootScreen;
    }

    /**
     * Swaps the shown screen and rebuilds the animation list. With notify, the old screen gets
     * onOverlayHide before the swap and the new one onOverlayShow after. Passing the current
     * screen with notify false only rebuilds the list.
     */
    private void setScreen(StatusBar screen, boolean notify) {
        StatusBar oldScreen = this.rootScreen;
        if (notify && oldScreen != null) {
            oldScreen.onOverlayHide();
        }
        this.rootScreen = screen;
        refreshScreenStack();
        notifyScreens();
        if (notify && screen != null) {
            screen.onOverlayShow();
        }
    }

    /**
     * Advances each collected animator by one step, under the list's lock.
     */
    private void notifyScreens() {
        synchronized (this.screenStack) {
            int count = this.screenStack.size();
            for (int i = 0; i < count; i++) {
                Animator painter = (Animator) this.screenStack.elementAt(i);
                painter.advance();
            }
        }
    }

    /**
     * The list starts with the shown screen, followed by its children collected with codes 7 and
     * 12; with no screen shown it stays empty.
     */
    private void refreshScreenStack() {
        StatusBar activeRoot = this.rootScreen;
        synchronized (this.screenStack) {
            this.screenStack.removeAllElements();
            if (activeRoot != null) {
                this.screenStack.addElement(activeRoot);
                activeRoot.collectChildren(this.screenStack, 7);
                activeRoot.collectChildren(this.screenStack, 12);
            }
        }
    }

    /**
     * Builds the local error screen with id -666, so onScreenCommand can recognise it. Its soft
     * keys carry commands 1 (exit) and 2 (retry). Reason 0 selects one message and any other
     * reason another.
     */
    private StatusBar createErrorScreen(int reason) {
        StatusBar error = new StatusBar(Theme.defaultTheme, this.width, this.height, 0, false);
        error.setId(-666);
        ScrollList endcall = new ScrollList(Theme.defaultTheme, "", 1, this.width / 2, this.width, this.height, 2);
        ScrollList replay = new ScrollList(Theme.defaultTheme, "", 1, this.width / 2, this.width, this.height, 1);
        endcall.addItem(0, UMidlet.langStrings[7], 1, null);
        replay.addItem(0, UMidlet.langStrings[8], 2, null);
        new HtmlLayout(0, reason == 0 ? UMidlet.langStrings[9] : UMidlet.langStrings[10], Theme.defaultTheme, error);
        error.setSoftKey(replay);
        error.setSoftKey(endcall);
        return error;
    }

    /**
     * State 1 starts the clock from the server's time and the local time now, 2 starts the real
     * clock, and any other value stops it. Every known screen is then laid out again under its own
     * lock.
     */
    private void setClock(int state, long time) {
        if (state == 1) {
            StatusBar.startClock(time, System.currentTimeMillis());
        } else if (state == 2) {
            StatusBar.startRealClock();
        } else {
            StatusBar.stopClock();
        }
        Enumeration enumeration = this.screensById.elements();
        while (enumeration.hasMoreElements()) {
            StatusBar painter = (StatusBar) enumeration.nextElement();
            synchronized (painter) {
                painter.updateLayout();
            }
        }
        requestRepaint();
    }

    /**
     * True for the same object, including two nulls; a null and a screen never match.
     */
    private static boolean isSameScreen(StatusBar first, StatusBar second, boolean byId) {
        if (first == second) {
            return true;
        }
        // With byId set, two different objects with the same id also count as the same screen.
        return byId && first != null && second != null && first.getId() == second.getId();
    }

    /**
     * Shows or hides a row group; an unknown screen is ignored, and a repaint is requested only
     * for the shown screen.
     */
    private void setGroupVisible(int screenId, int groupId, boolean visible) {
        StatusBar painter = getScreenById(screenId);
        if (painter != null) {
            synchronized (painter) {
                painter.setRowVisible(groupId, visible);
            }
            if (isSameScreen(painter, this.rootScreen, true)) {
                requestRepaint();
            }
        }
    }

    /**
     * A null key resets the whole cache; otherwise one image (store type 1) is deleted.
     */
    private void deleteCachedImage(String itemKey) {
        if (itemKey == null) {
            this.store.resetResources();
            return;
        }
        this.store.deleteCached(itemKey, 1);
    }

    /**
     * Parses one object of the given wire type and returns it; an unknown type reads nothing and
     * returns null. The result may be a Widget, an HtmlLayout, a TableLayout or another object,
     * and callers branch on its class. rowWidth is the space the object gets, theme is the
     * fallback for style lookups, and rowHeight is used by the framed HTML of type 7 and passed on
     * to table cells.
     */
    private Object readObject(int type, int rowWidth, Theme theme, int rowHeight) throws IOException {
        Object item = null;
        switch (type) {
            case 1:
            case 19:
                // Type 19 is a button without a style or label, built with the empty constructor.
                byte styleId = type == 1 ? this.connection.readByte() : (byte) -1;
                String text2 = type == 1 ? this.connection.readUTF() : null;
                String action = this.connection.readUTF();
                byte keyCount = this.connection.readByte();
                Theme theme2 = Theme.lookup(styleId, theme);
                // Size comes from the theme's fontStyle and opacity as percentages of the screen
                // width minus 6: on a 240-pixel screen, 40 gives 93 pixels.
                int w = (theme2.fontStyle * (this.width - 6)) / 100;
                int h = (theme2.opacity * (this.width - 6)) / 100;
                item = type == 1 ? new Button(theme2, text2, w, h) : new Button();
                // The action string is stored as the button's text, which is what attach reads
                // back; an empty action keeps the label.
                if (action.length() > 0) {
                    ((Button) item).setText(action);
                }
                // Key ids become the button's values, sent back as a sync request when the button
                // is activated without an action.
                if (keyCount > 0) {
                    int[] keys = new int[keyCount];
                    for (int i = 0; i < keyCount; i++) {
                        keys[i] = this.connection.readShort();
                    }
                    ((Button) item).setValues(keys);
                }
                break;
            case 2:
                byte styleId2 = this.connection.readByte();
                String label = this.connection.readUTF();
                boolean checked = this.connection.readByte() > 0;
                boolean custom = this.connection.readByte() > 0;
                item = new CheckBox(Theme.lookup(styleId2, theme), label, checked, custom, 0, rowWidth);
                break;
            // A drop-down list is a third of the screen high. The selection is applied after all
            // items are added, so it can refer to any of them.
            case 3:
                byte styleId3 = this.connection.readByte();
                boolean custom2 = this.connection.readByte() > 0;
                item = new DropDown(Theme.lookup(styleId3, theme), custom2, rowWidth, this.height / 3);
                short itemCount = this.connection.readShort();
                // The selected index arrives before the items, so it is held until the loop ends.
                short selectedIndex = this.connection.readShort();
                for (int i2 = 0; i2 < itemCount; i2++) {
                    int value = this.connection.readInt();
                    String itemLabel = this.connection.readUTF();
                    ((DropDown) item).addItem(itemLabel, value);
                }
                ((DropDown) item).setSelectedIndex(selectedIndex);
                break;
            // Image view fields, in order: style, label, mirror flag, source crop, border flag and
            // target point.
            case 4:
                byte styleId4 = this.connection.readByte();
                String label2 = this.connection.readUTF();
                boolean mirrored = this.connection.readByte() > 0;
                short imageSrcX = this.connection.readShort();
                short imageSrcY = this.connection.readShort();
                short cropWidth = this.connection.readShort();
                short cropHeight = this.connection.readShort();
                boolean bordered = this.connection.readByte() > 0;
                short targetX = this.connection.readShort();
                short targetY = this.connection.readShort();
                ImageView iw = new ImageView(null, Theme.lookup(styleId4, theme), label2, null, imageSrcX, imageSrcY, cropWidth, cropHeight, targetX, targetY);
                iw.setMirrored(mirrored);
                iw.setBordered(bordered);
                item = iw;
                break;
            case 5:
                byte styleId5 = this.connection.readByte();
                boolean custom4 = this.connection.readByte() > 0;
                item = new ListMenu(Theme.lookup(styleId5, theme), custom4, rowWidth, this.height / 3);
                short itemCount2 = this.connection.readShort();
                for (int i3 = 0; i3 < itemCount2; i3++) {
                    int value2 = this.connection.readInt();
                    String itemLabel2 = this.connection.readUTF();
                    ((ListMenu) item).addItem(itemLabel2, value2);
                }
                break;
            case 6:
                byte styleId6 = this.connection.readByte();
                String text = this.connection.readUTF();
                short maxLength = this.connection.readShort();
                int constraints = this.connection.readInt();
                item = new TextEditor(Theme.lookup(styleId6, theme), text, maxLength, constraints, rowWidth);
                break;
            // With a pressed nine-patch in its theme, the HTML is laid out inside a framed
            // container sized to the row; without one, a bare HtmlLayout is returned.
            case 7:
                byte styleId7 = this.connection.readByte();
                String markup = this.connection.readUTF();
                Theme htmlTheme = Theme.lookup(styleId7, theme);
                if (htmlTheme.pressedItemStyle != null) {
                    Frame grid = new Frame(htmlTheme, rowWidth, 0, rowHeight);
                    new HtmlLayout(0, markup, htmlTheme, grid);
                    grid.updateMaxRowWidth();
                    item = grid;
                    break;
                }
                item = new HtmlLayout(0, markup, htmlTheme);
                break;
            // Type 8 builds a frame grid: size, colours, an optional default image, then rows of
            // cells in the same two formats as command 7.
            case 8:
                short screenWidth = this.connection.readShort();
                short screenHeight = this.connection.readShort();
                int bgColor = this.connection.readInt();
                int borderColor = this.connection.readInt();
                FrameGridWidget ticker = new FrameGridWidget(screenWidth, screenHeight, bgColor, borderColor);
                String defaultPath = this.connection.readUTF();
                // The image parameters are present on the wire only when the path is not empty.
                if (defaultPath.length() > 0) {
                    ticker.setImage(defaultPath, this.connection.readShort(), this.connection.readShort(), this.connection.readByte() > 0, this.connection.readShort(), this.connection.readShort(), this.connection.readShort(), this.connection.readShort());
                }
                // Frame count and stop frame are single bytes here.
                byte frameCount = this.connection.readByte();
                byte stopFrame = this.connection.readByte();
                ticker.allocateSlices(frameCount);
                for (int y = 0; y < frameCount; y++) {
                    short frameDuration = this.connection.readShort();
                    byte nextFrame = this.connection.readByte();
                    byte cellCount = this.connection.readByte();
                    ticker.initRow(y, frameDuration, nextFrame, cellCount);
                    for (int x = 0; x < cellCount; x++) {
                        byte encoded = this.connection.readByte();
                        if (encoded == 1) {
                            String path = this.connection.readUTF();
                            short frameW = this.connection.readShort();
                            short frameH = this.connection.readShort();
                            boolean animated = this.connection.readByte() > 0;
                            ticker.setFrame(y, x, path, frameW, frameH, this.connection.readShort(), this.connection.readShort(), this.connection.readShort(), this.connection.readShort(), animated);
                        } else {
                            ticker.setFrame(y, x, this.connection.readUTF(), this.connection.readShort(), this.connection.readShort(), this.connection.readInt(), this.connection.readByte(), this.connection.readByte(), this.connection.readByte(), (byte) 1);
                        }
                    }
                }
                ticker.setStopFrame(stopFrame);
                item = ticker;
                break;
            // A camera widget half the screen high, with three captions.
            case 12:
                byte styleId8 = this.connection.readByte();
                String caption = this.connection.readUTF();
                String fallbackCaption = this.connection.readUTF();
                String supportedCaption = this.connection.readUTF();
                item = new CameraWidget(Theme.lookup(styleId8, theme), rowWidth, this.height / 2, caption, fallbackCaption, supportedCaption);
                break;
            // Type 13 is a file picker when the platform has file access, and a line of HTML text
            // otherwise. One UTF field is read and not used either way.
            case 13:
                byte styleId9 = this.connection.readByte();
                byte editStyleId = this.connection.readByte();
                this.connection.readUTF();
                String label3 = this.connection.readUTF();
                String domId2 = this.connection.readUTF();
                if (UMidlet.hasFileConnection()) {
                    Theme dialogTheme = Theme.lookup(styleId9, theme);
                    Theme editTheme = Theme.lookup(editStyleId, theme);
                    item = new FileBrowser(dialogTheme, editTheme, rowWidth, false, label3, domId2);
                    break;
                } else {
                    item = new HtmlLayout(0, new StringBuffer().append("<br>").append(UMidlet.langStrings[17]).toString(), theme);
                    break;
                }
            // A countdown with a style and a duration short.
            case 14:
                byte styleId10 = this.connection.readByte();
                short duration = this.connection.readShort();
                item = new Countdown(Theme.lookup(styleId10, theme), duration);
                break;
            // A text input with a style and a value type byte.
            case 15:
                byte styleId11 = this.connection.readByte();
                byte valueType = this.connection.readByte();
                item = new TextInput(Theme.lookup(styleId11, theme), rowWidth, 0, valueType);
                break;
            case 16:
                byte styleId12 = this.connection.readByte();
                byte widthPercent = this.connection.readByte();
                // The width percent applies to the screen width minus 6: 50 on a 240-pixel screen
                // gives 117.
                int w2 = (widthPercent * (this.width - 6)) / 100;
                item = new ProgressBar(Theme.lookup(styleId12, theme), rowWidth, 3, w2);
                break;
            // Type 17 builds a table from a column count, a row count and per-column widths, then
            // for each row reads cells until their spans cover all columns. Each cell holds child
            // objects parsed recursively with the table's theme, with ids set on widgets and
            // layouts.
            case 17:
                byte styleId13 = this.connection.readByte();
                byte tableOption = this.connection.readByte();
                byte colCount = this.connection.readByte();
                byte rowCount = this.connection.readByte();
                Theme tableTheme = Theme.lookup(styleId13, theme);
                int[] colWidths = new int[colCount];
                // Each column width is one signed byte.
                for (int colIndex = 0; colIndex < colCount; colIndex++) {
                    colWidths[colIndex] = this.connection.readByte();
                }
                TableLayout layoutItem = new TableLayout(tableTheme, rowWidth, colCount, rowCount, colWidths, tableOption);
                for (int j = 0; j < rowCount; j++) {
                    layoutItem.addRow();
                    int colIndex2 = 0;
                    while (colIndex2 < colCount) {
                        byte colSpan = this.connection.readByte();
                        byte align = this.connection.readByte();
                        int background = this.connection.readInt();
                        byte cellLength = this.connection.readByte();
                        // With 3 columns and spans 2 and 1, a row has two cells. A span of 0 adds
                        // a cell without moving on, so another cell is read for the same position.
                        colIndex2 += colSpan;
                        Object[] children = new Object[cellLength];
                        for (int k = 0; k < cellLength; k++) {
                            byte childType = this.connection.readByte();
                            short childId = this.connection.readShort();
                            Object child = readObject(childType, rowWidth, tableTheme, rowHeight);
                            if (child instanceof Widget) {
                                ((Widget) child).setId(childId);
                            } else if (child instanceof HtmlLayout) {
                                ((HtmlLayout) child).setId(childId);
                            }
                            children[k] = child;
                        }
                        layoutItem.addCell(children, colSpan, align, background);
                    }
                }
                item = layoutItem;
                break;
            // Type 18 is a menu list: size, two colours, an optional background, then fifteen
            // fields per item in fixed order.
            case 18:
                short itemWidth = this.connection.readShort();
                short itemHeight = this.connection.readShort();
                int normalColorRGB = this.connection.readInt();
                int selectedColorRGB = this.connection.readInt();
                String listBackgroundPath = this.connection.readUTF();
                MenuList menuListItem = new MenuList(itemWidth, itemHeight);
                menuListItem.setColors(normalColorRGB, selectedColorRGB);
                // An empty path means no background image.
                menuListItem.setBackgroundImage(listBackgroundPath.length() > 0 ? listBackgroundPath : null);
                byte menuItemCount = this.connection.readByte();
                for (int i5 = 0; i5 < menuItemCount; i5++) {
                    String title = this.connection.readUTF();
                    String action2 = this.connection.readUTF();
                    short normalIcon = this.connection.readShort();
                    short selectedIcon = this.connection.readShort();
                    short disabledIcon = this.connection.readShort();
                    short hoverIcon = this.connection.readShort();
                    short stateParam = this.connection.readShort();
                    short nextMenuIndex = this.connection.readShort();
                    String actionString = this.connection.readUTF();
                    short normalIcon2 = this.connection.readShort();
                    short selectedIcon2 = this.connection.readShort();
                    short disabledIcon2 = this.connection.readShort();
                    short hoverIcon2 = this.connection.readShort();
                    short handlerMode = this.connection.readShort();
                    short handlerParam = this.connection.readShort();
                    menuListItem.addItem(title, action2, normalIcon, selectedIcon, disabledIcon, hoverIcon, stateParam, nextMenuIndex, actionString, normalIcon2, selectedIcon2, disabledIcon2, hoverIcon2, handlerMode, handlerParam);
                }
                item = menuListItem;
                break;
            // Type 20 is a tile layer: size, colours, an optional background, a list of image
            // files, a table of clips (file index, rectangle, flip), then frames of cells. Counts
            // here are read unsigned, from 0 to 255.
            case 20:
                short screenWidth2 = this.connection.readShort();
                short screenHeight2 = this.connection.readShort();
                int tileBgColor = this.connection.readInt();
                int tileBorderColor = this.connection.readInt();
                TileLayer surfaceWrap = new TileLayer(screenWidth2, screenHeight2, tileBgColor, tileBorderColor);
                String tileBackground = this.connection.readUTF();
                if (tileBackground.length() > 0) {
                    surfaceWrap.setImage(tileBackground, this.connection.readShort(), this.connection.readShort(), this.connection.readUnsignedByte() > 0, this.connection.readShort(), this.connection.readShort(), this.connection.readShort(), this.connection.readShort());
                }
                int imageCount2 = this.connection.readUnsignedByte();
                String[] files = new String[imageCount2];
                for (int i6 = 0; i6 < imageCount2; i6++) {
                    files[i6] = this.connection.readUTF();
                }
                int imageCount3 = this.connection.readUnsignedByte();
                int[] sources = new int[imageCount3];
                int[] clipX = new int[imageCount3];
                int[] clipY = new int[imageCount3];
                int[] clipWidth = new int[imageCount3];
                int[] clipHeight = new int[imageCount3];
                boolean[] flips = new boolean[imageCount3];
                for (int i7 = 0; i7 < imageCount3; i7++) {
                    sources[i7] = this.connection.readUnsignedByte();
                    clipX[i7] = this.connection.readShort();
                    clipY[i7] = this.connection.readShort();
                    clipWidth[i7] = this.connection.readShort();
                    clipHeight[i7] = this.connection.readShort();
                    flips[i7] = this.connection.readUnsignedByte() > 0;
                }
                // Frame count and stop frame are shorts here, unlike the byte fields of type 8.
                short tileFrameCount = this.connection.readShort();
                short tileStopFrame = this.connection.readShort();
                surfaceWrap.setImages(tileFrameCount, files, sources, clipX, clipY, clipWidth, clipHeight, flips);
                for (int y2 = 0; y2 < tileFrameCount; y2++) {
                    short frameDuration = this.connection.readShort();
                    short nextFrame = this.connection.readShort();
                    short cellCount = this.connection.readShort();
                    surfaceWrap.initCells(y2, frameDuration, nextFrame, cellCount);
                    for (int x2 = 0; x2 < cellCount; x2++) {
                        int code = this.connection.readUnsignedByte();
                        // Bit 0 of the code selects a packed image cell; the remaining bits are
                        // the clip index.
                        int slotIndex = code & 1;
                        if (slotIndex == 1) {
                            // packed offsets: 11-bit magnitudes with separate sign bits
                            int clipIndex = code >> 1;
                            // Take code 5 (clip 2) followed by bytes 129, 58 and 16. x is 19, from
                            // the first byte's low seven bits shifted by 4 plus the second byte's
                            // high nibble 3, and bit 7 of the first byte negates it to -19. y is
                            // 528, the second byte's low three bits shifted by 8 plus 16, and bit
                            // 3 of that byte negates it to -528. Offsets span -2047 to 2047.
                            int hi = this.connection.readUnsignedByte();
                            int lo = this.connection.readUnsignedByte();
                            int xHigh = (hi & 127) << 4;
                            int xLow = (lo & 240) >> 4;
                            int xSign = 1;
                            if ((hi & 128) != 0) {
                                xSign = -1;
                            }
                            int offsetX = (xHigh | xLow) * xSign;
                            int ySign = 1;
                            if ((lo & 8) != 0) {
                                ySign = -1;
                            }
                            surfaceWrap.setCell(y2, x2, clipIndex, offsetX, ((lo & 7) << 8 | (this.connection.readUnsignedByte() & 255)) * ySign);
                        } else {
                            // A code with bit 0 clear is a text cell in the same layout as the
                            // grid's other cell format.
                            surfaceWrap.setTextCell(y2, x2, this.connection.readUTF(), this.connection.readShort(), this.connection.readShort(), this.connection.readInt(), this.connection.readByte(), this.connection.readByte(), this.connection.readByte(), (byte) 1);
                        }
                    }
                }
                surfaceWrap.setStopFrame(tileStopFrame);
                item = surfaceWrap;
                break;
            // A list box: style, label, visible row count, then up to 255 key and value pairs.
            case 21:
                byte styleId14 = this.connection.readByte();
                String label4 = this.connection.readUTF();
                short visibleCount = this.connection.readShort();
                int count = this.connection.readUnsignedByte();
                String[] keys2 = new String[count];
                String[] values = new String[count];
                for (int i11 = 0; i11 < count; i11++) {
                    keys2[i11] = this.connection.readUTF();
                    values[i11] = this.connection.readUTF();
                }
                item = new ListBox(Theme.lookup(styleId14, theme), label4, visibleCount, keys2, values, rowWidth);
                break;
            // A radio button with a style, a label, its initial state and its int value.
            case 22:
                byte styleId15 = this.connection.readByte();
                String label5 = this.connection.readUTF();
                boolean selected2 = this.connection.readByte() > 0;
                int value4 = this.connection.readInt();
                item = new RadioButton(Theme.lookup(styleId15, theme), label5, selected2, 0, rowWidth, value4);
                break;
            // Type 23 yields a ScriptPage carrying script text, not a Widget.
            case 23:
                ScriptPage overlay = new ScriptPage();
                String script2 = this.connection.readUTF();
                overlay.setScript(script2);
                item = overlay;
                break;
            // Type 24 is an empty scroll panel of the given size.
            case 24:
                short screenWidth3 = this.connection.readShort();
                short screenHeight3 = this.connection.readShort();
                ScrollPanel clip = new ScrollPanel(screenWidth3, screenHeight3);
                item = clip;
                break;
            default:
                break;
        }
        return item;
    }

    /**
     * Reads a soft-key list: a theme, a style byte (1 stays 1, any other value becomes 2), a
     * title, and items each with a type, a title and optional widget ids (null when there are
     * none). The list gets 80 percent of the screen in each direction.
     */
    private ScrollList readDialog(Theme fallbackTheme) throws IOException {
        byte themeId = this.connection.readByte();
        int itemStyle = this.connection.readByte() == 1 ? 1 : 2;
        String title = this.connection.readUTF();
        byte count = this.connection.readByte();
        Theme submitTheme = Theme.lookup(themeId, fallbackTheme);
        ScrollList listCommand2 = new ScrollList(submitTheme, title, count, StatusBar.centerX(this.width), (8 * this.width) / 10, (8 * this.height) / 10, itemStyle);
        if (count > 0) {
            for (int j = 0; j < count; j++) {
                byte itemType = this.connection.readByte();
                String itemTitle = this.connection.readUTF();
                byte keyCount = this.connection.readByte();
                int[] keys = keyCount > 0 ? new int[keyCount] : null;
                for (int i = 0; i < keyCount; i++) {
                    keys[i] = this.connection.readShort();
                }
                listCommand2.addItem(j, itemTitle, itemType, keys);
            }
        }
        return listCommand2;
    }

    /**
     * Reads one screen entry: 9 starts a row, 10 a styled group with nested entries, 11 a soft-key
     * list, and any other byte an object with an id. Objects are added by class: HTML and tables
     * lay themselves out into the screen, and anything else is added as a widget child.
     */
    private void readScreenUpdate(StatusBar view) throws IOException {
        byte objectType = this.connection.readByte();
        switch (objectType) {
            // Alignment values other than 0, 1 and 2 pass through unchanged.
            case 9:
                // the server's alignment codes 1 and 2 are swapped locally
                byte alignType = this.connection.readByte();
                if (alignType == 0) {
                    alignType = 0;
                } else if (alignType == 1) {
                    alignType = 2;
                } else if (alignType == 2) {
                    alignType = 1;
                }
                view.startRow(alignType);
                return;
            case 10:
                short groupId = this.connection.readShort();
                boolean groupEnabled = this.connection.readByte() > 0;
                int bgColor = this.connection.readInt();
                short groupStyle = this.connection.readShort();
                byte fullWidth = this.connection.readByte();
                short childCount = this.connection.readShort();
                view.setRowStyle(groupId, groupEnabled, bgColor, NinePatch.lookup(groupStyle), fullWidth != 0);
                for (int i = 0; i < childCount; i++) {
                    readScreenUpdate(view);
                }
                // The group's style is set before its nested entries are read and cleared after
                // them.
                view.clearRowStyle();
                return;
            case 11:
                ScrollList listCommand = readDialog(view.getTheme());
                view.setSoftKey(listCommand);
                return;
            default:
                short controlId = this.connection.readShort();
                Object item = readObject(objectType, view.getContentWidth(), view.getTheme(), view.getViewHeight());
                if (item instanceof HtmlLayout) {
                    HtmlLayout layoutItem = (HtmlLayout) item;
                    layoutItem.setId(controlId);
                    layoutItem.layout(view);
                    return;
                } else if (item instanceof TableLayout) {
                    TableLayout layoutWidget = (TableLayout) item;
                    layoutWidget.layout(view);
                    return;
                } else {
                    Widget widget = (Widget) item;
                    widget.setId(controlId);
                    view.addChild(widget);
                    return;
                }
        }
    }

    /**
     * Makes one garbage collection attempt when the length exceeds free memory. It then rejects a
     * negative or still too large length with IOException, which ends the session in run; a length
     * of -1 read from the stream fails here.
     */
    private byte[] allocateBuffer(int length) throws IOException {
        Runtime runtime = Runtime.getRuntime();
        if (length > runtime.freeMemory()) {
            System.gc();
        }
        if (length < 0 || length > runtime.freeMemory()) {
            throw new IOException();
        }
        return new byte[length];
    }

    /**
     * Reads persistence and viewport flags, then an int length and the bytes. Storing happens
     * under the shown screen's lock, the one paint takes, and ack 111 is sent only when storing
     * fails.
     */
    private void readStoreBlob(String name) throws IOException {
        boolean persistent = this.connection.readByte() > 0;
        boolean viewport = this.connection.readByte() > 0;
        byte[] databuf = allocateBuffer(this.connection.readInt());
        this.connection.readFully(databuf);
        StatusBar current = this.rootScreen;
        boolean stored;
        if (current != null) {
            synchronized (current) {
                stored = this.store.cacheImage(name, databuf, persistent, viewport);
            }
        } else {
            stored = this.store.cacheImage(name, databuf, persistent, viewport);
        }
        if (!stored) {
            sendAck();
        }
    }

    /**
     * Like readStoreBlob, but with a MIME type first, stored as media and without the screen lock.
     */
    private void readStoreEntry(String name) throws IOException {
        String mimeType = this.connection.readUTF();
        boolean persistent = this.connection.readByte() > 0;
        boolean viewport = this.connection.readByte() > 0;
        byte[] databuf = allocateBuffer(this.connection.readInt());
        this.connection.readFully(databuf);
        boolean stored = this.store.cacheMedia(name, databuf, mimeType, persistent, viewport);
        if (!stored) {
            sendAck();
        }
    }

    /**
     * Refills one group of a screen. The group's current items are taken out, new entries are
     * parsed into the screen, and the extracted items are then given back with addItems, all under
     * the screen's lock. For an unknown screen the method returns after the three shorts.
     */
    private void readCollection() throws IOException {
        short screenId = this.connection.readShort();
        short orphan = this.connection.readShort();
        short count = this.connection.readShort();
        StatusBar view = getScreenById(screenId);
        if (view == null) {
            return;
        }
        this.store.setAccessFloor(System.currentTimeMillis());
        synchronized (view) {
            Vector orphans = view.extractGroup(orphan);
            for (int i = 0; i < count; i++) {
                readScreenUpdate(view);
            }
            view.addItems(orphans);
        }
        setScreen(this.rootScreen, false);
        requestRepaint();
    }

    /**
     * Reads pairs of a key byte and an action short, binding them only after all have been read.
     * Bindings for an unknown screen are still read, and a count of 0 or less reads nothing.
     */
    private void readKeyBindings() throws IOException {
        StatusBar screen = getScreenById(this.connection.readShort());
        byte count = this.connection.readByte();
        if (screen != null && count > 0) {
            int[] keyCodes = new int[count * 2];
            for (int i = 0; i < count; i++) {
                keyCodes[i * 2] = this.connection.readByte();
                keyCodes[(i * 2) + 1] = this.connection.readShort();
            }
            for (int i = 0; i < count; i++) {
                screen.bindKey(keyCodes[i * 2], keyCodes[(i * 2) + 1]);
            }
            return;
        }
        // skip the bindings of an unknown screen
        for (int i = 0; i < count; i++) {
            this.connection.readByte();
            this.connection.readShort();
        }
    }

    /**
     * Each setting is a type byte and text. Type 1 sets the cache entry limit from a decimal
     * number, types 2 and 3 switch slides and image-size loading on when the text is "1", and
     * other types are read and ignored. A non-numeric limit throws NumberFormatException, which
     * the read loop catches.
     */
    private void readSettings() {
        byte count = this.connection.readByte();
        for (int i = 0; i < count; i++) {
            byte settingType = this.connection.readByte();
            String settingValue = this.connection.readUTF();
            if (settingType == 1) {
                int limit = Integer.parseInt(settingValue);
                this.store.setMaxEntries(limit);
            } else if (settingType == 2) {
                this.slideTransitions = settingValue.equals("1");
            } else if (settingType == 3) {
                this.alwaysLoadImageSize = settingValue.equals("1");
            }
        }
    }

    /**
     * Command 14 shows a menu: text plus button ids and labels, sized as in showAlert. With no
     * buttons it becomes a plain alert with Ok, and the event id is still kept in confirmId.
     */
    private void readMenu() throws IOException {
        short eventId = this.connection.readShort();
        byte styleId = this.connection.readByte();
        String text = this.connection.readUTF();
        byte buttonCount = this.connection.readByte();
        StatusBar current = this.rootScreen;
        Theme menuTheme = Theme.lookup(styleId, current != null ? current.getTheme() : Theme.defaultTheme);
        Vector items = null;
        if (buttonCount > 0) {
            items = new Vector(buttonCount);
            for (int i = 0; i < buttonCount; i++) {
                byte itemId = this.connection.readByte();
                String itemLabel = this.connection.readUTF();
                int w = (menuTheme.fontStyle * (this.menuWidth - 6)) / 100;
                int h = (menuTheme.opacity * (this.menuWidth - 6)) / 100;
                Button btn = new Button(menuTheme, itemLabel, w, h);
                btn.setId(itemId);
                items.addElement(btn);
            }
        }
        showAlert(text, eventId, items, menuTheme);
    }

    /**
     * Command 21 defines a nine-patch from an id and an image name, then nine slices of four
     * shorts each.
     */
    private void readNinePatch() throws IOException {
        NinePatch nine = NinePatch.create(this.connection.readShort(), this.connection.readUTF());
        for (int i = 0; i < 9; i++) {
            nine.setSlice(i, this.connection.readShort(), this.connection.readShort(), this.connection.readShort(), this.connection.readShort());
        }
    }

    /**
     * Key slot access goes through the static keyLock, shared with keyPressed and keyReleased,
     * which run on the platform's event thread.
     */
    private int getKey() {
        int tmp;
        synchronized (keyLock) {
            tmp = this.pendingKey;
        }
        return tmp;
    }

    public final void setKey(int kc) {
        synchronized (keyLock) {
            this.pendingKey = kc;
        }
    }

    private void clearKey() {
        synchronized (keyLock) {
            this.pendingKey = 0;
        }
    }

    /**
     * Turns a platform key code into the action codes used by handleKey and the screens. Codes -6
     * and -7 become 1 and 2 without a game-action lookup. Digits 0 to 9 become 8 to 17, star
     * becomes 19 and pound 18. Other keys go through getGameAction: UP becomes 5, LEFT 3, RIGHT 4,
     * DOWN 6 and FIRE 7, and anything unmapped becomes 20.
     */
    private int mapKeyCode(int keyCode) {
        int semanticAction;
        boolean metaKey = false;
        int semanticAction2 = 0;
        if (keyCode == -6 || keyCode == -7) {
            semanticAction2 = keyCode;
            metaKey = true;
        }
        if (!metaKey) {
            if ((keyCode >= 48 && keyCode <= 57) || keyCode == 42 || keyCode == 35) {
                semanticAction2 = keyCode;
            } else {
                semanticAction2 = getGameAction(keyCode);
            }
        }
        switch (semanticAction2) {
            case -7:
                semanticAction = 2;
                break;
            case -6:
                semanticAction = 1;
                break;
            case 1:
                semanticAction = 5;
                break;
            case 2:
                semanticAction = 3;
                break;
            case 5:
                semanticAction = 4;
                break;
            case 6:
                semanticAction = 6;
                break;
            case 8:
                semanticAction = 7;
                break;
            case 42:
                semanticAction = 19;
                break;
            case 48:
                semanticAction = 8;
                break;
            case 49:
                semanticAction = 9;
                break;
            case 50:
                semanticAction = 10;
                break;
            case 51:
                semanticAction = 11;
                break;
            case 52:
                semanticAction = 12;
                break;
            case 53:
                semanticAction = 13;
                break;
            case 54:
                semanticAction = 14;
                break;
            case 55:
                semanticAction = 15;
                break;
            case 56:
                semanticAction = 16;
                break;
            case 57:
                semanticAction = 17;
                break;
            case 35:
                semanticAction = 18;
                break;
            default:
                return 20;
        }
        return semanticAction;
    }

    /**
     * Stores the mapped press, replacing any key not yet handled.
     */
    public final void keyPressed(int keyCode) {
        int mapped = mapKeyCode(keyCode);
        synchronized (keyLock) {
            this.pendingKey = mapped;
        }
    }

    /**
     * Release codes are the mapped action plus 65535, which handleKey tells apart from presses.
     * keyUpPending makes handleKey clear the slot after one pass.
     */
    public final void keyReleased(int keyCode) {
        int mapped = mapKeyCode(keyCode) + 65535;
        this.keyUpPending = true;
        synchronized (keyLock) {
            this.pendingKey = mapped;
        }
    }

    /**
     * Routes a pointer event (1 press, 2 drag, 3 release) to the popup in its own coordinates, or
     * else to the shown screen, passing whether input is disabled, and then requests a repaint.
     */
    private void dispatchPointer(int eventType, int x, int y) {
        this.pointerX = x;
        this.pointerY = y;
        StatusBar current = this.rootScreen;
        StatusBar currentPopup = this.popup;
        if (currentPopup == null && current == null) {
            return;
        }
        // The popup offsets match paint: centred, and shifted 2 more pixels when the theme has no
        // pressed nine-patch.
        if (currentPopup != null) {
            int w = currentPopup.getWidth();
            int h = currentPopup.getHeight();
            int offsetX = (this.width - w) / 2 - 1;
            int offsetY = (this.height - h) / 2;
            if (currentPopup.getTheme().pressedItemStyle == null) {
                offsetX += 2;
                offsetY += 2;
            }
            currentPopup.onPointer(eventType, x - offsetX, y - offsetY, !isInputEnabled());
        } else {
            synchronized (current) {
                current.onPointer(eventType, x, y, !isInputEnabled());
            }
        }
        requestRepaint();
    }

    protected final void pointerReleased(int x, int y) {
        dispatchPointer(3, x, y);
    }

    protected final void pointerDragged(int x, int y) {
        dispatchPointer(2, x, y);
    }

    protected final void pointerPressed(int x, int y) {
        dispatchPointer(1, x, y);
    }

    /**
     * Stores the new size and refits each registered screen: bordered to the height minus one list
     * line, sized to the width minus 6, and scrolled back to the top. menuWidth and menuHeight
     * keep the values set in start.
     */
    protected final void sizeChanged(int w, int h) {
        this.width = w;
        this.height = h;
        Enumeration enumeration = this.screensById.keys();
        while (enumeration.hasMoreElements()) {
            Object key = enumeration.nextElement();
            StatusBar painter = (StatusBar) this.screensById.get(key);
            if (painter != null) {
                synchronized (painter) {
                    painter.setBorder(true, this.height - ScrollList.lineHeight());
                    painter.setSize(this.width - 6);
                    painter.setScrollOffset(0);
                }
            }
        }
        requestRepaint();
        super.sizeChanged(w, h);
    }

    /**
     * Setting 3 from the server, true until it is changed.
     */
    public final boolean isAlwaysLoadImageSize() {
        return this.alwaysLoadImageSize;
    }
}

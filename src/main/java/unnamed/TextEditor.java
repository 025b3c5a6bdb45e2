/*
 * A single-line text field shown inside the layout. Activating it opens a full-screen TextBox for
 * editing. On return, OK copies the edited string back and Cancel keeps the old one, and either
 * choice goes back to the screen that was showing before. The display, the previous screen and
 * both commands are static and shared, so only one editor can be open at a time. Inside the field,
 * the text is starred for password flags and shortened with an ellipsis to textWidth, which is
 * kept in step with the width.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import uclient.Main.UMidlet;

public class TextEditor extends Widget implements CommandListener {
    /**
     * Longest text allowed. Longer strings are cut to this length before they are stored or given
     * to the TextBox.
     */
    private int maxLength;
    /**
     * TextField constraint flags, passed to the TextBox and checked for PASSWORD.
     */
    private int flags;
    private String text;
    private String displayText;
    private Font font;
    /**
     * Width in pixels available to the shown text: the widget width minus the frame overhead.
     */
    private int textWidth;
    protected TextBox textBox;
    private static Display display;
    private static Displayable previousDisplayable;
    protected static Command okCommand;
    private static Command cancelCommand;

    public TextEditor(Theme theme, String text, int maxLength, int flags, int width) {
        this.font = Widget.defaultFont;
        this.textBox = null;
        // Cut before the TextBox is built, because a TextBox rejects initial text longer than its
        // maximum size.
        if (text.length() > maxLength) {
            text = text.substring(0, maxLength);
        }
        this.width = width;
        this.height = this.font.getHeight() + 2;
        int w2 = 0;
        int h = 0;
        // With both nine-patch styles present, the wider of their insets is reserved. Example:
        // width 100 and insets 8 wide give textWidth 100-8-2-4 = 86. Without them, the drawn frame
        // takes 6, giving 90.
        if (theme.selectedItemStyle != null && theme.hoverItemStyle != null) {
            w2 = Math.max(theme.selectedItemStyle.getLeftWidth() + theme.selectedItemStyle.getRightWidth(), theme.hoverItemStyle.getLeftWidth() + theme.hoverItemStyle.getRightWidth());
            h = Math.max(theme.selectedItemStyle.getTopHeight() + theme.selectedItemStyle.getBottomHeight(), theme.hoverItemStyle.getTopHeight() + theme.hoverItemStyle.getBottomHeight());
            this.height+= h;
            this.textWidth = width - w2 - 2;
        }
        else {
            this.textWidth = width - 2 - 4;
            this.height+= 4;
        }
        this.textWidth-= 4;
        this.text = text;
        this.maxLength = maxLength;
        this.flags = flags;
        this.theme = theme;
        // Must run after text, flags and textWidth are set, since all three feed the shortened
        // display text.
        this.updateDisplayText();
        // Title and commands are shared strings. The widget itself listens so commandAction can
        // copy the result back.
        this.textBox = new TextBox(UMidlet.langStrings[5], text, maxLength, flags);
        this.textBox.addCommand(TextEditor.okCommand);
        this.textBox.addCommand(TextEditor.cancelCommand);
        this.textBox.setCommandListener(this);
    }

    private void updateDisplayText() {
        // password fields show one '*' per character
        if ((this.flags & TextField.PASSWORD) != 0x0) {
            final StringBuffer displayBuf = new StringBuffer();
            for (int i = this.text.length(); i > 0; --i) {
                displayBuf.append('*');
            }
            this.displayText = displayBuf.toString();
        }
        else {
            this.displayText = this.text;
        }
        // Shortening uses textWidth, so any change to textWidth must be followed by this method.
        this.displayText = Widget.shortenText(this.displayText, this.font, this.textWidth, false);
    }

    public void commandAction(final Command c, final Displayable d) {
        // Only this editor's own TextBox is handled. Either command returns to the saved screen
        // and turns full-screen mode back on.
        if (d == this.textBox) {
            if (c == TextEditor.okCommand) {
                this.text = this.textBox.getString();
                this.updateDisplayText();
                TextEditor.display.setCurrent(TextEditor.previousDisplayable);
            }
            else if (c == TextEditor.cancelCommand) {
                TextEditor.display.setCurrent(TextEditor.previousDisplayable);
            }
            TextEditor.screen.setFullScreenMode(true);
        }
    }

    public final String getText() {
        return this.text;
    }

    public final void setText(String text) {
        // Same length cut as in the constructor, then the shown text is rebuilt.
        if (text.length() > this.maxLength) {
            text = text.substring(0, this.maxLength);
        }
        this.text = text;
        this.updateDisplayText();
    }

    public final void paint(final Graphics g, final int x, final int y, final byte n) {
        final int x2 = x + 1;
        final int y2 = y + 1;
        final int n2 = this.width - 2 - 1;
        final int n3 = this.height - 2;
        // State 0 picks the selected nine-patch and the first set of theme colors; any other state
        // picks the hover set.
        final boolean b = n == 0;
        final int n4 = b ? this.theme.shadowColor : this.theme.frameColor;
        final int n5 = b ? this.theme.lightTextColor : this.theme.faceColor;
        final int n6 = b ? this.theme.accentColor : this.theme.errorColor;
        final int n7 = b ? this.theme.highlightColor : this.theme.panelColor;
        int n11 = x2;
        int n12 = y2;
        if (this.theme.selectedItemStyle != null && this.theme.hoverItemStyle != null) {
            final NinePatch ninePatch = b ? this.theme.selectedItemStyle : this.theme.hoverItemStyle;
            ninePatch.draw(g, x2, y2, n2, n3);
            final int max = Math.max(this.theme.selectedItemStyle.getLeftWidth(), this.theme.hoverItemStyle.getLeftWidth());
            n11+= max;
            final int height = this.font.getHeight();
            // Text starts past the wider left inset and is centered vertically in the frame.
            n12+= (n3 - height) / 2;
        }
        else {
            // Fallback frame: a fill and three nested rectangles, with the text moved 2 pixels in.
            g.setColor(n7);
            g.fillRect(n11, n12, n2, n3);
            g.setColor(n4);
            g.drawRect(n11, n12, n2, n3);
            g.setColor(n5);
            g.drawRect(n11 + 1, n12 + 1, n2 - 2, n3 - 2);
            g.setColor(n6);
            g.drawRect(n11 + 2, n12 + 2, n2 - 4, n3 - 4);
            n11+= 2;
            n12+= 2;
        }
        g.setFont(this.font);
        g.setColor(this.theme.textColor);
        g.drawString(this.displayText, n11 + 2, n12 + 1, Graphics.TOP | Graphics.LEFT);
    }

    public final boolean isSelectable() {
        return true;
    }

    public final int handleKey(final int n) {
        return n;
    }

    public final int getType() {
        return 8;
    }

    public final void activate() {
        // Reloading the stored text means edits that were cancelled earlier do not carry over.
        this.textBox.setString(this.text);
        TextEditor.display = UMidlet.display;
        // The screen showing now is saved in the shared fields so commandAction can return to it.
        TextEditor.previousDisplayable = TextEditor.display.getCurrent();
        TextEditor.display.setCurrent(this.textBox);
        this.parent.releaseActive();
    }

    public final int getFocusBottom() {
        return 0;
    }

    public final int getFocusTop() {
        return this.height;
    }

    /**
     * Only shrinks. The frame overhead (width minus textWidth) is kept. Example: width 100 and
     * textWidth 86 leave overhead 14, so setSize(60) gives textWidth 46. A size that would leave
     * no text room is ignored.
     */
    public final void setSize(final int width) {
        if (this.width <= width) {
            return;
        }
        final int n = this.width - this.textWidth;
        if (width - n <= 0) {
            return;
        }
        this.textWidth = width - n;
        this.width = width;
        this.updateDisplayText();
    }

    public final int getMinSize() {
        // Room for an ellipsis plus the frame overhead.
        return this.font.stringWidth("...") + this.width - this.textWidth;
    }

    protected final boolean containsPoint(final int n, final int n2) {
        // Shifted by the one-pixel offset paint uses for the frame, so it matches the drawn box.
        final int n3 = n - 1;
        final int n4 = n2 - 1;
        return n3 >= 0 && n3 <= this.width - 2 - 1 && n4 >= 0 && n4 <= this.height - 2;
    }

    static {
        TextEditor.display = null;
        TextEditor.previousDisplayable = null;
        // Command labels come from the shared language strings when the class is loaded, so those
        // strings must be ready by then.
        TextEditor.okCommand = new Command(UMidlet.langStrings[3], Command.OK, 1);
        TextEditor.cancelCommand = new Command(UMidlet.langStrings[4], Command.CANCEL, 1);
    }
}

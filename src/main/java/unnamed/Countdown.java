/*
 * Shows the remaining time as minutes-and-seconds text and counts it down against the system
 * clock. The constructor clamps negative seconds to zero, formats the first text and sizes the
 * widget once from the font plus the theme frame's borders. The clock moves only inside getDelay:
 * each call compares the time with lastTick, takes off whole elapsed seconds and reformats the
 * text. It returns 1 when the text changed, 0 when under a second has passed and 2 at zero. paint
 * only draws the cached text, and advance does nothing.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A countdown display. Ticks down in real time and signals
 * {@link #getDelay()} = 2 when expired.
 *
 * <p>
 * Rendering shows "MM:SS" text with an optional frame from the theme.
 *
 * @see Animator
 */
public final class Countdown extends Widget implements Animator {
	private Font font = defaultFont;
	private int remainingSeconds;
	/**
	 * Time in milliseconds up to which elapsed seconds have already been subtracted.
	 */
	private long lastTick;
	private String text;

	public Countdown(final Theme style, int seconds) {
		if (seconds < 0) {
			seconds = 0;
		}

		theme = style;
		remainingSeconds = seconds;
		text = formatTime(remainingSeconds);
		lastTick = System.currentTimeMillis();
		height = font.getHeight();
		// The width is set only here and never recomputed, so later text is centered by paint
		// within this fixed width.
		width = font.stringWidth(text) + font.stringWidth("0") + 2;
		if (style.disabledItemStyle != null) {
			width += style.disabledItemStyle.getLeftWidth() + style.disabledItemStyle.getRightWidth();
			height += style.disabledItemStyle.getBottomHeight() + style.disabledItemStyle.getTopHeight() + 2;
		}
	}

	/**
	 * Both parts are padded to two digits, but minutes are not capped. For example, 3725 seconds
	 * gives "62:05" and 6000 gives "100:00".
	 */
	private static String formatTime(final int seconds) {
		final int remainingSeconds = seconds % 60;
		final int minutes = seconds / 60;
		final String secondsString = String.valueOf(remainingSeconds);
		String minutesString;
		if ((minutesString = String.valueOf(minutes)).length() == 1) {
			minutesString = "0" + minutesString;
		}

		if (secondsString.length() == 1) {
			minutesString = minutesString + ":0" + secondsString;
		} else {
			minutesString = minutesString + ":" + secondsString;
		}

		return minutesString;
	}

	public final void paint(final Graphics graphics, final int x, int y, final byte flags) {
		// The text is centered in width minus 3 pixels, starting one pixel in. For example, width
		// 40 with 30-pixel text gives a padding of (37 - 30) / 2 = 3.
		final int offset = width - 2;
		final int maxWidth = offset - 1;
		final int pos = x + 1;
		graphics.setFont(font);
		graphics.setColor(theme.alertColor);
		if (theme.disabledItemStyle != null) {
			// In the framed case the frame is drawn one pixel lower and 2 pixels shorter, and the
			// text baseline then moves below the frame's top border.
			y++;
			theme.disabledItemStyle.draw(graphics, pos, y, maxWidth, height - 2);
			y += theme.disabledItemStyle.getTopHeight();
			final int padding = (maxWidth - font.stringWidth(text)) / 2;
			graphics.drawString(text, pos + 1 + padding, y + font.getHeight(), Graphics.BOTTOM | Graphics.LEFT);
		} else {
			final int stringX = pos + (maxWidth - font.stringWidth(text)) / 2;
			final int stringY = y + font.getHeight();
			graphics.drawString(text, stringX, stringY, Graphics.BOTTOM | Graphics.LEFT);
		}
	}

	public final void advance() {
	}

	public final int getDelay() {
		if (remainingSeconds == 0) {
			return 2;
		} else {
			final long currentTime;
			if ((currentTime = System.currentTimeMillis()) - lastTick >= 1000L) {
				// For example, 2500 ms since lastTick takes off 2 seconds, and lastTick then moves
				// forward by 2000 ms.
				remainingSeconds = (int) (remainingSeconds - (currentTime - lastTick) / 1000L);
				if (remainingSeconds < 0) {
					remainingSeconds = 0;
				}

				text = formatTime(remainingSeconds);
				// Only whole seconds are taken, so the rest counts toward the next tick.
				lastTick += (currentTime - lastTick) / 1000L * 1000L;
				// Returning 1 is safe because at least one second was subtracted from a positive
				// count, so the text has changed.
				return 1;
			} else {
				return 0;
			}
		}
	}

	public final boolean isSelectable() {
		return false;
	}

	public final int handleKey(final int direction) {
		return direction;
	}

	public final int getType() {
		return 12;
	}

	public final int getMinSize() {
		return width;
	}
}

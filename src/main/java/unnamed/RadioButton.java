/*
 * A CheckBox drawn as concentric circles, with one choice held per group. The group is the
 * outermost ScrollPane in an unbroken chain of ScrollPane ancestors, and its members are the
 * buttons there with the same getId. activate unchecks those members, checks this button and
 * releases the parent's active state. getSelectedValue returns the boxed value of the checked
 * member.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import uclient.Main.UMidlet;

public final class RadioButton extends CheckBox {
	private int value;

	public RadioButton(final Theme style, final String text, final boolean selected, final int minWidth,
			final int maxWidth, final int value) {
		super(style, text, selected, false, 0, maxWidth);
		this.value = value;
	}

	public final int getType() {
		return 16;
	}

	protected final void drawBox(final Graphics graphics, final int x, final int y, final byte active) {
		// Active rings use accent, light text and accent, and inactive rings use frame, face and
		// error, drawn from the outer ring inward.
		final int isActive;
		if (active != 0) {
			isActive = 1;
		} else {
			isActive = 0;
		}
		final int colorA;
		if (isActive != 0) {
			colorA = theme.accentColor;
		} else {
			colorA = theme.frameColor;
		}
		final int colorB;
		if (isActive != 0) {
			colorB = theme.lightTextColor;
		} else {
			colorB = theme.faceColor;
		}
		final int colorC;
		if (isActive != 0) {
			colorC = theme.accentColor;
		} else {
			colorC = theme.errorColor;
		}
		graphics.setColor(theme.panelColor);
		graphics.fillArc(x + 1, y + 1, boxSize - 2, boxSize - 2, 0, 360);
		graphics.setColor(colorA);
		graphics.drawArc(x, y, boxSize - 1, boxSize - 1, 0, 360);
		graphics.setColor(colorB);
		graphics.drawArc(x + 1, y + 1, boxSize - 2 - 1, boxSize - 2 - 1, 0, 360);
		graphics.setColor(colorC);
		graphics.drawArc(x + 2, y + 2, boxSize - 4 - 1, boxSize - 4 - 1, 0, 360);
		if (checked) {
			// For example, a boxSize of 15 gives a dot of 6 offset by (15 - 6) / 2 = 4.
			final int fillSize = boxSize - 4 - 5;
			graphics.setColor(colorA);
			graphics.fillArc(x + (boxSize - fillSize) / 2, y + (boxSize - fillSize) / 2, fillSize, fillSize, 0, 360);
		}
	}

	private ScrollPane findGroup() {
		ScrollPane group = null;
		// Keeps climbing while the parent is a ScrollPane, so nested panes resolve to the
		// outermost one. The result is null if the direct parent is not a ScrollPane.
		for (Widget grandparent = parent; grandparent instanceof ScrollPane; grandparent = grandparent.parent) {
			group = (ScrollPane) grandparent;
		}
		return group;
	}

	public final void activate() {
		if (parent != null) {
			if (!checked) {
				final ScrollPane g;
				if ((g = findGroup()) != null) {
					final Vector siblings = new Vector();
					// Passes the same 16 that getType returns, and the cast below needs every
					// collected element to be a RadioButton.
					g.collectChildren(siblings, 16);
					final int siblingCount = siblings.size();

					for (int i = 0; i < siblingCount; i++) {
						final RadioButton sibling = (RadioButton) siblings.elementAt(i);
						// This button matches itself too, so it is unchecked here and checked
						// again after the loop.
						if (sibling.getId() == getId()) {
							sibling.checked = false;
						}
					}
				}
				checked = true;
			}

			// Runs whether or not the button was already checked.
			parent.releaseActive();
		}
	}

	public final Integer getSelectedValue() {
		final ScrollPane group;
		if ((group = findGroup()) == null) {
			return null;
		} else {
			final Vector children = new Vector();
			group.collectChildren(children, 16);
			final int childCount = children.size();
			for (int i = 0; i < childCount; i++) {
				final RadioButton sibling = (RadioButton) children.elementAt(i);
				if (sibling.getId() == getId() && sibling.checked) {
					// The first checked member found wins.
					return UMidlet.boxInt(sibling.value);
				}
			}
			return null;
		}
	}
}

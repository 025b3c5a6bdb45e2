package unnamed;

/**
 * A table cell: its items, span, alignment flags, background colour and laid-out height.
 */
final class ItemMetrics {
	
	Object[] items;
	final byte span;
	final byte flags;
	int height;
	int backgroundColor;
	Frame parentLayout;
	
	ItemMetrics (Object[] items, int span, int flags, int backgroundColor) {
		this.items = items;
		this.span = (byte) span;
		this.flags = (byte) flags;
		this.backgroundColor = backgroundColor;
	}
	
	/**
	 * Only Widget and HtmlLayout items count; any other item adds 0, so an empty row gives 0.
	 */
	final int maxWidth() {
		int max = 0;
		for (int i = 0; i < items.length; ++i) {
			Object item = items [i];
			int w = 0;
			if (item instanceof Widget) {
				w = ((Widget) item).getWidth();
			} else if (item instanceof HtmlLayout) {
				w = ((HtmlLayout) item).getMaxLineWidth();
			}
			if (w > max) {
				max = w;
			}
		}
		return max;
	}

	final int minWidth() {
		int max = 0;
		for (int i = 0; i < items.length; ++i) {
			Object item = items [i];
			int h = 0;
			
			if (item instanceof Widget) {
				h = ((Widget) item).getMinSize();
			} else if (item instanceof HtmlLayout) {
				// Like getMinSize, getMaxItemWidth (the widest word) is the least width the item
				// takes.
				h = ((HtmlLayout) item).getMaxItemWidth();
			}
			if (h > max) {
				max = h;
			}
		}
		return max;
	}

	// 2 when flag 4 is set in flags, 3 when flag 8 is set, otherwise 1
    public final int getAnchor() {
    	if ((flags & 4) > 0) {
    		return 2;
    	}
    	if ((flags & 8) > 0) {
    		return 3;
    	}
    	return 1;
    }
}

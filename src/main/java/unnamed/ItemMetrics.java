package unnamed;

/**
 * Holds a row of layout items together with the origin flags and the size measured for them.
 */
final class ItemMetrics {
	
	Object[] items;
	final byte span;
	final byte originY;
	int width;
	int height;
	Frame parentLayout;
	
	ItemMetrics (Object[] itms, int orgX, int orgY, int height) {
		items = itms;
		span = (byte) orgX;
		originY = (byte) orgY;
		this.height = height;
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

	final int maxHeight() {
		int max = 0;
		for (int i = 0; i < items.length; ++i) {
			Object item = items [i];
			int h = 0;
			
			if (item instanceof Widget) {
				h = ((Widget) item).getMinSize();
			} else if (item instanceof HtmlLayout) {
				// Like getMinSize, getMaxItemWidth (the widest word) is the least width the item
				// takes; TableLayout reads maxHeight as a column's minimum width.
				h = ((HtmlLayout) item).getMaxItemWidth();
			}
			if (h > max) {
				max = h;
			}
		}
		return max;
	}

	// 2 when flag 4 is set in originY, 3 when flag 8 is set, otherwise 1
    public final int getAnchor() {
    	if ((originY & 4) > 0) {
    		return 2;
    	}
    	if ((originY & 8) > 0) {
    		return 3;
    	}
    	return 1;
    }
}

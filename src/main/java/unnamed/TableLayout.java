/*
 * Builds a table of cells inside a ScrollPane: callers add rows with addRow and cells with
 * addCell, then call layout. Layout derives minimum and maximum widths per column from the cells
 * and splits the available width by percentage weights and minimum widths. It then wraps each cell
 * in a bordered Frame, measures the column heights, and shifts width from the shortest column to
 * the tallest until they differ by at most one font line. Each row's cells are padded with spacers
 * to the row's tallest cell according to the cell's anchor, and relayoutRow repeats that padding
 * when a cell's frame changes.
 */
package unnamed;

import java.util.Vector;

public final class TableLayout {
	private final int columnCount;
	/**
	 * One Vector per table row, each holding that row's ItemMetrics in column order.
	 */
	private final Vector rows;
	/**
	 * Per-column percentage of the available width; 0 or less means the column is sized from its
	 * content. It is indexed up to columnCount, so it needs that many entries.
	 */
	private final int[] weights;
	
	private final int border;
	private final Theme style;
	private final int width;
	
	public TableLayout(Theme theme, int width, int columns, int rows, int[] weights, int border) {
		this.width = width;
		this.style = theme;
		this.border = border;
		this.columnCount = columns;
		this.rows = new Vector(rows);
		this.weights = weights;
	}
	
	public final void addRow() {
		rows.addElement(new Vector());
	}
	
	/**
	 * Cells go into the last row added, so addRow must come first; a call with no rows or with
	 * null items is dropped.
	 */
	public final void addCell(Object[] items, int span, int flags, int bgColor) {
		if (items == null) return;
		if (rows.isEmpty()) return;
		
		Vector row = (Vector)rows.elementAt(rows.size() - 1);
		row.addElement(new ItemMetrics(items, span, flags, bgColor));
	}
	
	public final void layout(ScrollPane sp) {
		int rowCount = rows.size();
		Vector row;
		
		int[] minWidths = new int[columnCount];
		int[] maxWidths = new int[columnCount];
		
		// Width left for columns after taking 4 pixels per column, the 2-pixel margin on each side
		// of a cell Frame; e.g. width 240 with 3 columns leaves 228.
		int cellSpacing = width - ((columnCount << 1) << 1);

		for (int i = 0; i < columnCount; i++) {
			// -1 marks a column that no single-span cell has sized yet.
			minWidths[i] = -1;
			maxWidths[i] = -1;
		}
		
		int spanIdx;
		
		// skeleton: cells with span = 1
		for (int j = 0; j < rowCount; j++) {
			row = (Vector)rows.elementAt(j);
			int cellCount = row.size();
			spanIdx = 0;
			
			for (int i = 0; i < cellCount; i++) {
				ItemMetrics item = (ItemMetrics)row.elementAt(i);
				
				// spanIdx is the first column this cell covers; it advances by span so later cells
				// land on the right columns.
				if (item.span == 1) {
					final int itemMinWidth = item.minWidth();
					final int itemMaxWidth = item.maxWidth();
					
					if (minWidths[spanIdx] < itemMinWidth)
						minWidths[spanIdx] = itemMinWidth;
					
					if (maxWidths[spanIdx] < itemMaxWidth)
						maxWidths[spanIdx] = itemMaxWidth;
				}
				
				spanIdx += item.span;
			}
		}
		
		// skeleton: cells with span > 1
		for (int j = 0; j < rowCount; j++) {
			row = (Vector)rows.elementAt(j);
			int cellCount = row.size();
			spanIdx = 0;
			
			for (int i = 0; i < cellCount; i++) {
				ItemMetrics item = (ItemMetrics)row.elementAt(i);
				
				if (item.span <= 1) {
					spanIdx += item.span;
					continue;
				}
				
				int emptyMinWidth = item.minWidth();
				// The spanning cell's width; known column sizes are subtracted from it below.
				int emptyMaxWidth = item.maxWidth();
				
				int emptyColumnCount = 0;
				
				// Columns already sized take their share of the spanning cell's widths; the rest
				// are counted as empty. E.g. a 2-column cell with minimum 100, over one column of
				// minimum 60 and one empty column, leaves 40 for the empty one.
				for (int k = spanIdx; k < spanIdx + item.span; k++) {
					if (minWidths[k] > 0) {
						emptyMinWidth -= minWidths[k];
						emptyMaxWidth -= maxWidths[k];
						
						continue;
					}
					
					emptyColumnCount++;
				}
				
				if (emptyMinWidth > 0) {
					if (emptyMaxWidth < 0) emptyMaxWidth = 0;
					
					if (emptyColumnCount > 0) {
						int k;
						
						emptyMinWidth /= emptyColumnCount;
						emptyMaxWidth /= emptyColumnCount;
						
						for (k = spanIdx; k < spanIdx + item.span; k++) {
							if (minWidths[k] < 0) {
								minWidths[k] = emptyMinWidth;
								maxWidths[k] = emptyMaxWidth;
							}
						}
					}
					else {
						// Every spanned column was already sized, so the leftover goes to the last
						// of them.
						minWidths[spanIdx + item.span - 1] += emptyMinWidth;
						maxWidths[spanIdx + item.span - 1] += emptyMaxWidth;
					}
				}
				
				spanIdx += item.span;
			}
		}
		
		for (int i = 0; i < columnCount; i++) {
			// Columns that no cell sized get 1 pixel.
			if (minWidths[i] < 0) {
				minWidths[i] = 1;
				maxWidths[i] = 1;
			}
		}
		
		int[] tmp = new int[columnCount];
		int sum = 0;
		int unfixedSum = 0;
		
		for (int k = 0; k < columnCount; k++) {
			// Weighted columns take their percentage of the column width; the others start at
			// their minimum width, which is summed in unfixedSum.
			if (weights[k] > 0) {
				tmp[k] = cellSpacing * weights[k] / 100;
			}
			else {
				tmp[k] = minWidths[k];
				unfixedSum += tmp[k];
			}
			
			sum += tmp[k];
		}
		
		int i = -1;
		
		if (cellSpacing != sum) {
			// The width not taken by weighted columns is shared among unweighted ones in
			// proportion to their minimums, capped at their maximums; remain and unfixedSum shrink
			// after each column, so the last share takes up rounding. E.g. 200 over minimums 30
			// and 10: 200*30/40 = 150, then 50*10/10 = 50.
			int remain = cellSpacing - (sum - unfixedSum);
			sum = 0;
			
			for (int k = 0; k < columnCount; k++) {
				if (weights[k] <= 0) {
					i = k;
					
					int x = remain * tmp[k] / unfixedSum;
					
					if (x > maxWidths[k]) x = maxWidths[k];
					
					remain -= x;
					unfixedSum -= tmp[k];
					
					tmp[k] = x;
				}
				
				sum += tmp[k];
			}
			
			// Whatever difference is left goes to the last unweighted column, or to the last
			// column when all are weighted, so the columns sum to the full width.
			if (i < 0) i = columnCount-1;
			tmp[i] += cellSpacing - sum;
		}
		
		boolean done = false;
		
		boolean[] skip = new boolean[columnCount];
		int[] vert = new int[columnCount];
		
		// From here cellSpacing is the largest step moved between two columns in one balancing
		// round, a tenth of the column width.
		cellSpacing = cellSpacing / 10;
		
		int r1 = -1;
		int r0 = -1;
		
		while (!done) {
			// vert holds each column's total height at the current widths; a spanning cell adds
			// its height to every column it covers.
			for (int k = 0; k < columnCount; k++)
				vert[k] = 0;
			
			for (int j = 0; j < rowCount; j++) {
				row = (Vector)rows.elementAt(j);
				int cellCount = row.size();
				spanIdx = 0;
				
				for (int k = 0; k < cellCount; k++) {
					ItemMetrics item = (ItemMetrics)row.elementAt(k);
					int w = tmp[spanIdx];

					for (i = 1; i < item.span; i++)
						w += tmp[spanIdx + i];
					
					// A new Frame is built on each round, as wide as the spanned columns plus
					// their 4-pixel margins; flag bit 1 selects alignment 2, otherwise bit 2
					// selects 1.
					item.parentLayout = new Frame(
							style,
							border,
							w + 4*item.span, 
							0,
							(item.flags & 1) > 0 ? 2 : 
								(item.flags & 2) > 0 ? 1 : 0
							);
					item.parentLayout.setBackgroundColor(item.backgroundColor);
					
					for (i = 0; i < item.items.length; i++) {
						Object child = item.items[i];
						
						if (child instanceof Widget) {
							Widget w1 = (Widget)child;
							// Widgets are given the cell's content width; HtmlLayout content is
							// cleared and laid out again into the new frame.
							w1.setSize(w);
							
							item.parentLayout.addChild(w1);
						}
						else if (child instanceof HtmlLayout) {
							HtmlLayout layout = (HtmlLayout)child;
							
							layout.clearLines();
							layout.layout(item.parentLayout);
						}
					}
					
					int h = item.parentLayout.getHeight();
					item.height = h;
					
					for (int l = 0; l < item.span; l++) {
						vert[spanIdx] += h;
						
						spanIdx++;
					}
				}
			}
			
			// find min, max
			boolean repeat = true;
			
			while (repeat) {
				repeat = false;
				
				int min = -1;
				int max = -1;
				
				for (i = 0; i < columnCount; i++) {
					if (skip[i]) continue;
					
					if (min < 0) {
						min = i;
						max = i;
					}
					else {
						if (vert[min] > vert[i]) min = i;
						if (vert[max] < vert[i]) max = i;
					}
				}
				
				// the same pair was adjusted last time: leave the lowest column out
				if (r1 == min && r0 == max || r0 == min && r1 == max) {
					skip[min] = true;
					repeat = true;
					
					continue;
				}
				
				// Balanced once the tallest and shortest remaining columns differ by no more than
				// one font line.
				if (vert[max] - vert[min] <= Widget.defaultFont.getHeight()) {
						done = true;
						break;
				}
				
				// The shortest column gives up to one step of width to the tallest, never going
				// below its minimum; the pair is recorded so an immediate reversal is caught
				// above, and the outer loop lays out again.
				if (tmp[min] > minWidths[min]) {
					int x = Math.min(tmp[min] - minWidths[min], cellSpacing);
					
					tmp[max] += x;
					tmp[min] -= x;
					
					r1 = min;
					r0 = max;
					
					break;
				}
				
				// A column already at its minimum cannot shrink, so it is left out of later
				// choices.
				skip[min] = true;
				repeat = true;
			}
		}

		// A null child is added to the pane before the first row and between rows, but not after
		// the last.
		sp.addChild(null);
	
		for (int j = 0; j < rowCount; j++) {
			int maxLineHeight = 0;
			row = (Vector)rows.elementAt(j);
			int cellCount = row.size();
			
			for (i = 0; i < cellCount; i++) {
				ItemMetrics item = (ItemMetrics)row.elementAt(i);
				
				if (item.height > maxLineHeight)
					maxLineHeight = item.height;
			}
			
			for (i = 0; i < cellCount; i++) {
				ItemMetrics item = (ItemMetrics)row.elementAt(i);
				// Anchor 1 puts all padding below the cell and anchor 3 all above; anything else
				// centres the cell with the odd pixel below, e.g. 7 spare pixels give 3 above and
				// 4 below.
				int flags = item.getAnchor();
				
				if (flags == 1) {
					item.parentLayout.addSpacers(0, maxLineHeight - item.height);
				}
				else if (flags == 3) {
					item.parentLayout.addSpacers(maxLineHeight - item.height, 0);
				}
				else {
					flags = (maxLineHeight - item.height) / 2;
					int flags1 = maxLineHeight - item.height - flags;
					
					item.parentLayout.addSpacers(flags, flags1);
				}
				
				// Once placed, the source items are dropped, and the frame gets this layout so
				// that its child changes call relayoutRow.
				item.items = null;
				item.parentLayout.setLayout(this);
				
				sp.addChild(item.parentLayout);
			}
			
			if (j < rowCount - 1)
				sp.addChild(null);
		}
	}

	/**
	 * Re-pads only the first row holding f: spacers are zeroed so each cell is measured without
	 * old padding, then set again by the same anchor rules as layout. Nothing happens if no cell
	 * uses f.
	 */
	public final void relayoutRow(Frame f) {
		int rowCount = rows.size();
		
		for (int j = 0; j < rowCount; j++) {
			Vector row = (Vector)rows.elementAt(j);
			int cellCount = row.size();
			boolean relayoutRow = false;
			
			for (int i = 0; i < cellCount; i++) {
				ItemMetrics item = (ItemMetrics)row.elementAt(i);
				
				if (item.parentLayout == f) {
					relayoutRow = true;
					break;
				}
			}
			
			if (relayoutRow) {
				int maxLineHeight = 0;
				
				for (int i = 0; i < cellCount; i++) {
					ItemMetrics item = (ItemMetrics)row.elementAt(i);
					
					item.parentLayout.setSpacers(0, 0);
					item.height = item.parentLayout.getHeight();
					
					if (item.height > maxLineHeight)
						maxLineHeight = item.height;
				}
				
				for (int i = 0; i < cellCount; i++) {
					ItemMetrics item = (ItemMetrics)row.elementAt(i);
					int flags = item.getAnchor();
					
					if (flags == 1) {
						item.parentLayout.setSpacers(0, maxLineHeight - item.height);
					}
					else if (flags == 3) {
						item.parentLayout.setSpacers(maxLineHeight - item.height, 0);
					}
					else {
						flags = (maxLineHeight - item.height) / 2;
						int flags1 = maxLineHeight - item.height - flags;
						
						item.parentLayout.setSpacers(flags, flags1);
					}
				}
				
				break;
			}
		}
	}
}

/*
 * Turns a small tag markup (b, i, u, font, a, img, br, p, left, center, right) into a list of
 * styled runs, then lays the runs out as widgets in a ScrollPane, wrapping text at word ends to
 * fit the pane's content width. The constructor parses once into runs, using static fields as
 * scratch parse state guarded by a shared lock. layout, rebuild and refresh turn runs into the
 * lines vector of widgets and add them to the target. Each run remembers the first widget made for
 * it, which lets layout replay row alignment and lets refresh re-wrap one block, while the width
 * queries measure runs without laying anything out.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;

public final class HtmlLayout
{
	/**
	 * Pane the widgets go into; set by the four-argument constructor or by layout when lines are
	 * rebuilt, and read by addRun for the wrap width.
	 */
	private ScrollPane	target;
	private Theme		style;
	private int			id;
	/**
	 * Parsed runs in markup order, filled only during construction; parseMarkup always leaves at
	 * least one, so layout and startsWithBreak can read element 0.
	 */
	private Vector		runs	= new Vector();
	/**
	 * Widgets made from the runs, in order; null until the first layout or after clearLines, which
	 * makes the next layout build them again.
	 */
	private Vector		lines;

	public static final Font	baseFont		= Font.getFont( Font.FACE_SYSTEM,
														Font.STYLE_PLAIN, Font.SIZE_SMALL );
	/**
	 * Width reserved before a run marked by a p tag, both when wrapping and in getMaxLineWidth.
	 */
	private static final int	indentWidth		= baseFont.stringWidth( "    " );

	/**
	 * Guards the static parse state below, which every instance shares while its markup is parsed.
	 */
	private static final Object	lock			= new Object();
	/**
	 * Scratch values written by parseAttributes and read by parseMarkup; they only mean something
	 * during one constructor call.
	 */
	private static String		imageSrc;
	private static int			clipX, clipY, clipWidth, clipHeight;
	private static int			imageWidth, imageHeight, imageBorder;
	private static int			color;
	private static int			fontFlags;
	private static String		href;

	public HtmlLayout( int id, String markup, Theme style )
	{
		this.id = id;
		this.style = style;

		// The reset and the parse run under one lock, so parses on different threads can't mix
		// their attribute values.
		synchronized ( lock ) {
			clipX = clipY = clipWidth = clipHeight = -1;
			imageWidth = imageHeight = imageBorder = -1;
			color = fontFlags = 0;
			href = imageSrc = null;

			parseMarkup( markup );
		}
	}

	public HtmlLayout( int id, String markup, Theme style, ScrollPane target )
	{
		// The id is given to the first line once rebuild has created the lines.
		this( id, markup, style );

		this.target = target;
		rebuild();
		updateId();
	}

	private void updateId()
	{
		// Only the first widget carries the id; with no lines yet the id stays in the field and is
		// applied once lines exist.
		Widget w = lines != null && !lines.isEmpty() ? (Widget) lines.elementAt( 0 )
				: null;
		if ( w != null )
			w.setId( id );
	}

	public final void setId( int id )
	{
		this.id = id;
		updateId();
	}

	public final void clearLines()
	{
		// just orphan the current lines for garbage collection
		lines = null;
	}

	/**
	 * Builds widgets on first use; otherwise re-adds the cached lines as they were wrapped,
	 * replaying each run's row start just before the widget that run begins with. Only clearLines
	 * makes this wrap again.
	 */
	public final void layout( ScrollPane target )
	{
		if ( lines == null ) {
			this.target = target;
			rebuild();
		} else {
			int i = 0;
			int j = 0;
			// Runs and lines are walked together; j advances only when the line is the first
			// widget of run j, so a run split into several pieces matches once.
			HtmlElement r = (HtmlElement) runs.elementAt( j );

			for ( int c = lines.size(); i < c; i++ ) {
				Widget w = (Widget) lines.elementAt( i );
				if ( r.widget == w ) {
					applyLineAlignment( r, target );
					j++;
					if ( j < runs.size() ) {
						r = (HtmlElement) runs.elementAt( j );
					}
				}
				target.addChild( w );
			}
		}

		updateId();
	}

	/**
	 * Widest unbreakable item: an image's width or the widest word, where a word ends just after a
	 * space or punctuation mark and includes it. Example: "Hi, you" measures "Hi, " and "you".
	 */
	public final int getMaxItemWidth()
	{
		int result = 0;

		for ( int i = 0, c = runs.size(); i < c; i++ ) {
			HtmlElement r = (HtmlElement) runs.elementAt( i );
			if ( r.hasDimensions() ) {
				int cur = r.getWidth();
				if ( cur > result )
					result = cur;
			} else {
				String text = r.getText();
				Font font = r.createFont();

				int pos = 0;

				for ( int len = text.length(); pos < len; ) {
					int next = findWordEnd( text, pos, len );
					int cur = font.substringWidth( text, pos, next - pos );
					pos = next;
					if ( cur > result )
						result = cur;
				}
			}
		}
		return result;
	}

	/**
	 * Widest row if nothing wraps: widths are summed, and the sum restarts at each run with bit 32
	 * (set by br, p, left, center, right), with the indent added for p runs.
	 */
	public final int getMaxLineWidth()
	{
		int runWidth = 0;
		int lineWidth = 0;

		for ( int i = 0, c = runs.size(); i < c; i++ ) {
			HtmlElement r = (HtmlElement) runs.elementAt( i );

			if ( r.hasFlag( 32 ) ) {
				lineWidth = Math.max( runWidth, lineWidth );
				runWidth = 0;
			}

			if ( r.hasFlag( 1 ) )
				runWidth += indentWidth;

			runWidth += r.hasDimensions() ? r.getWidth()
					: r.createFont().stringWidth( r.getText() );
		}

		return Math.max( runWidth, lineWidth );
	}

	private void addRun( HtmlElement r )
	{
		// Widgets from this index on belong to this run; the first of them becomes r.widget below.
		int oldCount = lines.size();

		// A p run gets a separate four-space widget ahead of its content.
		if ( r.hasFlag( 1 ) )
			lines.addElement( new HyperLinkText( this, style, "    ",
					r.getColor(), Widget.defaultFont ) );

		if ( r.hasDimensions() ) {
			lines.addElement( r.createElement( style, this ) );
		} else {
			int maxRowWidth = target.getContentWidth();
			// The used width of the last row (getLastRowWidth returns its total width) is
			// subtracted from the content width to give the room left on the current row. The
			// first piece is measured against this reduced room and every later piece against a
			// full row.
			int remainingWidth = maxRowWidth - target.getLastRowWidth();

			Font f = r.createFont();

			if ( r.hasFlag( 1 ) )
				remainingWidth -= indentWidth;

			int firstRun = lines.size();

			int textColor = r.getColor();
			String text = r.getText();

			// The whole text fits in what is left of the row, so it becomes one widget.
			if ( f.stringWidth( text ) <= remainingWidth ) {
				lines.addElement( new HyperLinkText( this, style, text, textColor, f ) );
			} else {
				int i = 0;
				int len = text.length();

				// Greedy wrap. Example: content width 100 and last row width 60 leave 40; words
				// join the piece from i while it still measures at most 40, and the next piece may
				// use the full 100.
				while ( i < len ) {
					int j = i;

					while ( j < len ) {
						int k = findWordEnd( text, j, len );
						int cur = f.substringWidth( text, i, k - i );
						if ( cur > remainingWidth ) {
							break;
						}
						j = k;
					}

					// Not even one word fits.
					if ( j == i ) {
						if ( remainingWidth != maxRowWidth ) {
							// don't force word break, try in empty row
							remainingWidth = maxRowWidth;
							continue;
						}
						// need to break word
						j = 0;
						while ( f.substringWidth( text, i, j ) <= remainingWidth ) {
							j++;
						}
						if ( --j <= 0 )
							j = 1;
						j += i;
					}

					lines.addElement( new HyperLinkText( this, style,
							text.substring( i, j ), textColor, f ) );

					i = j;
					// Every piece after the first starts on a fresh row.
					remainingWidth = maxRowWidth;
				}
			}

			if ( r.hasLink() && firstRun < lines.size() ) {
				// the link goes on the first piece; all pieces of the run know each other
				( (HyperLinkText) lines.elementAt( firstRun ) )
						.setLink( r.getLink() );

				int n = lines.size() - firstRun;
				if ( n > 1 ) {
					HyperLinkText[] tmp = new HyperLinkText[ n ];
					for ( int i = 0; i < n; i++ ) {
						tmp[i] = (HyperLinkText) lines.elementAt( firstRun + i );
					}
					for ( int i = 0; i < n; i++ ) {
						tmp[i].setChildren( tmp );
					}
				}
			}
		}

		int newCount = lines.size();

		// layout and refresh find a run by this first widget, which is the indent widget for a p
		// run.
		if ( oldCount < newCount ) {
			r.widget = (Widget) lines.elementAt( oldCount );
		}

		for ( int i = oldCount; i < newCount; i++ ) {
			target.addChild( (Widget) lines.elementAt( i ) );
		}
	}

	/**
	 * The alignment bit from center, right or left picks the startRow argument (2, 1, 0); a plain
	 * break adds a null child instead. Runs without bit 32 or an alignment bit leave the current
	 * row going.
	 */
	private static void applyLineAlignment( HtmlElement r, ScrollPane target )
	{
		if ( r.hasFlag( 64 ) )
			target.startRow( 2 );
		else if ( r.hasFlag( 128 ) )
			target.startRow( 1 );
		else if ( r.hasFlag( 256 ) )
			target.startRow( 0 );
		else if ( r.hasFlag( 32 ) )
			target.addChild( null );
	}

	/**
	 * Both callers call this only while lines is null, so each build starts from an empty vector
	 * and pairs every run with its row start.
	 */
	private void rebuild()
	{
		if ( lines == null ) {
			lines = new Vector();
		}

		for ( int i = 0, c = runs.size(); i < c; i++ ) {
			HtmlElement r = (HtmlElement) runs.elementAt( i );
			applyLineAlignment( r, target );
			addRun( r );
		}
	}

	/**
	 * If widget starts a run, the block from that run up to the next run with bit 32 is wrapped
	 * again by addRun, which also adds the new widgets to the target. Otherwise the widgets from
	 * widget up to that next block are just re-added to the target.
	 */
	public final void refresh( Widget widget )
	{
		int i, j, k, n;
		n = runs.size();
		for ( i = 0; i < n; i++ ) {
			HtmlElement r = (HtmlElement) runs.elementAt( i );
			if ( r.widget == widget )
				break;
		}

		if ( i >= n ) {
			// not in this block --- add to ScrollPane
			k = lines.indexOf( widget );
			for ( j = k; j < lines.size(); j++ ) {
				Widget w = (Widget) lines.elementAt( j );
				boolean nextBlock = false;
				for ( int m = 0; m < n; m++ ) {
					HtmlElement r = (HtmlElement) runs.elementAt( m );
					if ( r.widget == w ) {
						if ( r.hasFlag( 32 ) ) {
							nextBlock = true;
							break;
						}
					}
				}
				if ( nextBlock )
					break; // done with this block
				target.addChild( w );
			}
		} else {
			// in this block

			int stop = n;
			k = lines.size();
			for ( j = i + 1; j < n; j++ ) {
				HtmlElement r = (HtmlElement) runs.elementAt( j );
				if ( r.hasFlag( 32 ) ) {
					stop = j;
					k = lines.indexOf( r.widget );
					break;
				}
			}

			// Later blocks are saved so that truncating lines at widget keeps them; they are put
			// back unchanged after the new pieces.
			Vector tmp = new Vector();
			for ( j = k; j < lines.size(); j++ )
				tmp.addElement( lines.elementAt( j ) );
			k = lines.indexOf( widget );
			lines.setSize( k );

			for ( j = i; j < stop; j++ ) {
				HtmlElement r = (HtmlElement) runs.elementAt( j );
				addRun( r );
			}

			for ( j = 0, k = tmp.size(); j < k; j++ ) {
				lines.addElement( tmp.elementAt( j ) );
			}

			updateId();
		}
	}

	/**
	 * Returns the index just past the first space or punctuation mark at or after position, or len
	 * when there is none.
	 */
	private static int findWordEnd( String text, int position, int len )
	{
		int j;

		for ( j = position; j < len; j++ ) {
			char ch = text.charAt( j );
			if ( ch == ' ' || ch == ',' || ch == '.' || ch == '!' || ch == '?' ) {
				return j + 1;
			}
		}
		return len;
	}

	private static int skipSpaces( String text, int position )
	{
		for ( int len = text.length(); position < len
				&& text.charAt( position ) == ' '; position++ )
			;
		return position;
	}

	private static int indexOfChar( String text, int position, char ch )
	{
		for ( int len = text.length(); position < len
				&& text.charAt( position ) != ch; position++ )
			;
		return position;
	}

	/**
	 * End of a tag or attribute name: the first separator or one of = - + @ * < >, or the text
	 * length. Example: "a href" from 0 gives 1.
	 */
	private static int findTokenEnd( String text, int position )
	{
		// the character at position is checked too
		position--;
		for ( int len = text.length(); ++position != len; ) {
			char ch = text.charAt( position );

			if ( ch == ' ' || ch == ',' || ch == '.' || ch == '!' || ch == '?' ) {
				break;
			}

			if ( ch == '=' || ch == '-' || ch == '+' || ch == '@' || ch == '*'
					|| ch == '<' || ch == '>' ) {
				break;
			}
		}
		return position;
	}

	private static void parseAttributes( String attr )
	{
		// a value is kept for following attributes that have none
		String t, s = "";
		int position = 0;

		for ( int len = attr.length(); position < len; ) {
			position = skipSpaces( attr, position );
			if ( position >= len )
				break;

			int tokenStart = position;
			int tokenEnd = findTokenEnd( attr, position );
			t = attr.substring( tokenStart, tokenEnd );

			position = skipSpaces( attr, tokenEnd );

			// Only a quoted value is read; an attribute without one keeps the previous s.
			if ( attr.charAt( position ) == '=' ) {
				position = skipSpaces( attr, position + 1 );
				if ( attr.charAt( position ) == '"' ) {
					int start = position + 1;
					int end = indexOfChar( attr, start, '"' );
					s = attr.substring( start, end );
					position = end + 1;
				}
			}

			t = t.toLowerCase();

			if ( t.equals( "href" ) ) {
				href = s;
				continue;
			}

			if ( t.equals( "src" ) ) {
				imageSrc = s;
				continue;
			}

			if ( t.equals( "color" ) ) {
				// The color is read as hexadecimal, after a leading '#'; a value that is not hex
				// leaves the color as it was.
				try {
					// Example: "#ff0000" parses as 0xff0000.
					color = Integer.parseInt( s.startsWith( "#" ) ? s.substring( 1 ) : s, 16 );
				} catch ( NumberFormatException ex ) {
				}
				continue;
			}

			// convert s to a value (if not a number, got value zero)
			int value = 0;
			try {
				value = Integer.parseInt( s );
			} catch ( NumberFormatException ex ) {
			}

			if ( t.equals( "rx" ) ) {
				clipX = value;
				continue;
			}

			if ( t.equals( "ry" ) ) {
				clipY = value;
				continue;
			}

			if ( t.equals( "rw" ) ) {
				clipWidth = value;
				continue;
			}

			if ( t.equals( "rh" ) ) {
				clipHeight = value;
				continue;
			}

			if ( t.equals( "w" ) ) {
				imageWidth = value;
				continue;
			}

			if ( t.equals( "h" ) ) {
				imageHeight = value;
				continue;
			}

			if ( t.equals( "border" ) ) {
				imageBorder = value;
				continue;
			}

			// size="1" clears the three size bits and sets 1024; a non-number parses to 0 and so
			// picks 2048, while 3 leaves none of them set. face works the same way.
			if ( t.equals( "size" ) ) {
				fontFlags &= ~( 2048 | 1024 | 512 );
				if ( value == 0 )
					fontFlags |= 2048;
				else if ( value == 1 )
					fontFlags |= 1024;
				else if ( value == 2 )
					fontFlags |= 512;
				continue;
			}

			if ( t.equals( "face" ) ) {
				fontFlags &= ~( 16384 | 8192 | 4096 );
				if ( value == 0 )
					fontFlags |= 16384;
				else if ( value == 1 )
					fontFlags |= 8192;
				else if ( value == 2 )
					fontFlags |= 4096;
				continue;
			}
		}
	}

	/**
	 * Removes the row-start, indent and alignment bits but keeps bit 16 and the style and font
	 * bits.
	 */
	private static int clearLineFlags( int lineBits )
	{
		return lineBits
				& ~( 32 | 1 | 64 | 256 | 128 );
	}

	private void parseMarkup( String markup )
	{
		int i = 0, k, n;
		int styleBits = 0;
		int lineBits = 0;

		int backupColor = 0;
		// Runs start in the theme's text color.
		color = style.textColor;

		for ( int len = markup.length(); i < len; ) {
			char ch = markup.charAt( i );

			switch ( ch ) {
			case '<': {
				k = skipSpaces( markup, i + 1 );
				if ( markup.charAt( k ) == '/' ) {
					// closing tag
					int tokenStart = skipSpaces( markup, k + 1 );
					int tokenEnd = findTokenEnd( markup, tokenStart );
					String tag = markup.substring( tokenStart, tokenEnd ).toLowerCase();

					int textEnd = 1 + indexOfChar( markup, tokenEnd, '>' );

					// </font> resets the color and the size and face bits; </a> restores the color
					// saved at the opening a tag.
					if ( tag.equals( "b" ) )
						styleBits &= ~2;
					else if ( tag.equals( "i" ) )
						styleBits &= ~4;
					else if ( tag.equals( "u" ) )
						styleBits &= ~8;
					else if ( tag.equals( "font" ) ) {
						color = style.textColor;
						fontFlags = 0;
					} else if ( tag.equals( "a" ) ) {
						color = backupColor;
					}

					if ( styleBits < 0 )
						return; // unrecoverable error

					int textStart = textEnd;
					textEnd = markup.indexOf( '<', textStart );
					if ( textEnd == -1 )
						textEnd = markup.length();

					// Text after a closing tag gets no line bits, so a pending row start waits for
					// a later run.
					if ( textStart != textEnd ) {
						runs.addElement( new HtmlElement( markup.substring(
								textStart, textEnd ), /*href*/null, color,
								styleBits | fontFlags ) );
					}

					i = textEnd;
					continue;
				}

				// opening tag
				int tokenEnd = findTokenEnd( markup, k );
				String tag = markup.substring( k, tokenEnd ).toLowerCase();

				if ( tag.equals( "b" ) )
					styleBits |= 2;
				else if ( tag.equals( "u" ) )
					styleBits |= 8;
				else if ( tag.equals( "i" ) )
					styleBits |= 4;
				else if ( tag.equals( "br" ) || tag.equals( "p" )
						|| tag.equals( "left" ) || tag.equals( "center" )
						|| tag.equals( "right" ) ) {
					// A second break before any text flushes the pending one as an empty run, so
					// "<br><br>" gives two row starts.
					if ( ( lineBits & 32 ) != 0 ) {
						runs.addElement( new HtmlElement( "", href, color,
								styleBits | lineBits | fontFlags ) );
						lineBits = clearLineFlags( lineBits );
					}
					lineBits |= 32;
					if ( tag.equals( "br" ) ) {
					} else if ( tag.equals( "p" ) ) {
						lineBits |= 1;
					} else if ( tag.equals( "center" ) ) {
						lineBits |= 64;
					} else if ( tag.equals( "left" ) ) {
						lineBits |= 256;
					} else if ( tag.equals( "right" ) ) {
						lineBits |= 128;
					}
				} else if ( tag.equals( "a" ) ) {
					lineBits |= 16;
					n = skipSpaces( markup, tokenEnd );
					k = indexOfChar( markup, n, '>' );
					String attr = markup.substring( n, k );
					// Saved so the closing a tag can put it back.
					backupColor = color;
					color = style.linkColor;
					// href starts empty, so an a tag without an href attribute still gives its
					// text a non-null link.
					href = "";
					parseAttributes( attr );
					// Set just before the '>' so the shared search for the tag end below finds the
					// same '>'.
					tokenEnd = k - 1;
				} else if ( tag.equals( "font" ) ) {
					n = skipSpaces( markup, tokenEnd );
					k = indexOfChar( markup, n, '>' );
					String attr = markup.substring( n, k );
					// Color falls back to the theme color unless the tag sets one; size and face
					// bits carry over from earlier font tags until a closing font tag.
					color = style.textColor;

					parseAttributes( attr );
					tokenEnd = k - 1;
				} else if ( tag.equals( "img" ) ) {
					n = skipSpaces( markup, tokenEnd );
					k = indexOfChar( markup, n, '>' );
					String attr = markup.substring( n, k );
					tokenEnd = k - 1;

					// Cleared so values from an earlier img tag don't leak into this one.
					imageSrc = null;
					href = null;
					imageWidth = imageHeight = imageBorder = -1;
					clipX = clipY = clipWidth = clipHeight = -1;

					parseAttributes( attr );

					// An image run takes the pending line bits but no style or font bits.
					runs.addElement( new HtmlElement( imageSrc, href, clipX,
							clipY, clipWidth, clipHeight, imageWidth,
							imageHeight, imageBorder, lineBits ) );
					lineBits = clearLineFlags( lineBits );
					href = null;
				}

				k = indexOfChar( markup, tokenEnd, '>' );
				int textStart = 1 + k;
				int textEnd = markup.indexOf( '<', textStart );
				if ( textEnd == -1 )
					textEnd = markup.length();

				// The link and the line bits go only to this first text run; text after a later
				// closing tag has neither.
				if ( textEnd != textStart ) {
					runs.addElement( new HtmlElement( markup.substring(
							textStart, textEnd ), href, color, styleBits
							| lineBits | fontFlags ) );
					lineBits = 0;
					href = null;
					i = textEnd;
					continue;
				}

				i = textEnd;
				continue;
				// end of switch '<'
			}

			// Reached only for text before the first tag, since every other branch moves i to the
			// next '<' or to the end.
			default:
				k = markup.indexOf( '<', i );
				if ( k == -1 )
					k = markup.length();
				if ( i != k ) {
					runs.addElement( new HtmlElement( markup.substring( i, k ),
							null, color, styleBits | lineBits | fontFlags ) );
				}
				i = k;
				break;
			}
		}

		// A trailing empty run lets a pending row start still be laid out, and keeps runs from
		// ever being empty.
		if ( runs.isEmpty() || lineBits != 0 ) {
			runs.addElement( new HtmlElement( "", /*href*/null, color,
					styleBits | lineBits | fontFlags ) );
		}
	}

	/**
	 * True when the first run begins a row.
	 */
	public final boolean startsWithBreak()
	{
		if ( runs != null && !runs.isEmpty() ) {
			HtmlElement r = (HtmlElement) runs.elementAt( 0 );
			return r.hasFlag( 32 );
		}
		return false;
	}
}

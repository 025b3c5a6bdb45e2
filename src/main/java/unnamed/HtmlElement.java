package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class HtmlElement
{
	private String text;
	private String link;
	private int[] dimensions;
	private int color;
	private int flags;
	Widget widget;
	
	public HtmlElement(String text, String link, int srcX, int srcY, int cropWidth, int cropHeight, int width, int height, int border, int flags)
	{
		dimensions = new int[7];
		// A negative clip origin is clamped to zero; the clip size, the size and the border are
		// stored as given.
		dimensions[0] = (srcX > 0? srcX: 0);
		dimensions[1] = (srcY > 0? srcY: 0);
		dimensions[2] = cropWidth;
		dimensions[3] = cropHeight;
		dimensions[4] = width;
		dimensions[5] = height;
		dimensions[6] = border;
		
		this.text = text;
		this.link = nonEmpty(link);
		this.flags = flags;
	}

	/**
	 * Text elements carry no dimensions, so createElement and getWidth must not be called on them;
	 * check hasDimensions first.
	 */
	public HtmlElement(String text, String link, int color, int flags)
	{
		// Remove escaping
		text = replace(text, "&lt;", "<");
		text = replace(text, "&gt;", ">");
		text = replace(text, "&nbsp;", " ");
		text = replace(text, "&quot;", "\"");
		text = replace(text, "&copy;", "\u00A9");
		text = replace(text, "&reg;", "\u00AE");
		// "&amp;" is decoded after the other entities, so "&amp;lt;" becomes "&lt;" rather than
		// "<".
		text = replace(text, "&amp;", "&");

		this.text = text;
		this.link = nonEmpty(link);
		this.color = color;
		this.flags = flags;
		this.dimensions = null;
	}
	
	private int computeWidth()
	{
		// The given width when both width and height are given, otherwise the clip width.
		if(dimensions[4] > 0 && dimensions[5] > 0)
			return dimensions[4];
		else
			return dimensions[2];
	}
	
	public final ImageView createElement(Theme theme, HtmlLayout layout)
	{
		ImageView result = new ImageView(layout, theme, text, link, dimensions[0], dimensions[1], dimensions[2], dimensions[3], dimensions[4], dimensions[5]);
		// Any positive border turns the border on; the value itself is not passed on.
		result.setBordered(dimensions[6] > 0);
		return result;
	}

	public final int getColor()
	{
		return color;
	}
	
	public final String getText()
	{
		return text;
	}
	
	public final boolean hasFlag(int flag)
	{
		return (this.flags & flag) != 0;
	}
	public final Font createFont()
	{
		int style = Font.STYLE_PLAIN;
		int size = Font.SIZE_SMALL;
		int face = Font.FACE_SYSTEM;
		
		// Style bits
		if(hasFlag(2))
			style++;
		if(hasFlag(4))
			style += 2;
		if(hasFlag(16) || hasFlag(8))
			style += 4;
		
		// Face bits
		if(hasFlag(4096))
			face = Font.FACE_MONOSPACE;
		else if(hasFlag(8192))
			face = Font.FACE_PROPORTIONAL;
		else if(hasFlag(16384))
			face = Font.FACE_SYSTEM;
		
		// Size bits
		if(hasFlag(512))
			size = Font.SIZE_LARGE;
		else if(hasFlag(1024))
			size = Font.SIZE_MEDIUM;
		else if(hasFlag(2048))
			size = Font.SIZE_SMALL;

		return Font.getFont(face, style, size);
	}
	
	// Converts the empty string to null
	private static String nonEmpty(String s)
	{
		if(s == null || s.length() <= 0)
			return null;
		else
			return s;
	}
	
	public final String getLink()
	{
		return link;
	}
	
	public final boolean hasLink()
	{
		return this.link != null;
	}
	
	public final boolean hasDimensions()
	{
		return this.dimensions != null;
	}
	
	public final int getWidth()
	{
		// A negative result falls back to the width of the cached image for the text, or of the
		// sized image when none is cached.
		if(computeWidth() < 0)
		{
			Image img = ResourceCache.getInstance().getImage(text, null);
			if(img == null)
				img = ResourceCache.getInstance().getSizedImage();

			return img.getWidth();
		}
		else
		{
			return computeWidth();
		}
	}
	
	// Replaces occurrences of source with target in string.
	private static String replace(String string, String source, String target)
	{
		int start = 0;
		int i = string.indexOf(source, 0);
		
		// no occurrences found
		if(i < 0)
		{
			return string;
		}
		
		StringBuffer result = new StringBuffer(string.length());
		
		while(i >= 0)
		{
			result.append(string.substring(start, i));
			result.append(target);
			// Searching resumes after the replaced text, so a target containing the source is not
			// rescanned.
			start = i + source.length();
			i = string.indexOf(source, start);
		}
		
		// append text we may have missed due to i < 0
		result.append(string.substring(start));

		return result.toString();
	}
}

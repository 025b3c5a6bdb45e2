/*
 * Holds child widgets and measures them for layout: width is the sum of the children's widths and
 * height is the tallest child. An optional attribute array supplies an index in slot 0 and an
 * enabled flag in slot 4. When attributes are set and the flag is false, the height is 0.
 */
package unnamed;

import java.util.Vector;

public final class Container {
	public final Vector children = new Vector();     // Список дочерних виджетов
	public boolean expanded;              // список рабящий в режиме расширения
	private Object[] attributes;
	public final int type;

	public Container(final int type, boolean expanded) {
		this.expanded = expanded;
		this.type = type;
		attributes = null;
	}

	/**
	 * Containers built from attributes always start expanded, and they keep the given array itself
	 * rather than a copy.
	 */
	public Container(final int type, final Object[] attributes) {
		expanded = true;
		this.type = type;
		this.attributes = attributes;
	}

	// Возвращает суммарную ширину всех компонентов списка
	public final int getTotalWidth() {
		int width = 0;
		final int size = children.size();
		for(int i=0;i<size;i++){
			final Widget w = (Widget)children.elementAt(i);
			width += w.getWidth();
		}
		return width;
	}
	// Возвращает миниальную но достаточную высоту списка
	public final int getMaxHeight() {
		if(attributes != null){
			final Boolean bl = (Boolean)attributes[4];
			if(!bl.booleanValue())return 0;
		}
		int height = 0;
		final int size = children.size();
		for(int i=0;i<size;i++){
			final Widget w = (Widget)children.elementAt(i);
			final int h = w.getHeight();
			if(height < h)height = h;
		}
		// An empty expanded container gets one line of the default font as its height, where an
		// empty collapsed one gets 0.
		if(size == 0 && expanded){
			height = Widget.defaultFont.getHeight();
		}
		return height;
	}
	
	public final void addChild(final Widget widget) {
		children.addElement(widget);
	}
	////////////////////////////////////////Аттрибуты меню
	public final int getIndex(){
		if(attributes != null)
			return ((Integer)attributes[0]).intValue();
		return -1;
	}
	public final boolean isEnabled(){
		if(attributes != null) return ((Boolean)attributes[4]).booleanValue();
		return true;
	}
	
	public final Object[] getAttributes(){
		return attributes;
	}
	
	public final void setAttributes(final Object[] attributes) {
		this.attributes = attributes;
	}
}

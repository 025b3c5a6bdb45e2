package unnamed;

public interface ComponentListener {
    /**
     * Called with the widget being attached to.
     */
    public void attach(Widget w);
}

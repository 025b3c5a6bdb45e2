package unnamed;

public interface ComponentListener {
    /**
     * Called with the widget that was pressed or chosen.
     */
    public void attach(Widget w);
}

package listeners;

/**
 * Told when a pane of the foreground app appears (flags 8) or the last one disappears (flags 0).
 */
public interface ContentChangeListener {
    void onContentChange(int flags);
}

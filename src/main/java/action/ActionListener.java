/*
 * Callbacks the action drawer uses to ask the floating service to open a screen, show a lock or go
 * back to its panels; only onShowRequested has a default, and that default does nothing.
 */
package action;

/**
 * What the drawer asks of the floating service. The drawer calls onHome when it has closed, so the
 * service attaches its default panels again; an action's call follows it.
 */
public interface ActionListener {

    void onEditConfig();

    void onOpenTest();

    void onOpenCapture();

    void onOpenConfigList();

    /**
     * The drawer's hang-up action: the service that has a screen lock shows it.
     */
    default void onShowRequested() {
    }

    void onOpenGuide();

    void onHome();
}

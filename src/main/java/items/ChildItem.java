package items;

/**
 * An entry type that app.list.ItemProvider hands out.
 */
public class ChildItem {
}

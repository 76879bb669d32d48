/*
 * Integer constants named for the accent, primary and dark primary colors.
 */
package app.ui.colors;

public final class ColorResources {
  public static final int colorAccent = 0x7f060034;

  public static final int colorPrimary = 0x7f060036;

  public static final int colorPrimaryDark = 0x7f060037;
}

/*
 * Pairs an int array with index constants 0 through 6, each naming one position in
 * VerticalTabLayout, so an index reads its matching entry.
 */
package app.ui.colors;

public final class VerticalTabLayoutAttrs {
  public static final int VerticalTabLayout_indicator_color = 0;

  public static final int VerticalTabLayout_indicator_corners = 1;

  public static final int VerticalTabLayout_indicator_gravity = 2;

  public static final int VerticalTabLayout_indicator_width = 3;

  public static final int VerticalTabLayout_tab_height = 4;

  public static final int VerticalTabLayout_tab_margin = 5;

  public static final int VerticalTabLayout_tab_mode = 6;

  /**
   * Seven entries, one per index constant; their order must match those indices.
   */
  public static final int[] VerticalTabLayout = new int[] {
      0x7f0401aa, 0x7f0401ab, 0x7f0401ac, 0x7f0401ad,
      0x7f040310, 0x7f040311, 0x7f040312  };
}

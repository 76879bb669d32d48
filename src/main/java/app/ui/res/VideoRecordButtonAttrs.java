package app.ui.res;

/**
 * Each index constant selects its attribute's slot in the VideoRecordButton array below.
 */
public final class VideoRecordButtonAttrs {
  public static final int VideoRecordButton_myBackground = 0;

  public static final int VideoRecordButton_pause_key_background = 1;

  public static final int VideoRecordButton_progress_bar_background = 2;

  public static final int[] VideoRecordButton = new int[] { 0x7f040249, 0x7f040263, 0x7f040298 };
}

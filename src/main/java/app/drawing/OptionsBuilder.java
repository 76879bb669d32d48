/*
 * Fluent contract for configuring a set of option views: every setter returns an OptionsBuilder so
 * calls can be chained, and the size setters take an inDpi flag telling the implementation how to
 * read the number.
 */
package app.drawing;

import android.graphics.drawable.Drawable;
import android.view.View;

public interface OptionsBuilder {
	
	public OptionsBuilder setAutoDismiss(boolean autoDismiss);
	
	public OptionsBuilder setClickable(boolean clickable);
	
	public OptionsBuilder setRadius(float radius, boolean inDpi);
	
	public OptionsBuilder setOffset(float offset, boolean inDpi);
	
	public OptionsBuilder setClickListener(ViewClickListener viewClickListener);
	
	public OptionsBuilder setGravity(int gravity);
	
	public OptionsBuilder setTitle(String title);
	
	public OptionsBuilder setStroke(int color, float width, boolean inDpi);
	
	public OptionsBuilder setTextColor(int color);
	
	public OptionsBuilder setTextSize(int size);
	
	public OptionsBuilder setIcon(Drawable drawable, boolean autoTint);
	
	public OptionsBuilder setBackgroundColor(int color);
	
	public OptionsBuilder setPadding(float padding, float width, boolean inDpi);
	
	public interface ViewClickListener {
		
		/**
		 * Receives the clicked option's index together with the builder and the clicked view.
		 */
		public void onClick(int index, OptionsBuilder optionsBuilder, View view);
		
	}

}

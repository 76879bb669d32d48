/*
 * Shows a dimmed full-screen floating panel whose centred card holds a single-line title field and
 * Cancel and OK buttons. Callers set the listener and fill the field with setName or reset before
 * showing it. The name stored there is what OK compares against and what Cancel hands back.
 */
package panel;

import android.content.Context;
import android.graphics.Color;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.ro.gameassistant.R;

import floating.FloatingPanel;

/**
 * Edits a config's title. OK reports a change only for a non-empty text other than the name set;
 * cancel reports none. Titles are kept to 40 characters, as config import requires.
 */
public class NameInputView extends FrameLayout implements FloatingPanel {
    private final EditText editText;
    private ResultListener resultListener;
    /**
     * Never null, because setName maps null to empty.
     */
    private String name = "";

    public interface ResultListener {
        void onTitleChanged(boolean changed, String text);
    }

    public NameInputView(Context context) {
        super(context);
        setBackgroundColor(MenuView.DIM_COLOR);
        LinearLayout card = new LinearLayout(context);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackgroundColor(MenuView.CARD_COLOR);
        editText = new EditText(context);
        editText.setSingleLine(true);
        editText.setTextColor(Color.WHITE);
        editText.setHint(R.string.panel_config_name);
        // The filter also applies to text set through setName, so a 45-character name shows as 40
        // characters and OK then reports that shorter text as a change.
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(40)});
        editText.setMinWidth((int) (320 * getResources().getDisplayMetrics().density));
        card.addView(editText);
        LinearLayout buttons = new LinearLayout(context);
        buttons.setGravity(Gravity.END);
        // Both handlers call resultListener without a check, so it must be set before a button can
        // be tapped.
        MenuView.addButton(buttons, android.R.string.cancel, v -> resultListener.onTitleChanged(false, name));
        MenuView.addButton(buttons, android.R.string.ok, v -> {
            // The text is trimmed before comparing: "  Boss " against a stored "Boss" is
            // unchanged, and a field of only spaces gives an empty, unchanged result.
            String text = editText.getText().toString().trim();
            resultListener.onTitleChanged(!text.isEmpty() && !text.equals(name), text);
        });
        card.addView(buttons);
        addView(card, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    public void setResultListener(ResultListener resultListener) {
        this.resultListener = resultListener;
    }

    public void reset() {
        setName("");
    }

    public void setName(String name) {
        this.name = name == null ? "" : name;
        editText.setText(this.name);
        // The cursor goes after the text, so typing appends.
        editText.setSelection(editText.length());
        editText.requestFocus();
    }

    /**
     * Focusable, with the soft keyboard shown, so the text field takes input.
     */
    @Override
    public WindowManager.LayoutParams getFloatingLayoutParams() {
        WindowManager.LayoutParams params = MenuView.fullScreenParams();
        params.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE;
        return params;
    }
}

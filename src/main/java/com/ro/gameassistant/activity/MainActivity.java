/*
 * Shows the main screen, whose settings button opens a new BrightnessOverlay on each click and
 * stores every seek change the overlay reports in SettingsToggles.brightness.
 */
package com.ro.gameassistant.activity;

import overlay.BrightnessOverlay;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.ro.gameassistant.R;

import settings.SettingsToggles;

public class MainActivity extends AppCompatActivity {

    /**
     * The user flag is not checked, so every change, including non-user ones, is written to
     * SettingsToggles.brightness.
     */
    private static void applyValue(int progress, boolean fromUser) {
        SettingsToggles.brightness.set(progress);
    }

    private void showSettingsDialog(View view) {
        BrightnessOverlay overlay = new BrightnessOverlay(this);
        overlay.setOnSeekBarChangeListener((progress, fromUser) -> applyValue(progress, fromUser));
        overlay.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The method reference passes the clicked view, which showSettingsDialog ignores.
        findViewById(R.id.settings_button).setOnClickListener(this::showSettingsDialog);
    }
}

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
     * SettingsToggles.current.
     */
    private static void applyValue(int state, boolean user) {
        SettingsToggles.brightness.set(state);
    }

    private void showSettingsDialog(View view) {
        BrightnessOverlay overlay = new BrightnessOverlay(this);
        overlay.setOnSeekBarChangeListener((state, user) -> applyValue(state, user));
        overlay.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(2131492893);
        findViewById(R.id.settings_button).setOnClickListener(this::showSettingsDialog);
    }
}

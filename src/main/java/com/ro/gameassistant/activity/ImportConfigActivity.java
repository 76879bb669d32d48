package com.ro.gameassistant.activity;

import data.AppSettingsStore;

import common.ToastUtils;

import gamepad.GamepadConfigStoreProvider;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;

import com.ro.mapping.base.config.GamepadConfig;

import helper.AppLabels;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Map;

/**
 * Picks a config file and imports it for the app named by the package_name extra. Every result
 * dialog finishes the activity when dismissed.
 */
public class ImportConfigActivity extends AppCompatActivity {
    private String targetPackage;

    private void importConfig(InputStream inputStream) {
        try {
            GamepadConfig gamepadConfig = AppSettingsStore.parseConfig(inputStream);
            if (!isInvalidConfig(gamepadConfig)) {
                // Each import gets a fresh id from the current time in milliseconds, so the file's
                // own id is replaced.
                gamepadConfig.id = String.valueOf(System.currentTimeMillis());
                // A config for another package is refused, and the message names the target app.
                if (!TextUtils.equals(gamepadConfig.packageName, targetPackage)) {
                    this.showResult(gamepadConfig, false);
                } else if (gamepadConfig.version != GamepadConfigStoreProvider.getInstance().getVersion()) {
                    new AlertDialog.Builder(this).setMessage(2131689543).setPositiveButton(2131689745, (dialogInterface, i) -> ImportConfigActivity.this.confirmImport(gamepadConfig, dialogInterface, i)).setNegativeButton(17039360, (dialogInterface, i) -> ImportConfigActivity.this.cancelImport(dialogInterface, i)).setCancelable(false).show();
                } else {
                    AppSettingsStore.getInstance().insert(gamepadConfig);
                    this.showResult(gamepadConfig, true);
                }
            } else {
                this.showResult(null, false);
            }
        } catch (Exception _ex) {
            this.showResult(null, false);
        }
    }

    /**
     * Null is invalid, and an empty titles map is valid. Only the first entry the iterator yields
     * is checked: its key and value must be non-empty, and the value at most 40 characters.
     */
    private static boolean isInvalidConfig(GamepadConfig gamepadConfig) {
        if (gamepadConfig == null) {
            return true;
        }
        Iterator<Map.Entry<String, String>> entries = gamepadConfig.titles.entrySet().iterator();
        if (!entries.hasNext()) {
            return false;
        }
        Map.Entry<String, String> entry = entries.next();
        return TextUtils.isEmpty(entry.getKey()) || TextUtils.isEmpty(entry.getValue()) || entry.getValue().length() > 40;
    }

    private void confirmImport(GamepadConfig gamepadConfig, DialogInterface dialogInterface, int ignore) {
        AppSettingsStore.getInstance().insert(gamepadConfig);
        showResult(gamepadConfig, true);
    }

    private void cancelImport(DialogInterface dialogInterface, int ign) {
        finish();
    }

    private void onDialogDismissed(DialogInterface dialogInterface) {
        finish();
    }

    public static Intent createIntent(Context context, String s) {
        return new Intent(context, ImportConfigActivity.class).putExtra("package_name", s);
    }

    private void showResult(GamepadConfig gamepadConfig, boolean state) {
        new AlertDialog.Builder(this)
                .setTitle(state ? 2131689550 : 2131689549)
                .setMessage(state ? getString(2131689547) : (gamepadConfig == null ? getString(2131689541) : getString(2131689542, AppLabels.getAppLabel(this, targetPackage))))
                .setNegativeButton(17039370, null)
                .setOnDismissListener(dialog -> onDialogDismissed(dialog)).show();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other request or result ends the activity. A result without data shows an error but
        // leaves the activity open.
        if (requestCode == 42 && resultCode == -1) {
            if (data != null) {
                try {
                    importConfig(getContentResolver().openInputStream(data.getData()));
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    showResult(null, false);
                }
            } else {
                new AlertDialog.Builder(this).setMessage(2131689541).setNegativeButton(17039370, null).show();
            }
        } else {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.targetPackage = this.getIntent().getStringExtra("package_name");
        // Without a target package there is nothing to import against, so the activity closes at
        // once.
        if (TextUtils.isEmpty(this.targetPackage)) {
            this.finish();
            return;
        }
        // Request code 42 is matched in onActivityResult, and any openable file type is offered.
        this.startActivityForResult(new Intent("android.intent.action.GET_CONTENT").addCategory("android.intent.category.OPENABLE").setType("*/*"), 42);
        ToastUtils.show(2131689833, 1, 49, 0, 0);
    }
}

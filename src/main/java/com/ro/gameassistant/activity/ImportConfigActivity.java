/*
 * Imports one gamepad configuration for the app package given in the "package_name" extra.
 * Creation opens the system file picker with request code 42, and the picked stream is parsed by
 * AppSettingsStore.parseConfig and given a new id. A config that fails to parse or check, or that
 * names another package, ends in a failure dialog. One whose version differs from the store
 * provider's asks for confirmation first, and any other is inserted into AppSettingsStore at once.
 * The result dialog, a cancel in the version dialog or a cancelled pick finishes the activity.
 */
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
import android.view.Gravity;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.ro.gameassistant.R;
import com.ro.mapping.base.config.GamepadConfig;

import helper.AppLabels;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Map;

public class ImportConfigActivity extends AppCompatActivity {
    /**
     * Package the config must belong to. Without it the activity finishes before opening the
     * picker, and its app label fills the wrong-package message.
     */
    private String targetPackage;

    /**
     * Any exception from parsing, checking or inserting ends in the invalid-config dialog rather
     * than propagating.
     */
    private void importConfig(InputStream inputStream) {
        try {
            GamepadConfig gamepadConfig = AppSettingsStore.parseConfig(inputStream);
            if (!isInvalidConfig(gamepadConfig)) {
                // The id from the file is replaced with the current time in milliseconds before
                // any branch below stores the config.
                gamepadConfig.id = String.valueOf(System.currentTimeMillis());
                if (!TextUtils.equals(gamepadConfig.packageName, targetPackage)) {
                    this.showResult(gamepadConfig, false);
                } else if (gamepadConfig.version != GamepadConfigStoreProvider.getInstance().getVersion()) {
                    // The dialog is not cancelable, so only "import anyway" (store and report
                    // success) or cancel (finish without storing) closes it.
                    new AlertDialog.Builder(this).setMessage(R.string.import_version_mismatch).setPositiveButton(R.string.import_anyway, (dialogInterface, i) -> ImportConfigActivity.this.confirmImport(gamepadConfig, dialogInterface, i)).setNegativeButton(android.R.string.cancel, (dialogInterface, i) -> ImportConfigActivity.this.cancelImport(dialogInterface, i)).setCancelable(false).show();
                } else {
                    AppSettingsStore.getInstance().insert(gamepadConfig);
                    this.showResult(gamepadConfig, true);
                }
            } else {
                this.showResult(null, false);
            }
        } catch (Exception e) {
            this.showResult(null, false);
        }
    }

    /**
     * Null is invalid, and an empty titles map passes. Otherwise only the first entry the iterator
     * yields is checked: its key and value must be nonempty and the value at most 40 characters,
     * so a 41-character title fails. A null titles map throws, which importConfig turns into the
     * invalid-config dialog.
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

    /**
     * Pressing OK also dismisses the dialog, so every result dialog ends the activity.
     */
    private void onDialogDismissed(DialogInterface dialogInterface) {
        finish();
    }

    /**
     * The extra key must match the one onCreate reads, or the activity finishes at once.
     */
    public static Intent createIntent(Context context, String s) {
        return new Intent(context, ImportConfigActivity.class).putExtra("package_name", s);
    }

    /**
     * Message choice: the success text on success, the invalid-config text for a null config, and
     * otherwise the wrong-package text naming the target app.
     */
    private void showResult(GamepadConfig gamepadConfig, boolean success) {
        new AlertDialog.Builder(this)
                .setTitle(success ? R.string.import_success_title : R.string.import_failed_title)
                .setMessage(success ? getString(R.string.import_success_message) : (gamepadConfig == null ? getString(R.string.import_invalid_config) : getString(R.string.import_wrong_package, AppLabels.getAppLabel(this, targetPackage))))
                .setNegativeButton(android.R.string.ok, null)
                .setOnDismissListener(dialog -> onDialogDismissed(dialog)).show();
    }


    /**
     * Any other request code or a cancelled pick finishes the activity. A stream that cannot be
     * opened shows the failure dialog. A null result shows a dialog without a dismiss listener, so
     * the activity stays open after OK.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 42 && resultCode == RESULT_OK) {
            if (data != null) {
                try {
                    importConfig(getContentResolver().openInputStream(data.getData()));
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    showResult(null, false);
                }
            } else {
                new AlertDialog.Builder(this).setMessage(R.string.import_invalid_config).setNegativeButton(android.R.string.ok, null).show();
            }
        } else {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.targetPackage = this.getIntent().getStringExtra("package_name");
        if (TextUtils.isEmpty(this.targetPackage)) {
            this.finish();
            return;
        }
        // The result comes back in onActivityResult under the same request code, 42.
        this.startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"), 42);
        ToastUtils.show(R.string.import_pick_file, Toast.LENGTH_LONG, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
    }
}

/*
 * Robolectric tests that drive the config import screen. Each case builds the activity for
 * com.game and answers its file request with a URI. It then checks the dialog the activity shows
 * and what AppSettingsStore holds afterwards. file() writes a JSON config into the app cache,
 * pick() replays the picker round trip, and message() reads the dialog text. pick() resets
 * ShadowAlertDialog first so the latest dialog belongs to that pick, and it reassigns the activity
 * field so later asserts see the newest screen.
 */
package com.ro.gameassistant.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;

import com.ro.gameassistant.Host;
import com.ro.mapping.base.config.GamepadConfig;

import data.AppSettingsStore;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ImportConfigActivityTest {
    /** The message the activity shows for a file it cannot use. */
    private static final int UNUSABLE_FILE_MESSAGE = 2131689541;

    private ImportConfigActivity activity;

    /**
     * Writes a config with one key, the id "file" and the given package, default title and
     * version, then returns its file URI. Every call overwrites the same cache file, so a URI must
     * be picked before the next call writes it.
     */
    private static Uri file(String pkg, String title, int version) throws IOException {
        File file = new File(Host.app().getCacheDir(), "config.json");
        try (FileWriter out = new FileWriter(file)) {
            out.write("{\"id\":\"file\",\"packageName\":\"" + pkg + "\",\"titles\":{\"default\":\"" + title
                    + "\"},\"version\":" + version + ",\"keyConfigs\":[{\"type\":1,\"key\":\"A\",\"x\":5,\"y\":6}]}");
        }
        return Uri.fromFile(file);
    }

    /** Opens the screen for com.game and returns the file picked; gives the dialog it then shows. */
    private AlertDialog pick(Uri uri) {
        ShadowAlertDialog.reset();
        activity = Robolectric.buildActivity(ImportConfigActivity.class,
                ImportConfigActivity.createIntent(Host.app(), "com.game")).setup().get();
        // The screen asks for a file as soon as it is set up; this takes that request and checks
        // it used ACTION_GET_CONTENT.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, request.getAction());
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(uri));
        // Idling before the dialog is read lets any work queued while handling the result run
        // first.
        Host.idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void aValidFileForThePackageIsStoredUnderANewId() throws IOException {
        AlertDialog dialog = pick(file("com.game", "Imported", 1));
        GamepadConfig config = AppSettingsStore.getInstance().getConfigs("com.game").get(0);
        // The stored copy does not keep the file's own id "file", while its title and key position
        // come through unchanged.
        assertNotEquals("file", config.id);
        assertEquals("Imported", config.titles.get("default"));
        assertEquals(6f, config.keyConfigs.get(0).y, 0);
        assertTrue(dialog.isShowing());
        dialog.dismiss();
        Host.idle();
        // Dismissing the confirmation is what finishes the screen.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void otherPackagesUnusableFilesAndOtherVersionsAreNotStoredAsIs() throws IOException {
        // A config for another package is refused with a message that names the package the screen
        // was opened for.
        assertTrue(message(pick(file("com.other", "Imported", 1))).contains("com.game"));
        // This title is 42 characters long, over the forty-character limit, so the file is refused
        // as unusable.
        assertEquals(activity.getString(UNUSABLE_FILE_MESSAGE),
                message(pick(file("com.game", "A title longer than forty characters......", 1))));
        Uri unreadable = Uri.parse("content://files/config.json");
        // The stream throws on its first read, so this case covers a read failure; the next one
        // covers a file that does not exist.
        shadowOf(Host.app().getContentResolver()).registerInputStream(unreadable, new InputStream() {
            @Override
            public int read() throws IOException {
                throw new IOException("unreadable");
            }
        });
        assertEquals(activity.getString(UNUSABLE_FILE_MESSAGE), message(pick(unreadable)));
        assertEquals(activity.getString(UNUSABLE_FILE_MESSAGE),
                message(pick(Uri.fromFile(new File(Host.app().getCacheDir(), "missing.json")))));
        // None of the four refused picks stored anything for com.game.
        assertEquals(0, AppSettingsStore.getInstance().getConfigs("com.game").size());

        // A version-2 file asks before storing. Declining finishes the screen, and only accepting
        // stores the config, as the version check at the end shows.
        AlertDialog ask = pick(file("com.game", "Imported", 2));
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Host.idle();
        assertTrue(activity.isFinishing());
        ask = pick(file("com.game", "Imported", 2));
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertEquals(2, AppSettingsStore.getInstance().getConfigs("com.game").get(0).version);
    }

    @Test
    public void withoutAPackageTheScreenClosesAtOnce() {
        // Without the package extra the activity finishes during onCreate, so running create()
        // alone is enough.
        assertTrue(Robolectric.buildActivity(ImportConfigActivity.class).create().get().isFinishing());
    }
}

/*
 * The single store behind the per-app modes and the key-mapping configs; every read and write goes
 * straight to ConfigDatabaseHelper. Configs are kept as JSON text: toJson writes id, package,
 * titles, descriptions, version, time, joysticks and keys, and fromJson reads the same fields
 * back. Unreadable stored rows become null instead of throwing. init must follow AppDatabase.init.
 * The first init over an empty table seeds a StandardGamepadConfig, which getDefault depends on.
 * insert and update notify the listeners with onConfigSaved after the row is written.
 */
package data;

import android.content.Context;

import com.ro.mapping.base.config.GamepadConfig;
import com.ro.mapping.base.config.JoystickConfig;
import com.ro.mapping.base.config.KeyConfig;
import com.ro.mapping.sdk.config.StandardGamepadConfig;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import app.db.ConfigDatabaseHelper;

/**
 * The one store of per-app modes (application_config) and key-mapping configs (JSON rows of
 * config_list, the last one used by each package in last_config). Mode getters return what the
 * helper returns: -1 when the package has no row, -2 when the row has no value.
 */
public class AppSettingsStore {
    /** last_config key of the global (package-less) last config: the table's key cannot be null. */
    private static final String GLOBAL = "";
    /**
     * Set by init and returned by getInstance; it is null before init.
     */
    private static AppSettingsStore instance;

    private final ConfigDatabaseHelper helper;
    /**
     * A plain list; insert and update loop over a copy, so a listener may add listeners during its
     * callback.
     */
    private final List<ConfigChangeListener> listeners = new ArrayList<>();

    public interface ConfigChangeListener {
        void onConfigUpdated(GamepadConfig config);

        void onConfigDeleted(GamepadConfig config);

        void onConfigSaved(GamepadConfig config);

        void onConfigRemoved(String id);
    }

    private AppSettingsStore(ConfigDatabaseHelper helper) {
        this.helper = helper;
    }

    /** Needs AppDatabase.init first. A database without global configs gets the standard one. */
    public static void init(Context context) {
        instance = new AppSettingsStore(AppDatabase.getHelper());
        // countConfigs(null) counts the global configs; seeding one here leaves getDefault a
        // config to return.
        if (instance.helper.countConfigs(null) == 0) {
            instance.insert(new StandardGamepadConfig());
        }
    }

    public static AppSettingsStore getInstance() {
        return instance;
    }

    public static GamepadConfig parseConfig(InputStream in) throws IOException, JSONException {
        // Try-with-resources on the given stream closes it even when reading or parsing fails.
        try (in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Copies the stream in 8 KB chunks until read returns -1, then decodes everything at
            // once as UTF-8, so a character split across two chunks stays whole.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            // Unlike the row readers, malformed text here throws JSONException to the caller.
            return fromJson(new String(out.toByteArray(), StandardCharsets.UTF_8));
        }
    }

    // ---- per-app modes

    public int getFanMode(String packageName) {
        return helper.queryFanMode(packageName);
    }

    public void setFanMode(String packageName, int mode) {
        helper.saveFanMode(packageName, mode);
    }

    public int getFanSpeed(String packageName) {
        return helper.queryCustomFanSpeed(packageName);
    }

    public void setFanSpeed(String packageName, int speed) {
        helper.saveCustomFanSpeed(packageName, speed);
    }

    public int getPerformanceMode(String packageName) {
        return helper.queryPerformanceMode(packageName);
    }

    /**
     * Stores the performance mode that getPerformanceMode reads back.
     */
    public void setPackageMode(String packageName, int mode) {
        helper.savePerformanceMode(packageName, mode);
    }

    public int getControllerStyle(String packageName) {
        return helper.queryControllerStyle(packageName);
    }

    public void setControllerStyle(String packageName, int style) {
        helper.saveControllerStyle(packageName, style);
    }

    public int getTriggerMode(String packageName) {
        return helper.queryTriggerInputMode(packageName);
    }

    public void setTriggerMode(String packageName, int mode) {
        helper.saveTriggerInputMode(packageName, mode);
    }

    // ---- key-mapping configs

    /** The package's configs in list order; null for the global ones. */
    public List<GamepadConfig> getConfigs(String packageName) {
        List<GamepadConfig> configs = new ArrayList<>();
        // Each row is parsed separately; an unreadable row puts null into the list instead of
        // being skipped.
        for (String content : helper.getConfigContents(packageName)) {
            configs.add(fromRow(content));
        }
        return configs;
    }

    public GamepadConfig findConfig(String id) {
        // null when the helper has no content for the id or the content cannot be parsed.
        return fromRow(helper.getConfigContent(id));
    }

    /** The config last used for the package (null: the global last one), or null if none. */
    public GamepadConfig findForPackage(String packageName) {
        return fromRow(helper.getConfigForPackage(packageName == null ? GLOBAL : packageName));
    }

    /** The first global config. */
    public GamepadConfig getDefault() {
        // Throws IndexOutOfBoundsException if no global configs exist; init normally ensures one.
        // The element may be null if that row cannot be parsed.
        return getConfigs(null).get(0);
    }

    /** Stores a new config after the others of its package (or the global ones). */
    public void insert(GamepadConfig config) {
        // The id and package become the row's columns and the whole config its JSON content.
        helper.insertConfig(config.id, config.packageName, toJson(config).toString());
        for (ConfigChangeListener listener : new ArrayList<>(listeners)) {
            listener.onConfigSaved(config);
        }
    }

    /** Rewrites a stored config's content; its listeners see it saved again. */
    public void update(GamepadConfig config) {
        // Only the id and the new JSON are passed to the helper; the listeners get the same
        // onConfigSaved as for an insert.
        helper.updateConfigContent(config.id, toJson(config).toString());
        for (ConfigChangeListener listener : new ArrayList<>(listeners)) {
            listener.onConfigSaved(config);
        }
    }

    /** Makes the config the package's last one (null: the global last one). */
    public void setForPackage(String packageName, GamepadConfig config) {
        // Only the config's id is stored for the package; a null package uses the GLOBAL key, as
        // findForPackage does.
        helper.setLastConfig(packageName == null ? GLOBAL : packageName, config.id);
    }

    public void addConfigChangeListener(ConfigChangeListener listener) {
        listeners.add(listener);
    }

    // ---- JSON form of GamepadConfig

    private static GamepadConfig fromRow(String content) {
        if (content == null) {
            return null;
        }
        try {
            return fromJson(content);
        } catch (JSONException e) {
            // A malformed row is logged and then treated like a missing one.
            e.printStackTrace();
            return null;
        }
    }

    private static JSONObject toJson(GamepadConfig config) {
        try {
            // org.json's put with a null value drops the key, so a null id or packageName is
            // simply absent from the JSON, and fromJson's isNull reads it back as null.
            JSONObject json = new JSONObject()
                    .put("id", config.id)
                    .put("packageName", config.packageName)
                    .put("titles", new JSONObject(config.titles))
                    .put("descriptions", new JSONObject(config.descriptions))
                    .put("version", config.version)
                    .put("lastModifiedTime", config.lastModifiedTime);
            JSONArray joysticks = new JSONArray();
            for (JoystickConfig joystick : config.joystickConfigs) {
                joysticks.put(new JSONObject().put("type", joystick.type).put("x", joystick.x)
                        .put("y", joystick.y).put("radius", joystick.radius));
            }
            JSONArray keys = new JSONArray();
            for (KeyConfig key : config.keyConfigs) {
                keys.put(new JSONObject().put("type", key.type).put("key", key.key)
                        .put("x", key.x).put("y", key.y));
            }
            return json.put("joystickConfigs", joysticks).put("keyConfigs", keys);
        } catch (JSONException e) {
            // put(double) rejects NaN and infinite values; the JSONException is rethrown unchecked
            // so insert and update need no throws clause.
            throw new IllegalArgumentException(e); // only non-finite coordinates get here
        }
    }

    private static GamepadConfig fromJson(String text) throws JSONException {
        JSONObject json = new JSONObject(text);
        GamepadConfig config = new GamepadConfig();
        // isNull is true for a missing key as well as for JSON null, so both give a null id.
        config.id = json.isNull("id") ? null : json.getString("id");
        config.packageName = json.isNull("packageName") ? null : json.getString("packageName");
        readStrings(json.optJSONObject("titles"), config.titles);
        readStrings(json.optJSONObject("descriptions"), config.descriptions);
        // Missing version or lastModifiedTime read as 0.
        config.version = json.optInt("version");
        config.lastModifiedTime = json.optLong("lastModifiedTime");
        JSONArray joysticks = json.optJSONArray("joystickConfigs");
        // A missing array adds nothing, but in each element the type, x, y and radius are
        // required; getInt and getDouble throw otherwise.
        for (int i = 0; joysticks != null && i < joysticks.length(); i++) {
            JSONObject o = joysticks.getJSONObject(i);
            config.joystickConfigs.add(new JoystickConfig(o.getInt("type"), (float) o.getDouble("x"),
                    (float) o.getDouble("y"), (float) o.getDouble("radius")));
        }
        JSONArray keys = json.optJSONArray("keyConfigs");
        for (int i = 0; keys != null && i < keys.length(); i++) {
            JSONObject o = keys.getJSONObject(i);
            // A null key is written as an absent field and read back here as null; coordinates are
            // narrowed from double to float.
            config.keyConfigs.add(new KeyConfig(o.getInt("type"), o.isNull("key") ? null : o.getString("key"),
                    (float) o.getDouble("x"), (float) o.getDouble("y")));
        }
        return config;
    }

    private static void readStrings(JSONObject json, Map<String, String> into) throws JSONException {
        if (json == null) {
            return;
        }
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // Entries are added to the config's existing map, replacing any value with the same
            // key.
            into.put(key, json.getString(key));
        }
    }
}

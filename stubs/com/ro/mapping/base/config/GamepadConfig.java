// Stand-in for the key-mapping SDK's GamepadConfig: one key-mapping config (data only).
package com.ro.mapping.base.config;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GamepadConfig {

    public String id;
    /** The app the config is for; null for a global config. */
    public String packageName;
    /** Language ("default", "en", ...) to title. */
    public Map<String, String> titles = new LinkedHashMap<>();
    public Map<String, String> descriptions = new LinkedHashMap<>();
    public int version;
    public List<JoystickConfig> joystickConfigs = new ArrayList<>();
    public List<KeyConfig> keyConfigs = new ArrayList<>();
    public long lastModifiedTime;

    public void addTitleAndDescription(String lang, String title, String description) {
        titles.put(lang, title);
        descriptions.put(lang, description);
    }
}

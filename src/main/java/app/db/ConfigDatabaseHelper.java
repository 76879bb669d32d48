/*
 * Persists game configs and per-app settings in SQLite. Config rows are ordered by a position that
 * insertConfig sets to one past the package's current maximum, and a null or empty package name
 * selects global rows, whose package_name IS NULL. getConfigForPackage joins config_list to
 * last_config to find the config id last chosen for a package. Each application_config save first
 * runs a matching query, then updates when a row exists or inserts one; queries return -1 for no
 * row or a failed read and -2 for a row whose column is NULL.
 */
package app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

//
// 数据库助手：
// 1. config_list 存储游戏的配置内容，last_config 记录每个包名最后使用的配置id。
// 2. application_config 存储每个应用的控制器风格、性能模式、风扇模式、自定义风扇速度和触发输入模式。
//
public class ConfigDatabaseHelper extends SQLiteOpenHelper {
    /**
     * These table and column names must match the CREATE statements in onCreate; the trigger
     * column has no constant and is spelled out as a literal wherever it is used.
     */
    public static final String CONFIG_LIST_TABLE = "config_list";
    public static final String APPLICATION_CONFIG_LIST_TABLE = "application_config";
    public static final String CONFIG_CONTENT = "content";
    public static final String CONFIG_POSITION = "position";
    public static final String CONFIG_LIST_ID = "id";
    public static final String CONTROLLER_STYLE = "controller_style";
    public static final String CUSTOM_FAN_SPEED = "custom_fan_speed";
    public static final String PERFORMANCE_MODE = "performance_mode";
    public static final String FAN_MODE = "fan_mode";
    public static final String LAST_CONFIG_TABLE = "last_config";
    public static final String DATABASE_NAME = "configs.db";
    public static final String PACKAGE_NAME = "package_name";
    /**
     * Raising VERSION runs onUpgrade, whose steps go by oldVersion and by newVersion 9 or 11.
     */
    private static final int VERSION = 11;
    /**
     * Used only to show a Toast when a save method catches an error.
     */
    private final Context context;

    /**
     * 数据库处理程序
     *
     * @param context 上下文
     */
    public ConfigDatabaseHelper(Context context) {
        // Passes no cursor factory; the first getWritableDatabase or getReadableDatabase call
        // opens the file and runs onCreate or onUpgrade as needed.
        super(context, DATABASE_NAME, null, VERSION);
        this.context = context;
    }


    /**
     * 删除配置
     *
     * @param id 字符串id
     */
    public void deleteConfig(String id) {
        SQLiteDatabase db = getWritableDatabase();
        // Removes only the config_list row; a last_config row naming this id stays, and
        // getConfigForPackage then finds no match for that package and returns null.
        db.delete(CONFIG_LIST_TABLE, CONFIG_LIST_ID + "=?", new String[]{id});
    }

    /**
     * 删除当前配置
     *
     * @param packageName 包名
     */
    public void deleteLastConfig(String packageName) {
        SQLiteDatabase db = getWritableDatabase();
        // Without a last_config row, getConfigForPackage returns null for this package.
        db.delete(LAST_CONFIG_TABLE, PACKAGE_NAME + "=?", new String[]{packageName});
    }

    /**
     * 插入配置
     *
     * @param id          字符串id
     * @param packageName 包名
     * @param content     内容
     */
    public void insertConfig(String id, String packageName, String content) {
        ContentValues values = new ContentValues();

        values.put(CONFIG_LIST_ID, id);
        values.put(PACKAGE_NAME, packageName);
        // Appends after the package's configs: with positions 1 and 2 already stored,
        // getMaxPosition gives 2 and this row gets 3.
        values.put(CONFIG_POSITION, getMaxPosition(packageName) + 1);
        values.put(CONFIG_CONTENT, content);
        SQLiteDatabase db = getWritableDatabase();
        // id is the primary key and content is NOT NULL, so a duplicate id or null content makes
        // the insert fail; SQLiteDatabase.insert reports that by returning -1 rather than
        // throwing.
        db.insert(CONFIG_LIST_TABLE, null, values);
    }

    /**
     * 保存控制器风格
     *
     * @param packageName  包名
     * @param controllerMode 控制器模式
     */
    public void saveControllerStyle(String packageName, int controllerMode) {
        try {
            SQLiteDatabase db = getWritableDatabase();
            // Only -1 means no row: a row that exists with a NULL controller_style reads as -2 and
            // takes the update branch, so a package never gets a second row.
            int style = queryControllerStyle(packageName);
            ContentValues values = new ContentValues();
            if (style != -1) {
                values.put(CONTROLLER_STYLE, controllerMode);
                // Updates only this column, leaving the package's other settings as they are.
                db.update(APPLICATION_CONFIG_LIST_TABLE, values, PACKAGE_NAME + "=?", new String[]{packageName});
            } else {
                values.put(PACKAGE_NAME, packageName);
                values.put(CONTROLLER_STYLE, controllerMode);
                db.insert(APPLICATION_CONFIG_LIST_TABLE, null, values);
            }
        } catch (Exception e) {
            // Errors are shown and logged but not rethrown, so callers cannot tell a failed save
            // from a good one.
            Toast.makeText(context, "controllerStyle -- Database operation error!", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    /**
     * 保存风扇模式
     */
    public void saveFanMode(String packageName, int fanMode) {
        try {
            SQLiteDatabase db = getWritableDatabase();
            // Same row-exists test as saveControllerStyle, read through fan_mode.
            int mode = queryFanMode(packageName);
            ContentValues values = new ContentValues();
            if (mode != -1) {
                values.put(FAN_MODE, fanMode);
                db.update(APPLICATION_CONFIG_LIST_TABLE, values, PACKAGE_NAME + "=?", new String[]{packageName});
            } else {
                values.put(PACKAGE_NAME, packageName);
                values.put(FAN_MODE, fanMode);
                db.insert(APPLICATION_CONFIG_LIST_TABLE, null, values);
            }
        } catch (Exception e) {
            Toast.makeText(context, "fanMode -- Database operation error!", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    /**
     * 保存自定义风扇速度
     */
    public void saveCustomFanSpeed(String packageName, int speed) {
        try {
            SQLiteDatabase db = getWritableDatabase();
            // Every query method returns -1 only when the package has no row, so reading fan_mode
            // here still decides update versus insert for custom_fan_speed.
            int mode = queryFanMode(packageName);
            ContentValues values = new ContentValues();
            if (mode != -1) {
                values.put(CUSTOM_FAN_SPEED, speed);
                db.update(APPLICATION_CONFIG_LIST_TABLE, values, PACKAGE_NAME + "=?", new String[]{packageName});
            } else {
                values.put(PACKAGE_NAME, packageName);
                values.put(CUSTOM_FAN_SPEED, speed);
                db.insert(APPLICATION_CONFIG_LIST_TABLE, null, values);
            }
        } catch (Exception e) {
            Toast.makeText(context, "fanMode -- Database operation error!", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    /**
     * 保存性能模式
     */
    public void savePerformanceMode(String packageName, int performanceMode) {
        try {
            SQLiteDatabase db = getWritableDatabase();
            int mode = queryPerformanceMode(packageName);
            ContentValues values = new ContentValues();
            if (mode != -1) {
                values.put(PERFORMANCE_MODE, performanceMode);
                db.update(APPLICATION_CONFIG_LIST_TABLE, values, PACKAGE_NAME + "=?", new String[]{packageName});
            } else {
                values.put(PACKAGE_NAME, packageName);
                values.put(PERFORMANCE_MODE, performanceMode);
                db.insert(APPLICATION_CONFIG_LIST_TABLE, null, values);
            }
        } catch (Exception e) {
            Toast.makeText(context, "performanceMode -- Database operation error!", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    /**
     * 保存触发模式
     *
     * @param packageName 包名
     * @param triggerMode 触发模式
     */
    public void saveTriggerInputMode(String packageName, int triggerMode) {
        try {
            SQLiteDatabase db = getWritableDatabase();
            int mode = queryTriggerInputMode(packageName);
            ContentValues values = new ContentValues();
            if (mode != -1) {
                // The column name is a literal and must keep the spelling used in onCreate and
                // onUpgrade.
                values.put("triiger_input_mode", triggerMode);
                db.update(APPLICATION_CONFIG_LIST_TABLE, values, PACKAGE_NAME + "=?", new String[]{packageName});
            } else {
                values.put(PACKAGE_NAME, packageName);
                values.put("triiger_input_mode", triggerMode);
                db.insert(APPLICATION_CONFIG_LIST_TABLE, null, values);
            }
        } catch (Exception e) {
            Toast.makeText(context, "triggerInputMode -- Database operation error!", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    /**
     * 查询控制器风格
     *
     * @param packageName 包名
     * @return int
     */
    public int queryControllerStyle(String packageName) {
        // -1 remains when no row matches or the query throws, so callers see both cases the same
        // way.
        int controllerStyle = -1;
        Cursor cursor = null;
        try {
            // Opens for writing although it only reads, which can run onCreate or onUpgrade like
            // any open.
            SQLiteDatabase db = getWritableDatabase();
            cursor = db.query(APPLICATION_CONFIG_LIST_TABLE, new String[]{CONTROLLER_STYLE},
                    PACKAGE_NAME + "=?", new String[]{packageName}, null, null, null);
            // package_name is the primary key, so there is at most one row to read.
            if (cursor.moveToFirst()) {
                if (cursor.isNull(0)) {
                    // -2 marks a package row whose column was never set, as when only another
                    // setting was saved for it.
                    controllerStyle = -2;
                } else
                    controllerStyle = cursor.getInt(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return controllerStyle;
    }

    /**
     * 风扇模式查询
     *
     * @param packageName 包名
     * @return int
     */
    public int queryFanMode(String packageName) {
        // Returns -1 for no row or an error, -2 for a NULL fan_mode, else the stored value.
        int fanMode = -1;
        Cursor cursor = null;
        try {
            SQLiteDatabase db = getWritableDatabase();
            String table = APPLICATION_CONFIG_LIST_TABLE;
            String[] columns = {FAN_MODE};
            String selection = PACKAGE_NAME + "=?";
            String[] selectionArgs = {packageName};
            cursor = db.query(table, columns, selection, selectionArgs, null, null, null);

            if (cursor.moveToFirst()) {
                if (cursor.isNull(0)) {
                    fanMode = -2;
                } else {
                    fanMode = cursor.getInt(0);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return fanMode;
    }

    /**
     * 查询自定义风扇速度
     *
     * @param packageName 包名
     * @return int
     */public int queryCustomFanSpeed(String packageName) {
        // A row created by saveFanMode alone has a NULL custom_fan_speed, so this returns -2 for
        // it.
        int speed = -1;
        Cursor cursor = null;
        try {
            SQLiteDatabase db = getWritableDatabase();
            String table = APPLICATION_CONFIG_LIST_TABLE;
            String[] columns = {CUSTOM_FAN_SPEED};
            String selection = PACKAGE_NAME + "=?";
            String[] selectionArgs = {packageName};
            cursor = db.query(table, columns, selection, selectionArgs, null, null, null);

            if (cursor.moveToFirst()) {
                if (cursor.isNull(0)) {
                    speed = -2;
                } else {
                    speed = cursor.getInt(0);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return speed;
    }

    /**
     * 查询性能模式
     *
     * @param packageName 包名
     * @return int
     */
    public int queryPerformanceMode(String packageName) {
        int performanceMode = -1;
        Cursor cursor = null;
        try {
            SQLiteDatabase db = getWritableDatabase();
            String table = APPLICATION_CONFIG_LIST_TABLE;
            String[] columns = {PERFORMANCE_MODE};
            String selection = PACKAGE_NAME + "=?";
            String[] selectionArgs = {packageName};
            cursor = db.query(table, columns, selection, selectionArgs, null, null, null);

            if (cursor.moveToFirst()) {
                if (cursor.isNull(0)) {
                    performanceMode = -2;
                } else {
                    performanceMode = cursor.getInt(0);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return performanceMode;
    }

    /**
     * 查询触发输入模式
     *
     * @param packageName 包名
     * @return int
     */
    public int queryTriggerInputMode(String packageName) {
        // Reads the literal trigger column; results follow the same -1, -2 or stored-value rule as
        // the other queries.
        int triggerInputMode = -1;
        Cursor cursor = null;
        try {
            SQLiteDatabase db = getWritableDatabase();
            String table = APPLICATION_CONFIG_LIST_TABLE;
            String[] columns = {"triiger_input_mode"};
            String selection = PACKAGE_NAME + "=?";
            String[] selectionArgs = {packageName};
            cursor = db.query(table, columns, selection, selectionArgs, null, null, null);
            if (cursor.moveToFirst()) {
                if (cursor.isNull(0)) {
                    triggerInputMode = -2;
                } else {
                    triggerInputMode = cursor.getInt(0);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return triggerInputMode;
    }


    /**
     * 获取配置内容
     *
     * @param id 字符串id
     * @return {@link String}
     */
    public String getConfigContent(String id) {
        String content = null;

        SQLiteDatabase db = getReadableDatabase();
        // id is the primary key, so the position ordering sorts at most one row; null is returned
        // when the id is absent.
        Cursor cursor = db.query(CONFIG_LIST_TABLE, new String[]{CONFIG_CONTENT},
                CONFIG_LIST_ID + "=?", new String[]{id}, null, null, CONFIG_POSITION);

        try {
            if (cursor.moveToFirst()) {
                content = cursor.getString(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return content;
    }

    /**
     * 获取配置内容
     *
     * @param packageName 包名
     * @return {@link List<String>}
     */
    public List<String> getConfigContents(String packageName) {
        // A null or empty name means the global configs, stored with a NULL package_name; IS NULL
        // has no placeholder, so no selection arguments are passed.
        boolean global = TextUtils.isEmpty(packageName);
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query(CONFIG_LIST_TABLE, new String[]{CONFIG_CONTENT},
                global ? PACKAGE_NAME + " IS NULL" : PACKAGE_NAME + "=?",
                global ? null : new String[]{packageName},
                null,
                null,
                CONFIG_POSITION);

        ArrayList<String> list = new ArrayList<>();
        try {
            // Pre-sizes the list to the row count before reading.
            list.ensureCapacity(cursor.getCount());
            // The cursor starts before the first row, so moveToNext visits every row in position
            // order; no rows yields an empty list.
            while (cursor.moveToNext()) {
                list.add(cursor.getString(0));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return list;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // 创建配置表
        String CONFIG_LIST_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS config_list (" +
                "id VARCHAR(100) PRIMARY KEY," +
                "package_name VARCHAR(100)," +
                "position INTEGER," +
                "content TEXT NOT NULL)" +
                ";";
        // content is NOT NULL, so a config without content cannot be stored.
        db.execSQL(CONFIG_LIST_TABLE_CREATE);

        // 创建上次配置表
        String LAST_CONFIG_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS last_config (" +
                "package_name VARCHAR(100) PRIMARY KEY," +
                "id VARCHAR(100))" +
                ";";
        // package_name as primary key keeps one last-config id per package, which setLastConfig's
        // replace relies on.
        db.execSQL(LAST_CONFIG_TABLE_CREATE);

        String APPLICATION_CONFIG_LIST_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS application_config (" +
                "package_name VARCHAR(100) PRIMARY KEY," +
                "controller_style INTEGER," +
                "performance_mode INTEGER," +
                "fan_mode INTEGER," +
                "custom_fan_speed INTEGER," +
                "triiger_input_mode INTEGER)" +
                ";";
        // One row per package holds all its settings; columns not yet saved stay NULL, which the
        // query methods report as -2.
        db.execSQL(APPLICATION_CONFIG_LIST_TABLE_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A database from before version 6 gets the table first; the later steps then add the
        // columns it lacks.
        Log.d("gameAssistant","onUpgrade newVersion = " + newVersion);
        // Creates the table with only three columns; an upgrade to 11 then adds the rest. Example:
        // version 5 to 11 runs this, then both ALTER steps under oldVersion < 9, then the
        // custom_fan_speed step, ending with the same columns onCreate makes.
        if (oldVersion < 6) {
            String APPLICATION_CONFIG_LIST_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS application_config (" +
                    "package_name VARCHAR(100) PRIMARY KEY," +
                    "controller_style INTEGER," +
                    "triiger_input_mode INTEGER)" +
                    ";";
            db.execSQL(APPLICATION_CONFIG_LIST_TABLE_CREATE);
        }
        // Steps run only for a target of exactly 9 or 11; any other newVersion runs just the check
        // above.
        if (newVersion == 9) {
            Log.d("GameAssistance","onUpgrade newVersion = " + newVersion);
            db.execSQL("ALTER TABLE application_config ADD COLUMN performance_mode INTEGER;");
            db.execSQL("ALTER TABLE application_config ADD COLUMN fan_mode INTEGER;");
            ContentValues values = new ContentValues();
            ContentValues triggerValues = new ContentValues();
            values.put(CONTROLLER_STYLE,-2);
            triggerValues.put("triiger_input_mode",-2);
            // Rewrites a stored 3 to -2 in both columns, the same value the query methods return
            // for a NULL column. Example: controller_style 3 becomes -2, while 0 or 1 is kept.
            db.update(APPLICATION_CONFIG_LIST_TABLE, values, CONTROLLER_STYLE + "=?", new String[]{"3"});
            db.update(APPLICATION_CONFIG_LIST_TABLE, triggerValues, "triiger_input_mode" + "=?", new String[]{"3"});
        } else if(newVersion == 11){
            // A failing statement is caught and printed, and the steps after it in this block are
            // skipped, yet onUpgrade still returns normally.
            try {
                // Repeats the version 9 steps for a database from before version 9, which lacks
                // their columns.
                if (oldVersion < 9) {
                    db.execSQL("ALTER TABLE application_config ADD COLUMN performance_mode INTEGER;");
                    db.execSQL("ALTER TABLE application_config ADD COLUMN fan_mode INTEGER;");
                    ContentValues values = new ContentValues();
                    ContentValues triggerValues = new ContentValues();
                    values.put(CONTROLLER_STYLE,-2);
                    triggerValues.put("triiger_input_mode",-2);
                    db.update(APPLICATION_CONFIG_LIST_TABLE, values, CONTROLLER_STYLE + "=?", new String[]{"3"});
                    db.update(APPLICATION_CONFIG_LIST_TABLE, triggerValues, "triiger_input_mode" + "=?", new String[]{"3"});
                }
                // Runs for every upgrade to 11, whatever oldVersion was, after the older steps.
                db.execSQL("ALTER TABLE application_config ADD COLUMN custom_fan_speed INTEGER;");
            }catch (Exception exception){
                exception.printStackTrace();
            }
        }
    }

    /**
     * Left empty, so opening with a lower VERSION keeps the stored schema instead of
     * SQLiteOpenHelper's default of throwing.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * 计数配置
     *
     * @param packageName 包名
     * @return int
     */
    public int countConfigs(String packageName) {

        boolean global = TextUtils.isEmpty(packageName);
        SQLiteDatabase db = getReadableDatabase();
        // COUNT(*) returns exactly one row, so the ordering has no effect and moveToFirst succeeds
        // whenever the query runs.
        Cursor cursor = db.query(CONFIG_LIST_TABLE, new String[]{"COUNT(*)"},
                global ? PACKAGE_NAME + " IS NULL" : PACKAGE_NAME + "=?",
                global ? null : new String[]{packageName},
                null,
                null,
                CONFIG_POSITION);

        int count = 0;
        try {
            if (cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return count;
    }

    /**
     * 获取最大位置
     *
     * @param packageName 包名
     * @return int
     */
    public int getMaxPosition(String packageName) {
        boolean global = TextUtils.isEmpty(packageName);
        SQLiteDatabase db = getReadableDatabase();
        // MAX(position) also yields one row; insertConfig adds one to this result to place a new
        // config last.
        Cursor cursor = db.query(CONFIG_LIST_TABLE, new String[]{"MAX(position)"},
                global ? PACKAGE_NAME + " IS NULL" : PACKAGE_NAME + "=?",
                global ? null : new String[]{packageName},
                null,
                null,
                CONFIG_POSITION);

        int maxPosition = 0;
        try {
            if (cursor.moveToFirst()) {
                maxPosition = cursor.getInt(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return maxPosition;
    }

    /**
     * 获取包的配置
     *
     * @param packageName 包名
     * @return {@link String}
     */
    public String getConfigForPackage(String packageName) {
        String content = null;

        SQLiteDatabase db = getReadableDatabase();
        // The WHERE on last_config.package_name keeps only config rows matched by that package's
        // last_config id, so the left join acts as an inner one; with no mapping or a deleted
        // config the result is null.
        Cursor cursor = db.query(CONFIG_LIST_TABLE + " LEFT JOIN " + LAST_CONFIG_TABLE +
                        " ON config_list.id=last_config.id",
                new String[]{CONFIG_LIST_TABLE + '.' + CONFIG_CONTENT},
                LAST_CONFIG_TABLE + '.' + PACKAGE_NAME + "=?", new String[]{packageName},
                null, null, CONFIG_LIST_TABLE + '.' + CONFIG_POSITION);

        try {
            if (cursor.moveToFirst()) {
                content = cursor.getString(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return content;
    }

    /**
     * 更新配置内容
     *
     * @param id 字符串id
     * @param json json
     */
    public void updateConfigContent(String id, String json) {
        ContentValues values = new ContentValues();

        values.put(CONFIG_CONTENT, json);
        SQLiteDatabase db = getWritableDatabase();
        // Changes only content; package and position stay, and an unknown id updates nothing.
        db.update(CONFIG_LIST_TABLE, values, CONFIG_LIST_ID + "=?", new String[]{id});
    }


    /**
     * 设置最后一个配置
     *
     * @param packageName 包名
     * @param newConfig   新的配置
     */
    public void setLastConfig(String packageName, String newConfig) {
        ContentValues values = new ContentValues();
        values.put(CONFIG_LIST_ID, newConfig);
        values.put(PACKAGE_NAME, packageName);
        SQLiteDatabase db = getWritableDatabase();
        // replace deletes any last_config row with the same package_name before inserting, so each
        // package keeps only its newest choice.
        db.replace(LAST_CONFIG_TABLE, null, values);

    }


}

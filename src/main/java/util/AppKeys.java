/*
 * Supplies the analytics key and secret as constants, with no lookup or storage behind them.
 */
package util;

/**
 * The analytics key and secret. No real key is known, so none is held: both are empty and the
 * analytics stand-in sends nothing anyway.
 */
public final class AppKeys {

    private AppKeys() {
    }

    public static String getAppKey() {
        return "";
    }

    public static String getAppSecret() {
        return "";
    }
}

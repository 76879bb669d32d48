// Stand-in for the vendor analytics SDK: accepts its init call and records and sends nothing.
package analytics;

import android.content.Context;

public final class Analytics {

    private Analytics() {
    }

    public static void init(Context context, String key, String secret, String channel, Object options) {
    }
}

// Stand-in for android.support.v7.app.AppCompatDelegate: keeps the app's default night mode, which AppCompatActivity applies.
package android.support.v7.app;

import android.content.res.Configuration;

public abstract class AppCompatDelegate {

    /** Left to the system's own configuration here (the library picks by time of day). */
    public static final int MODE_NIGHT_AUTO = 0;
    public static final int MODE_NIGHT_NO = 1;
    public static final int MODE_NIGHT_YES = 2;

    private static int defaultNightMode = -1;

    /** Takes effect for activities created from now on. */
    public static void setDefaultNightMode(int mode) {
        defaultNightMode = mode;
    }

    /**
     * The configuration that forces the stored mode on an activity, or null when the system's
     * own night flag is kept.
     */
    static Configuration nightOverride() {
        int night;
        if (defaultNightMode == MODE_NIGHT_YES) night = Configuration.UI_MODE_NIGHT_YES;
        else if (defaultNightMode == MODE_NIGHT_NO) night = Configuration.UI_MODE_NIGHT_NO;
        else return null;
        Configuration c = new Configuration();
        c.uiMode = night;
        return c;
    }
}

// Stand-in for android.support.v7.app.AppCompatActivity: a framework Activity with the default night mode applied and a support FragmentManager.
package android.support.v7.app;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.support.v4.app.FragmentManager;

public class AppCompatActivity extends Activity {

    private FragmentManager supportFragments;

    /** The night flag is fixed before any resource is read, so "-night" resources follow it. */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        Configuration night = AppCompatDelegate.nightOverride();
        if (night != null) applyOverrideConfiguration(night);
    }

    public FragmentManager getSupportFragmentManager() {
        if (supportFragments == null) supportFragments = new FragmentManager(getFragmentManager());
        return supportFragments;
    }
}

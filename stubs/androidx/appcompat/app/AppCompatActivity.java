// Stand-in for androidx.appcompat's AppCompatActivity: a plain android.app.Activity whose
// "support" action bar is the platform action bar set from a Toolbar (the app theme has no
// window action bar). onCreate also starts ProcessLifecycleOwner's tracking of the process.
package androidx.appcompat.app;

import android.app.Activity;
import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.ProcessLifecycleOwner;

public class AppCompatActivity extends Activity {
    private ActionBar supportActionBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ProcessLifecycleOwner.init(getApplication());
    }

    public void setSupportActionBar(Toolbar toolbar) {
        // Throws IllegalStateException when the window already has an action bar.
        setActionBar(toolbar);
        supportActionBar = null;
    }

    public ActionBar getSupportActionBar() {
        android.app.ActionBar platformBar = getActionBar();
        if (platformBar == null) {
            return null;
        }
        if (supportActionBar == null || !supportActionBar.wraps(platformBar)) {
            supportActionBar = new ActionBar(platformBar);
        }
        return supportActionBar;
    }

    public void supportInvalidateOptionsMenu() {
        invalidateOptionsMenu();
    }
}

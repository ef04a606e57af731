/*
 * Builds a two-line screen in code: the app name, then a version line that versionText builds from
 * the installed package's info and formats through one string resource.
 */
package de.zallarex.castbrowsernexusplayer;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Shows the app's name and its version (versionName and versionCode of the package).
 */
public class AboutActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.about_screen_title);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(32, 32, 32, 32);

        TextView name = new TextView(this);
        name.setText(R.string.app_name);
        name.setTextSize(22);
        layout.addView(name);

        TextView version = new TextView(this);
        version.setText(versionText());
        layout.addView(version);

        setContentView(layout);
    }

    private String versionText() {
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            long code;
            // From Android P (API 28) the full long version code is read; older releases only have
            // the int field.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                code = info.getLongVersionCode();
            } else {
                code = info.versionCode;
            }
            // A missing versionName becomes "" so the formatted line never shows the word null.
            String name = info.versionName == null ? "" : info.versionName;
            return getString(R.string.about_screen_version, name, code);
        } catch (PackageManager.NameNotFoundException e) {
            // If the package info cannot be found, a fixed unknown-version string replaces the
            // whole line.
            return getString(R.string.about_screen_version_unknown);
        }
    }
}

/*
 * Builds a scrolling form in code, one control per preference, grouped under section headers. Each
 * control is filled from the default SharedPreferences and writes its key back with apply on every
 * change. Whether a paid control is enabled comes from isUnlocked, which checks the premium flag
 * computed once in onCreate and the control's own purchase key. Listeners are attached only after
 * the initial value is set, so opening the screen writes nothing.
 */
package de.zallarex.castbrowsernexusplayer;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import app.license.LicenseCheck;

/**
 * The user's choices that MainActivity reads from the default SharedPreferences, each saved
 * as soon as it changes. A paid option can be changed only while the user counts as premium
 * ("iabPurchasedPremium" or the "ultimate" app, as in MainActivity) or its own purchase key is
 * true; otherwise its control is shown disabled.
 * Extras: "defaultHomepageUrl" (the homepage when none is saved) and "currentWebpageUrl"
 * (offered as the homepage).
 */
public class SettingsActivity extends Activity {

    /**
     * Package-visible, so other classes in this package can use the same premium flag name.
     */
    static final String PREMIUM_KEY = "iabPurchasedPremium";

    /** The playbar step choices; the pref "playbarInterval" holds the index. */
    private static final int[] PLAYBAR_SECONDS = {10, 20, 30};

    private SharedPreferences prefs;

    /**
     * Computed once in onCreate; a purchase made while this screen is open does not unlock its
     * controls until the screen is created again.
     */
    private boolean premium;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.settings_screen_title);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Either the stored premium flag or a positive result from LicenseCheck makes every paid
        // option changeable.
        premium = prefs.getBoolean(PREMIUM_KEY, false) || LicenseCheck.checkPurchaseStatus(getApplicationContext());

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(32, 16, 32, 16);

        addHeader(layout, R.string.settings_screen_section_browser);
        // Both ad blocker switches share one purchase key, so owning it unlocks the two together.
        addSwitch(layout, "adBlockerEnabled", false, R.string.settings_screen_adblocker, "iabPurchasedAdBlocker");
        addSwitch(layout, "adBlockerAIEnabled", false, R.string.settings_screen_adblocker_ai, "iabPurchasedAdBlocker");
        addSwitch(layout, "useragentEnabled", false, R.string.settings_screen_useragent, "iabPurchasedUseragent");
        addSwitch(layout, "browserClearHistoryFlag", false, R.string.settings_screen_clear_history, null);

        addHeader(layout, R.string.settings_screen_section_homepage);
        addSwitch(layout, "homepageSaveOnExitEnabled", false, R.string.settings_screen_homepage_save_on_exit, "iabPurchasedHomepage");
        addHomepage(layout);

        addHeader(layout, R.string.settings_screen_section_cast);
        // Auto-connect and analytics default to on; every other switch defaults to off when its
        // key was never saved.
        addSwitch(layout, "autoconnectEnabled", true, R.string.settings_screen_autoconnect, null);
        addSwitch(layout, "playbarEnabled", false, R.string.settings_screen_playbar, "iabPurchasedPlaybar");
        addPlaybarInterval(layout);

        addHeader(layout, R.string.settings_screen_section_privacy);
        addSwitch(layout, "analyticsEnabled", true, R.string.settings_screen_analytics, null);

        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(layout);
        setContentView(scrollView);
    }

    /**
     * The gating rule: an option with a purchase key can be changed only while premium or
     * that purchase is owned; an option without one (null) always can.
     */
    private boolean isUnlocked(String purchaseKey) {
        // A purchase key that was never stored reads as false, which means locked.
        return purchaseKey == null
                || premium
                || prefs.getBoolean(purchaseKey, false);
    }

    private void addHeader(LinearLayout layout, int textId) {
        TextView header = new TextView(this);
        header.setText(textId);
        header.setTextSize(18);
        header.setPadding(0, 24, 0, 8);
        layout.addView(header);
    }

    private void addSwitch(LinearLayout layout, final String key, boolean defaultValue, int textId, String purchaseKey) {
        CheckBox checkBox = new CheckBox(this);
        checkBox.setText(textId);
        checkBox.setChecked(prefs.getBoolean(key, defaultValue));
        // A locked switch still shows its stored value; it just cannot be toggled.
        checkBox.setEnabled(isUnlocked(purchaseKey));
        // Attached after setChecked, so the initial value is not written back.
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                prefs.edit().putBoolean(key, isChecked).apply();
            }
        });
        layout.addView(checkBox);
    }

    private void addPlaybarInterval(LinearLayout layout) {
        TextView label = new TextView(this);
        label.setText(R.string.settings_screen_playbar_interval);
        layout.addView(label);

        boolean unlocked = isUnlocked("iabPurchasedPlaybar");
        // Stores an index into PLAYBAR_SECONDS, not seconds; the default 1 means 20 seconds.
        int index = prefs.getInt("playbarInterval", 1);
        // A stored index outside 0..2, such as 3 or -1, falls back to 1, so buttonIds below is
        // never indexed out of range.
        if (index < 0 || index >= PLAYBAR_SECONDS.length) {
            index = 1;
        }
        RadioGroup group = new RadioGroup(this);
        group.setOrientation(RadioGroup.HORIZONTAL);
        final int[] buttonIds = new int[PLAYBAR_SECONDS.length];
        for (int i = 0; i < PLAYBAR_SECONDS.length; i++) {
            RadioButton button = new RadioButton(this);
            // Generated ids are unique in the view tree, so the RadioGroup can tell its buttons
            // apart and the listener can map a checked id back to its index.
            buttonIds[i] = View.generateViewId();
            button.setId(buttonIds[i]);
            button.setText(getString(R.string.settings_screen_seconds, PLAYBAR_SECONDS[i]));
            button.setEnabled(unlocked);
            group.addView(button);
        }
        // Checked before the listener is set, so the restored choice is not saved again.
        group.check(buttonIds[index]);
        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Scans for the position of the checked id; checking the third button, for
                // example, stores 2.
                for (int i = 0; i < buttonIds.length; i++) {
                    if (buttonIds[i] == checkedId) {
                        prefs.edit().putInt("playbarInterval", i).apply();
                    }
                }
            }
        });
        layout.addView(group);
    }

    /** The homepage URL; an empty field removes the saved one, so the default applies. */
    private void addHomepage(LinearLayout layout) {
        TextView label = new TextView(this);
        label.setText(R.string.settings_screen_homepage_url);
        layout.addView(label);

        boolean unlocked = isUnlocked("iabPurchasedHomepage");
        String defaultUrl = getIntent().getStringExtra("defaultHomepageUrl");
        final EditText urlField = new EditText(this);
        urlField.setSingleLine(true);
        urlField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        // The field shows the saved homepage, otherwise the default passed in, otherwise nothing.
        urlField.setText(prefs.getString("homepageSavedUrl", defaultUrl == null ? "" : defaultUrl));
        urlField.setEnabled(unlocked);
        // Added after setText, so prefilling the field with the default URL does not store it as
        // the saved homepage.
        urlField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String url = s.toString().trim();
                // Whitespace-only input counts as empty and removes the key instead of storing a
                // blank URL.
                if (url.length() == 0) {
                    prefs.edit().remove("homepageSavedUrl").apply();
                } else {
                    prefs.edit().putString("homepageSavedUrl", url).apply();
                }
            }
        });
        layout.addView(urlField);

        final String currentUrl = getIntent().getStringExtra("currentWebpageUrl");
        // The button is offered only for an http or https page URL.
        if (currentUrl != null && (currentUrl.startsWith("http://") || currentUrl.startsWith("https://"))) {
            Button useCurrent = new Button(this);
            useCurrent.setText(R.string.settings_screen_homepage_use_current);
            useCurrent.setEnabled(unlocked);
            useCurrent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Setting the text fires afterTextChanged above, and that is what saves the
                    // URL.
                    urlField.setText(currentUrl);
                }
            });
            layout.addView(useCurrent);
        }
    }
}

// Stand-in for androidx.appcompat's ActionBar: a thin wrapper around the platform
// android.app.ActionBar with the setters the app calls.
package androidx.appcompat.app;

public class ActionBar {
    private final android.app.ActionBar platformBar;
    private boolean titleSet;

    ActionBar(android.app.ActionBar platformBar) {
        this.platformBar = platformBar;
    }

    boolean wraps(android.app.ActionBar bar) {
        return platformBar == bar;
    }

    public void setDisplayUseLogoEnabled(boolean useLogo) {
        platformBar.setDisplayUseLogoEnabled(useLogo);
    }

    public void setDisplayShowHomeEnabled(boolean showHome) {
        platformBar.setDisplayShowHomeEnabled(showHome);
    }

    public void setDisplayShowTitleEnabled(boolean showTitle) {
        platformBar.setDisplayShowTitleEnabled(showTitle);
    }

    public void setTitle(CharSequence title) {
        titleSet = true;
        platformBar.setTitle(title);
    }

    public void setSubtitle(CharSequence subtitle) {
        platformBar.setSubtitle(subtitle);
    }

    // The window's title: shown as the bar's title only while no title was set explicitly.
    public void setWindowTitle(CharSequence title) {
        if (!titleSet) {
            platformBar.setTitle(title);
        }
    }
}

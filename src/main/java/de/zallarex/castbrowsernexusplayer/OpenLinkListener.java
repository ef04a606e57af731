/*
 * Neutral button of the cast prompt: it clears the pending-cast flag, puts the link in the URL
 * field and loads it through the activity's normal input path.
 */
package de.zallarex.castbrowsernexusplayer;

import android.content.DialogInterface;

class OpenLinkListener implements DialogInterface.OnClickListener {
    final CastPromptDialog dialog;

    OpenLinkListener(CastPromptDialog castPromptDialog) {
        this.dialog = castPromptDialog;
    }

    public void onClick(DialogInterface dialogInterface, int i) {
        this.dialog.activity.castRequested = false;
        MainActivity.urlField.setText(this.dialog.link);
        this.dialog.activity.loadUrlFromInput(false, true, false);
    }
}

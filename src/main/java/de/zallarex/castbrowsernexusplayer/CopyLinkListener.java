/*
 * Negative button of the cast prompt: it clears the pending-cast flag, then has the activity copy
 * the prompt's link to the clipboard.
 */
package de.zallarex.castbrowsernexusplayer;

import android.content.DialogInterface;

class CopyLinkListener implements DialogInterface.OnClickListener {
    final CastPromptDialog dialog;

    CopyLinkListener(CastPromptDialog castPromptDialog) {
        this.dialog = castPromptDialog;
    }

    public void onClick(DialogInterface dialogInterface, int i) {
        this.dialog.activity.castRequested = false;
        this.dialog.activity.copyToClipboard(this.dialog.link);
    }
}

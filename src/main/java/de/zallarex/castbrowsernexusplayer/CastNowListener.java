package de.zallarex.castbrowsernexusplayer;

import android.content.DialogInterface;

/**
 * Clears the prompt flag, then casts the link, with false as castNow's second argument.
 */
class CastNowListener implements DialogInterface.OnClickListener {
    final CastPromptDialog dialog;

    CastNowListener(CastPromptDialog castPromptDialog) {
        this.dialog = castPromptDialog;
    }

    public void onClick(DialogInterface dialogInterface, int i) {
        this.dialog.activity.castRequested = false;
        CastPromptDialog castPromptDialog = this.dialog;
        castPromptDialog.activity.castVideo(castPromptDialog.link, false);
    }
}

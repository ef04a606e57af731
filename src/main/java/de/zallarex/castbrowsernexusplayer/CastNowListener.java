package de.zallarex.castbrowsernexusplayer;

import android.content.DialogInterface;

/**
 * Clears the prompt flag, then casts the link, with false as castVideo's second argument.
 */
class CastNowListener implements DialogInterface.OnClickListener {
    final CastPromptDialog dialog;

    CastNowListener(CastPromptDialog castPromptDialog) {
        this.dialog = castPromptDialog;
    }

    public void onClick(DialogInterface dialogInterface, int i) {
        this.dialog.activity.castRequested = false;
        this.dialog.activity.castVideo(this.dialog.link, false);
    }
}

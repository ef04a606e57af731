package de.zallarex.castbrowsernexusplayer;

import android.content.DialogInterface;

/**
 * Back or an outside tap clears castRequested so the prompt counts as closed.
 */
class ResetOnCancelListener implements DialogInterface.OnCancelListener {
    final CastPromptDialog dialog;

    ResetOnCancelListener(CastPromptDialog castPromptDialog) {
        this.dialog = castPromptDialog;
    }

    public void onCancel(DialogInterface dialogInterface) {
        this.dialog.activity.castRequested = false;
    }
}

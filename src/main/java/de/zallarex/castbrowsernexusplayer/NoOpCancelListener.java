/*
 * Cancel handler for the quality picker that does nothing, so back or an outside tap just closes
 * it without casting.
 */
package de.zallarex.castbrowsernexusplayer;

import android.content.DialogInterface;

class NoOpCancelListener implements DialogInterface.OnCancelListener {
    final QualityPickerDialog dialog;

    NoOpCancelListener(QualityPickerDialog qualityPickerDialog) {
        this.dialog = qualityPickerDialog;
    }

    public void onCancel(DialogInterface dialogInterface) {
    }
}

/*
 * Cancel button of the quality picker: it only dismisses the dialog and touches no playback flags.
 */
package de.zallarex.castbrowsernexusplayer;

import android.content.DialogInterface;

class DismissClickListener implements DialogInterface.OnClickListener {
    final QualityPickerDialog dialog;

    DismissClickListener(QualityPickerDialog qualityPickerDialog) {
        this.dialog = qualityPickerDialog;
    }

    public void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
    }
}

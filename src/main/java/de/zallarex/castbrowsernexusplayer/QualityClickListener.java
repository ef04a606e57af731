package de.zallarex.castbrowsernexusplayer;

import android.content.DialogInterface;

import app.license.NetworkStatus;

/**
 * Maps picker row positions to cast actions. The offsets must match the rows built in
 * QualityPickerDialog.run.
 */
class QualityClickListener implements DialogInterface.OnClickListener {
    final QualityPickerDialog dialog;

    QualityClickListener(QualityPickerDialog qualityPickerDialog) {
        this.dialog = qualityPickerDialog;
    }

    public void onClick(DialogInterface dialogInterface, int i) {
        // Item 0 is the header, 1 is adaptive quality, 2-4 are the expert options when shown, variants follow
        if (NetworkStatus.isGooglePlayServicesAvailable2(MainActivity.appContext)) {
            // Expert rows set their flag, then cast the playlist URL just like adaptive quality.
            if (i == 2) {
                this.dialog.activity.hlsTsSegments = true;
            }
            if (i == 3) {
                this.dialog.activity.hlsFmp4Segments = true;
            }
            if (i == 4) {
                this.dialog.activity.audioOnly = true;
            }
            if (i == 1 || i == 2 || i == 3 || i == 4) {
                QualityPickerDialog qualityPickerDialog = this.dialog;
                qualityPickerDialog.activity.playOnCast(qualityPickerDialog.url, true, false, true);
                return;
            }
            QualityPickerDialog qualityPickerDialog2 = this.dialog;
            // Five fixed rows come first, so row 5 is variants[0].
            qualityPickerDialog2.activity.playOnCast(((MainActivity.StreamVariant) qualityPickerDialog2.variants.get(i - 5)).getUrl(), true, false, true);
        } else if (i == 1) {
            QualityPickerDialog qualityPickerDialog3 = this.dialog;
            qualityPickerDialog3.activity.playOnCast(qualityPickerDialog3.url, true, false, true);
        } else {
            QualityPickerDialog qualityPickerDialog4 = this.dialog;
            qualityPickerDialog4.activity.playOnCast(((MainActivity.StreamVariant) qualityPickerDialog4.variants.get(i - 2)).getUrl(), true, false, true);
        }
    }
}

/*
 * Turns a tapped picker row into a playOnCast call. The row offset is chosen by the same Play
 * Services check the picker used to build its rows, so both checks must agree or variant indices
 * shift.
 */
package de.zallarex.castbrowsernexusplayer;

import android.content.DialogInterface;

import app.license.NetworkStatus;

class QualityClickListener implements DialogInterface.OnClickListener {
    final QualityPickerDialog dialog;

    QualityClickListener(QualityPickerDialog qualityPickerDialog) {
        this.dialog = qualityPickerDialog;
    }

    public void onClick(DialogInterface dialogInterface, int which) {
        // Item 0 is the header, 1 is adaptive quality, 2-4 are the expert options when shown, variants follow
        if (NetworkStatus.isGooglePlayServicesAvailable(MainActivity.appContext)) {
            if (which == 2) {
                this.dialog.activity.hlsTsSegments = true;
            }
            if (which == 3) {
                this.dialog.activity.hlsFmp4Segments = true;
            }
            if (which == 4) {
                this.dialog.activity.audioOnly = true;
            }
            if (which == 1 || which == 2 || which == 3 || which == 4) {
                // This listener only sets the flags and never clears them.
                this.dialog.activity.playOnCast(this.dialog.url, true, false, true);
                return;
            }
            // With the five fixed rows, which 5 plays variants.get(0) and which 6 plays
            // variants.get(1).
            this.dialog.activity.playOnCast(this.dialog.variants.get(which - 5).getUrl(), true, false, true);
        } else if (which == 1) {
            this.dialog.activity.playOnCast(this.dialog.url, true, false, true);
        } else {
            // With two fixed rows, which 2 plays variants.get(0).
            this.dialog.activity.playOnCast(this.dialog.variants.get(which - 2).getUrl(), true, false, true);
        }
    }
}

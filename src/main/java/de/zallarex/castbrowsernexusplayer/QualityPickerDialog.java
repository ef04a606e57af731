/*
 * Builds and shows the HLS quality picker: a header row, an adaptive-quality row, three expert
 * rows when Play Services is available, then one row per variant in list order. The labels feed
 * QualityAdapter for drawing. QualityClickListener repeats the Play Services check to map a tapped
 * row back to a variant. url is the playlist cast for the fixed rows.
 */
package de.zallarex.castbrowsernexusplayer;

import android.app.AlertDialog;
import android.util.Log;
import android.view.WindowManager;

import java.util.ArrayList;

import app.license.NetworkStatus;

class QualityPickerDialog implements Runnable {
    final MainActivity activity;
    final ArrayList<MainActivity.StreamVariant> variants;
    final String url;

    QualityPickerDialog(MainActivity mainActivity, ArrayList<MainActivity.StreamVariant> variants, String url) {
        this.activity = mainActivity;
        this.variants = variants;
        this.url = url;
    }

    public void run() {
        try {
            // Like the cast prompt, it builds on the static application context; a
            // BadTokenException from show() is only logged.
            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.appContext);
            builder.setTitle(this.activity.getResources().getString(R.string.cast_hls_quality_picker_title));
            ArrayList<String> labels = new ArrayList<>();
            labels.add(this.activity.getResources().getString(R.string.cast_hls_quality_picker_msg));
            labels.add(this.activity.getResources().getString(R.string.cast_hls_quality_picker_adaptive_quality));
            // This check sets the five-row or two-row prefix that QualityClickListener relies on.
            if (NetworkStatus.isGooglePlayServicesAvailable(MainActivity.appContext)) {
                labels.add(this.activity.getResources().getString(R.string.cast_hls_quality_picker_expert1));
                labels.add(this.activity.getResources().getString(R.string.cast_hls_quality_picker_expert2));
                labels.add(this.activity.getResources().getString(R.string.cast_hls_quality_picker_expert3));
            }
            for (int i = 0; i < this.variants.size(); i++) {
                // Each row shows the variant's resolution and bitrate, or the bitrate alone.
                labels.add(this.variants.get(i).getLabel());
            }
            // The same list goes in as both the adapter's items and its labels.
            QualityAdapter qualityAdapter = new QualityAdapter(this, MainActivity.appContext, R.layout.select_dialog_item_cast, labels, labels);
            builder.setNegativeButton(this.activity.getResources().getString(R.string.cancel), new DismissClickListener(this));
            builder.setAdapter(qualityAdapter, new QualityClickListener(this));
            builder.setCancelable(true);
            builder.setOnCancelListener(new NoOpCancelListener(this));
            builder.create().show();
        } catch (WindowManager.BadTokenException unused) {
            Log.e("MainActivity", "Fail to display Dialog (BadTokenException)");
        }
    }
}

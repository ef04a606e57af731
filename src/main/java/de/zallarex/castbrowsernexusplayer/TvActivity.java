/*
 * Builds its whole view in code: a vertical layout with a 24 sp title and an 18 sp message below
 * it, and nothing the user can interact with.
 */
package de.zallarex.castbrowsernexusplayer;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Shown instead of the browser on a TV: tells the user that TV devices are not supported.
 */
public class TvActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(48, 48, 48, 48);

        TextView title = new TextView(this);
        title.setText(R.string.tv_unsupported_title);
        title.setTextSize(24);
        layout.addView(title);

        TextView message = new TextView(this);
        message.setText(R.string.tv_unsupported_msg);
        message.setTextSize(18);
        // Top padding alone, 24 px, separates the message from the title; the layout's own 48 px
        // padding frames both.
        message.setPadding(0, 24, 0, 0);
        layout.addView(message);

        setContentView(layout);
    }
}

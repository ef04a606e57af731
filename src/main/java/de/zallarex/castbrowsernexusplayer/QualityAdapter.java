/*
 * Draws the quality picker's rows from a list of labels. Row 0 is a header in medium text whose
 * click listener is set to null; every later row is an entry. Views are reused through a
 * ViewHolder kept in each view's tag. The two view types keep header and entry rows from being
 * recycled into each other, so the styling set for one type is never carried into the other.
 */
package de.zallarex.castbrowsernexusplayer;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

class QualityAdapter extends ArrayAdapter<String> {
    final QualityPickerDialog dialog;
    final ArrayList<String> items;
    /**
     * Scratch reference for the current getView call only; the lasting holder for each view lives
     * in that view's tag.
     */
    ViewHolder holder = null;

    /**
     * QualityPickerDialog passes the same list as objects and labels, and getView reads its text
     * from items.
     */
    QualityAdapter(QualityPickerDialog qualityPickerDialog, Context context, int resource, List<String> objects, ArrayList<String> labels) {
        super(context, resource, objects);
        this.dialog = qualityPickerDialog;
        this.items = labels;
    }

    class ViewHolder {
        public TextView titleView;

        ViewHolder() {
        }
    }

    public View getView(int position, View view, ViewGroup viewGroup) {
        LayoutInflater layoutInflater = (LayoutInflater) this.dialog.activity.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (view == null) {
            // Inflated with a null parent, so the list's layout parameters are not applied at
            // inflate time.
            view = layoutInflater.inflate(R.layout.select_dialog_item_cast, null);
            ViewHolder viewHolder = new ViewHolder();
            this.holder = viewHolder;
            viewHolder.titleView = view.findViewById(R.id.title);
            view.setTag(this.holder);
        } else {
            this.holder = (ViewHolder) view.getTag();
        }
        this.holder.titleView.setText(this.items.get(position));
        // Header row: on Honeycomb and later it may wrap over several lines with marquee
        // ellipsizing, and on every release it takes the medium text appearance.
        if (position == 0) {
            if (this.dialog.activity.sdkVersion >= Build.VERSION_CODES.HONEYCOMB) {
                this.holder.titleView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                this.holder.titleView.setSingleLine(false);
            }
            this.holder.titleView.setOnClickListener(null);
            this.holder.titleView.setTextAppearance(MainActivity.appContext, android.R.style.TextAppearance_Medium);
        } else {
            // Entry rows stay on one line with the middle elided, so a long label keeps both its
            // start and its end, and they take the action bar color.
            if (this.dialog.activity.sdkVersion >= Build.VERSION_CODES.HONEYCOMB) {
                this.holder.titleView.setEllipsize(TextUtils.TruncateAt.MIDDLE);
                this.holder.titleView.setSingleLine(true);
                this.holder.titleView.setMaxLines(1);
                this.holder.titleView.setTextColor(this.dialog.activity.getResources().getColor(R.color.actionbar));
            }
        }
        // On releases below Honeycomb, every row gets dark blue text instead.
        if (this.dialog.activity.sdkVersion < Build.VERSION_CODES.HONEYCOMB) {
            this.holder.titleView.setTextColor(this.dialog.activity.getResources().getColor(R.color.dark_blue));
        }
        return view;
    }

    /**
     * Two types match getItemViewType (0 for the header, 1 for every entry), so a recycled view
     * always comes from a row of the same kind.
     */
    public int getViewTypeCount() {
        return 2;
    }

    public int getItemViewType(int position) {
        return position == 0 ? 0 : 1;
    }
}

package de.zallarex.castbrowsernexusplayer;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for the quality picker. Row 0 is a header message, and the other rows are choices. items
 * holds the label shown for each row.
 */
class QualityAdapter extends ArrayAdapter<String> {
    final QualityPickerDialog dialog;
    final ArrayList items;
    ViewHolder holder = null;

    QualityAdapter(QualityPickerDialog qualityPickerDialog, Context context, int i, List list, ArrayList arrayList) {
        super(context, i, list);
        this.dialog = qualityPickerDialog;
        this.items = arrayList;
    }

    class ViewHolder {
        public TextView titleView;

        ViewHolder() {
        }
    }

    public View getView(int i, View view, ViewGroup viewGroup) {
        LayoutInflater layoutInflater = (LayoutInflater) this.dialog.activity.getApplicationContext().getSystemService("layout_inflater");
        if (view == null) {
            view = layoutInflater.inflate(R.layout.select_dialog_item_cast, (ViewGroup) null);
            ViewHolder viewHolder = new ViewHolder();
            this.holder = viewHolder;
            viewHolder.titleView = (TextView) view.findViewById(R.id.title);
            view.setTag(this.holder);
        } else {
            this.holder = (ViewHolder) view.getTag();
        }
        this.holder.titleView.setText((CharSequence) this.items.get(i));
        // Header row: wraps over several lines and uses the larger text style.
        if (i == 0) {
            if (this.dialog.activity.sdkVersion >= 11) {
                this.holder.titleView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                this.holder.titleView.setSingleLine(false);
            }
            // Setting a click listener, even a null one, makes the view clickable, so taps on the
            // header stay on the text view.
            this.holder.titleView.setOnClickListener((View.OnClickListener) null);
            this.holder.titleView.setTextAppearance(MainActivity.appContext, android.R.style.TextAppearance_Medium);
        } else {
            // Choice rows use one line with a middle ellipsis and the actionbar colour.
            if (this.dialog.activity.sdkVersion >= 11) {
                this.holder.titleView.setEllipsize(TextUtils.TruncateAt.MIDDLE);
                this.holder.titleView.setSingleLine(true);
                this.holder.titleView.setMaxLines(1);
                this.holder.titleView.setTextColor(this.dialog.activity.getResources().getColor(R.color.actionbar));
            }
        }
        MainActivity mainActivity = this.dialog.activity;
        // On releases below 11, every row gets dark blue text instead.
        if (mainActivity.sdkVersion < 11) {
            this.holder.titleView.setTextColor(mainActivity.getResources().getColor(R.color.dark_blue));
        }
        return view;
    }

    /**
     * Two view types keep the header's restyled view from being recycled into a choice row, and
     * the other way round.
     */
    public int getViewTypeCount() {
        return 2;
    }

    public int getItemViewType(int i) {
        return i == 0 ? 0 : 1;
    }
}

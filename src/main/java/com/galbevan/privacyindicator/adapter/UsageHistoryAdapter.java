/*
 * Renders usage-history records as RecyclerView rows and routes row gestures back to the owning
 * dialog. onBindViewHolder reads a record from the list the dialog shares with it, resolves the
 * label and icon through AppUtils, formats the start time and the duration, and hands the
 * resulting strings to the holder's bind. A tap on a row opens a confirmation that leads to the
 * app's settings page. A long press opens a delete confirmation that calls the dialog's
 * removeRecordAt with the row's current position. The adapter never changes the list itself, so
 * the dialog must notify it after each change.
 */
package com.galbevan.privacyindicator.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.galbevan.privacyindicator.R;
import com.galbevan.privacyindicator.dialog.UsageHistoryDialog;
import com.galbevan.privacyindicator.model.UsageHistory;
import com.galbevan.privacyindicator.util.AppUtils;

import java.text.SimpleDateFormat;
import java.util.List;

public class UsageHistoryAdapter extends RecyclerView.Adapter<UsageHistoryAdapter.UsageHistoryViewHolder> {

    /**
     * Same list instance the dialog fills and clears; the adapter reads it on every bind and for
     * the item count.
     */
    private List<UsageHistory> records;
    /**
     * Receives removeRecordAt calls when a long-press deletion is confirmed.
     */
    public UsageHistoryDialog listener;
    private Context context;

    public UsageHistoryAdapter(Context context, List<UsageHistory> records, UsageHistoryDialog listener) {
        this.context = context;
        this.records = records;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return records.size();
    }

    @Override
    public void onBindViewHolder(UsageHistoryAdapter.UsageHistoryViewHolder holder, int position) {
        if (records.size() > 0) {
            UsageHistory record = records.get(position);
            String appName = AppUtils.getAppLabel(context, record.getPackageName());
            String packageName = record.getPackageName();
            String indicatorType = record.getIndicatorType();
            long startTime = record.getStartTime();
            long endTime = record.getEndTime();
            Drawable icon = AppUtils.getAppIcon(context, packageName);
            // Formats the start time as two-digit day, short month name, two-digit year and
            // 12-hour time with an AM/PM marker, in the device's default locale.
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yy, hh:mm a");
            String date = dateFormat.format(startTime);
            // Only the difference between the record's two stored timestamps is shown; its unit
            // and wording are left to AppUtils.formatDuration.
            String duration = AppUtils.formatDuration(endTime - startTime);
            // Types that fail this check or match none of the three cases leave the duration text
            // without a prefix.
            if (AppUtils.isNotEmpty(indicatorType)) {
                // Prefix the duration with an icon for the kind of indicator
                switch (indicatorType) {
                    case "indicator_type_mic": {
                        duration = "\ud83c\udf99\ufe0f " + duration;
                        break;
                    }
                    case "indicator_type_camera": {
                        duration = "\ud83d\udcf7 " + duration;
                        break;
                    }
                    case "indicator_type_common": {
                        duration = "\ud83c\udfa5 " + duration;
                        break;
                    }
                }
            }
            holder.bind(icon, appName, packageName, date, duration);
        }
    }

    @Override
    public UsageHistoryAdapter.UsageHistoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row itself; the parent is still
        // passed so the row's layout params resolve against it.
        View cell = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_usage_history, parent, false);
        return new UsageHistoryViewHolder(cell);
    }

    public class UsageHistoryViewHolder extends RecyclerView.ViewHolder {

        public View rowView;
        public TextView appName, packageName, date, duration;
        public ImageView appImage;

        public UsageHistoryViewHolder(View rowView) {
            super(rowView);
            this.rowView = rowView;
            appImage = this.rowView.findViewById(R.id.app_image);
            appName = this.rowView.findViewById(R.id.app_name);
            packageName = this.rowView.findViewById(R.id.app_package);
            date = this.rowView.findViewById(R.id.date);
            duration = this.rowView.findViewById(R.id.duration);
        }

        /**
         * Listeners are replaced on every bind because holders are recycled; the click lambda
         * captures this bind's package name, so a reused holder never opens settings for its
         * previous record.
         */
        public void bind(Drawable icon, final String appNameTextValue, final String packageNameTextValue, String dateValue, String durationValue) {
            appImage.setImageDrawable(icon);
            appName.setText(appNameTextValue);
            packageName.setText(packageNameTextValue);
            date.setText(dateValue);
            duration.setText(durationValue);

            rowView.setOnClickListener(view -> showDisableDialog(packageNameTextValue, view));
            // showDeleteDialog returns true, so the long press is consumed and no ordinary click
            // follows it.
            rowView.setOnLongClickListener(view -> showDeleteDialog(view));

        }

        private void showDisableDialog(final String packageName, View view) {
            MaterialAlertDialogBuilder dialog = new MaterialAlertDialogBuilder(context);
            dialog.setTitle(context.getString(R.string.text_disable_permission));
            dialog.setMessage(context.getString(R.string.text_disable_permission_message));
            // Only the positive button acts; the negative button has a null listener, so pressing
            // it just closes the dialog.
            dialog.setPositiveButton(context.getString(R.string.text_disable), (dialogInterface, i) -> onDisableConfirmed(packageName, dialogInterface, i));
            dialog.setNegativeButton(context.getString(R.string.text_cancel), null);
            dialog.show();
        }

        private boolean showDeleteDialog(View view) {
            MaterialAlertDialogBuilder dialog = new MaterialAlertDialogBuilder(context);
            dialog.setTitle(context.getString(R.string.text_delete_history));
            dialog.setMessage(context.getString(R.string.text_delete_history_message));
            dialog.setPositiveButton(context.getString(R.string.text_delete), (dialogInterface, i) -> deleteRecord(dialogInterface, i));
            dialog.setNegativeButton(context.getString(R.string.text_cancel), null);
            dialog.show();
            return true;
        }

        private void onDisableConfirmed(String packageName, DialogInterface dialogInterface, int i) {
            // Hands the package to AppUtils to open its settings page; nothing in this code
            // changes the permission itself.
            AppUtils.openAppSettings(packageName, context);
        }

        private void deleteRecord(DialogInterface dialogInterface, int i) {
            // The position is read when the deletion is confirmed rather than when the row was
            // bound, so rows that moved after earlier removals still delete the record they show.
            listener.removeRecordAt(getAdapterPosition());
        }

    }

}

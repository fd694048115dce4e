/*
 * Shows stored usage-history records in a full-screen dialog with search, date filtering,
 * deletion, clearing and refresh. The constructor wires every view and listener, binds an adapter
 * to the shared records list and starts a LoadRecordsTask. That task reads all records off the
 * main thread, filters them by the lower-cased query, reverses them, caps free users at ten and
 * swaps them into the shared list on the main thread. Text edits, the search key, the date picker,
 * swipe-to-refresh and a preference change all lead to onRefresh, which empties the list and
 * starts a new load. Deletions update the list and adapter at once and remove rows from the
 * database in the background.
 */
package com.galbevan.privacyindicator.dialog;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.galbevan.privacyindicator.Database.PrivacyIndicatorDatabase;
import com.galbevan.privacyindicator.R;
import com.galbevan.privacyindicator.adapter.UsageHistoryAdapter;
import com.galbevan.privacyindicator.model.UsageHistory;
import com.galbevan.privacyindicator.util.AppUtils;
import com.galbevan.privacyindicator.util.PreferenceStore;
import com.galbevan.privacyindicator.util.SwipeToDeleteCallback;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

public class UsageHistoryDialog extends RecyclerView.OnScrollListener implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener,
        DialogInterface.OnDismissListener, SharedPreferences.OnSharedPreferenceChangeListener {

    private Context context;
    private LinearLayout blankWarningLayout, bannerContainer;
    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private RelativeLayout clearHistoryButton;
    private SwipeRefreshLayout swipeRefresh;
    private PrivacyIndicatorDatabase database;
    private UsageHistoryAdapter adapter;
    /**
     * Shared by reference with the adapter; every change here must be followed by a notify call on
     * the adapter, or the RecyclerView works from stale positions.
     */
    private List<UsageHistory> records;
    private EditText searchInput;
    /**
     * Lower-cased search text matched against package name, app label and formatted date; when it
     * fails AppUtils.isNotEmpty, every record passes the filter.
     */
    private String query;
    private ImageView calendarButton;
    private AdView adView;
    private PreferenceStore settings;
    public Dialog dialog;
    /**
     * Number of matches counted before the free-tier cap, so onScrolled can tell whether rows were
     * cut off.
     */
    private int resultCount;
    /**
     * Premium lifts the ten-row cap, hides the banner and suppresses the premium toast.
     */
    private boolean isPremium;

    public UsageHistoryDialog(Context context, boolean isPremium) {
        this.context = context;
        this.isPremium = isPremium;
        records = new ArrayList<>();
        settings = new PreferenceStore(context);
        database = PrivacyIndicatorDatabase.getInstance(this.context);
        dialog = new Dialog(this.context, R.style.UsageHistoryDialogTheme);
        dialog.setContentView(R.layout.dialog_usage_history);
        // The window fills the screen with a transparent background, so only the layout's own
        // backgrounds show.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setOnDismissListener(this);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        blankWarningLayout = dialog.findViewById(R.id.blank_warning_layout);
        recyclerView = dialog.findViewById(R.id.recycler_view);
        progressBar = dialog.findViewById(R.id.progress_bar);
        clearHistoryButton = dialog.findViewById(R.id.clear_history_button);
        swipeRefresh = dialog.findViewById(R.id.swipe_refresh);
        bannerContainer = dialog.findViewById(R.id.banner_container);
        searchInput = dialog.findViewById(R.id.search_input);
        calendarButton = dialog.findViewById(R.id.calendar_button);
        clearHistoryButton.setOnClickListener(this);
        calendarButton.setOnClickListener(this);
        swipeRefresh.setOnRefreshListener(this);
        searchInput.setOnEditorActionListener(editorActionListener);
        searchInput.addTextChangedListener(searchWatcher);
        // Lets a change to the app-foreground preference trigger a reload while this object is
        // registered.
        settings.preferences.registerOnSharedPreferenceChangeListener(this);
        // Hides the clear button when AppUtils reports a television device; premium status is not
        // consulted there.
        hideClearButtonIfPremium();
        // The adapter gets this object as its listener, so confirmed long-press deletions reach
        // removeRecordAt.
        adapter = new UsageHistoryAdapter(context, records, this);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(this);
        ItemTouchHelper.Callback callback = new SwipeToDeleteCallback(adapter, context);
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(callback);
        itemTouchHelper.attachToRecyclerView(recyclerView);
        // The first load starts before the dialog is shown, so rows may already be present when
        // showDialog runs.
        new LoadRecordsTask().execute();
        if (!isPremium) {
            loadBannerAd();
        } else {
            bannerContainer.setVisibility(View.GONE);
        }
    }

    private void clearDatabase() {
        // Called only from a background thread via onClearConfirmed, keeping the database work off
        // the main thread.
        database.usageHistoryDao().deleteAll();
    }

    private void loadBannerAd() {
        adView = new AdView(context, "YOUR_FACEBOOK_PLACEMENT_ID", AdSize.BANNER_HEIGHT_50);
        bannerContainer.addView(adView);
        adView.loadAd();
    }

    private void updateEmptyState() {
        // The empty state follows the shared list only, so a search with no matches shows the same
        // warning as an empty database.
        blankWarningLayout.setVisibility(records.size() == 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Collects matching records off the main thread in a list of its own, and puts them in the
     * shared list on the main thread, in place of what it held.
     */
    public class LoadRecordsTask extends AsyncTask<Void, Void, Void> {
        /**
         * Filled only in doInBackground and read only afterwards in onPostExecute, so the shared
         * list is never touched off the main thread.
         */
        private final List<UsageHistory> loadedRecords = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Each record is matched on three lower-cased keys; for example, the query "cam" keeps
            // a record whose package, label or date text contains "cam".
            for (UsageHistory record : database.usageHistoryDao().getAll()) {
                // The date key uses the same day-month-year pattern as showDatePicker, so a picked
                // day matches records that started on that day.
                SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yy");
                String date = dateFormat.format(record.getStartTime()).toLowerCase();

                String packageName = AppUtils.isNotEmpty(record.getPackageName()) ? record.getPackageName().toLowerCase() : "";
                String appName = AppUtils.isNotEmpty(AppUtils.getAppLabel(context, record.getPackageName())) ? AppUtils.getAppLabel(context, record.getPackageName()).toLowerCase() : "";
                // A record is skipped only when a query is set and none of the three keys contains
                // it.
                if (AppUtils.isNotEmpty(query) && !packageName.contains(query) && !appName.contains(query) && !date.contains(query)) {
                    continue;
                }
                loadedRecords.add(record);
            }

            // Counted before the cap so that onScrolled can see that more than ten records
            // matched.
            resultCount = loadedRecords.size();
            // Reverses the DAO's order, so the records it returns last come first.
            Collections.reverse(loadedRecords);

            // Free users only get a limited number of records
            if (!isPremium && loadedRecords.size() > 10) {
                // With 25 matches, indices 10 to 24 are cleared and the 10 newest rows remain.
                loadedRecords.subList(10, loadedRecords.size()).clear();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Runs on the main thread, after the background thread has finished filling its list.
            records.clear();
            records.addAll(loadedRecords);
            // The whole list was replaced, so the adapter is told that everything changed.
            adapter.notifyDataSetChanged();
            progressBar.setVisibility(View.GONE);
            // Stops the swipe spinner whichever path started the load.
            swipeRefresh.setRefreshing(false);
            updateEmptyState();
        }

    }

    /**
     * Routes keyboard editor actions to onSearchAction.
     */
    private TextView.OnEditorActionListener editorActionListener = (textView, actionId, keyEvent) -> onSearchAction(textView, actionId, keyEvent);

    private void showDatePicker() {
        // onDateChanged fires as soon as a day is picked in the calendar, and this override
        // applies the day and closes the picker right there.
        DatePickerDialog datePickerDialog = new DatePickerDialog(context) {
            @Override
            public void onDateChanged(@NonNull DatePicker view, int year, int month, int dayOfMonth) {
                Calendar calendar = Calendar.getInstance();
                calendar.set(year, month, dayOfMonth);
                SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yy");
                // setText fires the text watcher, which stores the field's lower-cased text back
                // into query, so the month abbreviation matches the lower-cased record date key;
                // onRefresh then runs the search once.
                query = sdf.format(calendar.getTime());
                searchInput.setText(query);
                searchInput.setSelection(query.length());
                onRefresh();
                dismiss();
            }
        };
        // No buttons: picking a date applies it right away
        datePickerDialog.setButton(DatePickerDialog.BUTTON_POSITIVE, null, (DialogInterface.OnClickListener) null);
        datePickerDialog.setButton(DatePickerDialog.BUTTON_NEGATIVE, null, (DialogInterface.OnClickListener) null);
        datePickerDialog.setButton(DatePickerDialog.BUTTON_NEUTRAL, null, (DialogInterface.OnClickListener) null);
        datePickerDialog.show();
    }

    private TextWatcher searchWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            // Typing only updates the query; a reload waits for the search key, except when the
            // field is emptied, which reloads at once with no filter.
            query = searchInput.getText().toString().toLowerCase();
            if (!AppUtils.isNotEmpty(query)) {
                onRefresh();
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }

    };

    private boolean onSearchAction(TextView v, int actionId, KeyEvent event) {
        // Returns true for the search action so the keyboard's default handling is skipped; an
        // empty query does nothing here because clearing the field has already reloaded.
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            if (AppUtils.isNotEmpty(query)) {
                onRefresh();
            }
            return true;
        }
        return false;
    }

    public void showDialog() {
        // The guard prevents calling show again while the dialog is already visible.
        if (!dialog.isShowing()) {
            dialog.show();
        }
    }

    @Override
    public void onRefresh() {
        // The old rows are cleared before the task runs, so they disappear while the progress bar
        // is shown.
        records.clear();
        adapter.notifyDataSetChanged();
        // Each call starts a new task; under AsyncTask's default serial executor the loads run one
        // after another, and the last onPostExecute decides the final list.
        new LoadRecordsTask().execute();
    }

    @Override
    public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
        if (!isPremium) {
            // canScrollVertically(1) is false at the bottom of the list; the toast repeats on
            // every scroll event there while more than ten records matched.
            if (!recyclerView.canScrollVertically(1)) {
                if (resultCount > 10) {
                    if (records.size() > 0) {
                        AppUtils.showToast(context, "\uD83D\uDC51 " + context.getString(R.string.text_premium_message_usage_history));
                    }
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.clear_history_button: {
                confirmClearHistory();
                break;
            }
            case R.id.calendar_button: {
                showDatePicker();
                break;
            }
        }
    }

    private void confirmClearHistory() {
        // The check is on the shown list, so a search with no matches gives the toast even when
        // the database holds rows.
        if (records.size() == 0) {
            AppUtils.showToast(context, context.getString(R.string.text_no_history_recorded));
        } else {
            MaterialAlertDialogBuilder dialog = new MaterialAlertDialogBuilder(context);
            dialog.setTitle(context.getString(R.string.text_clear_history));
            dialog.setMessage(context.getString(R.string.text_clear_history_confirmation_message));
            dialog.setPositiveButton(context.getString(R.string.text_clear), (dialogInterface, i) -> onClearConfirmed(dialogInterface, i));
            dialog.setNegativeButton(context.getString(R.string.text_cancel), null);
            // The dismiss listener runs after the positive button as well as on cancel, so the
            // adapter is notified after onClearConfirmed has emptied the list.
            dialog.setOnDismissListener(dialogInterface -> onClearDialogDismissed(dialogInterface));
            dialog.show();
        }
    }

    private void hideClearButtonIfPremium() {
        if (AppUtils.isTelevision(context)) {
            clearHistoryButton.setVisibility(View.GONE);
        }
    }

    private void onClearConfirmed(DialogInterface dialogInterface, int i) {
        // The database wipe runs on a background thread, while the shared list is cleared right
        // away on the main thread.
        AsyncTask.execute(() -> clearDatabase());
        records.clear();
    }

    private void onClearDialogDismissed(DialogInterface dialogInterface) {
        adapter.notifyDataSetChanged();
        updateEmptyState();
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        // adView is created only for free users, so it is null here for premium users.
        if (adView != null) {
            adView.destroy();
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        switch (key) {
            // Reloads only when this key changes and now reads true; every other key is ignored.
            case "com.example.privacyindicatorpref_app_foreground": {
                if (settings.getBoolean(key)) {
                    onRefresh();
                }
                break;
            }
        }
    }

    public void removeRecordAt(int position) {
        // The record is fetched before removal so the background delete still has the entity after
        // the list shifts.
        UsageHistory record = records.get(position);
        AsyncTask.execute(() -> deleteRecordFromDatabase(record));
        records.remove(record);
        // notifyItemRemoved lets that one row animate out instead of redrawing the whole list.
        adapter.notifyItemRemoved(position);
        updateEmptyState();
    }

    private void deleteRecordFromDatabase(UsageHistory record) {
        database.usageHistoryDao().delete(record);
    }

}

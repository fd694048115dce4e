/*
 * Starts MainActivity against stored records and drives the history dialog it shows. The tests
 * cover listing, the free-tier limit and premium, search by text and by date, deleting by long
 * press and by swipe, clearing, opening app settings, and reloading on return. Records are written
 * through TestSupport before startApp so that the dialog's first load sees them. settle follows
 * each action, because loads and deletes run as AsyncTasks whose results reach the list on the
 * main looper.
 */
package com.galbevan.privacyindicator.dialog;

import static com.galbevan.privacyindicator.TestSupport.closeDatabase;
import static com.galbevan.privacyindicator.TestSupport.installApp;
import static com.galbevan.privacyindicator.TestSupport.settle;
import static com.galbevan.privacyindicator.TestSupport.store;
import static com.galbevan.privacyindicator.TestSupport.storedRecords;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.provider.Settings;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.ads.AdView;
import com.galbevan.privacyindicator.MainActivity;
import com.galbevan.privacyindicator.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class UsageHistoryDialogTest {
    private static final String CAMERA_APP = "com.example.camera";
    private static final String RECORDER_APP = "com.example.recorder";

    private ActivityController<MainActivity> controller;
    private Dialog dialog;

    @Before
    public void setUp() {
        // Installed so the rows can show their labels.
        installApp(CAMERA_APP, "Camera App");
        installApp(RECORDER_APP, "Recorder");
    }

    @After
    public void tearDown() throws Exception {
        closeDatabase();
    }

    private static long time(int year, int month, int day, int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        // clear() zeroes the seconds and milliseconds, so each time falls exactly on the minute.
        // The month is 0-based, and the time zone is the default one.
        calendar.clear();
        calendar.set(year, month, day, hour, minute);
        return calendar.getTimeInMillis();
    }

    private void startApp() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        // The history dialog is the latest one that MainActivity opened.
        dialog = ShadowDialog.getLatestDialog();
    }

    private RecyclerView list() {
        return dialog.findViewById(R.id.recycler_view);
    }

    private View row(int position) {
        RecyclerView list = list();
        list.scrollToPosition(position);
        // Measured and laid out at 480 by 800 px so the scrolled-to row gets a view holder;
        // without a layout, findViewHolderForAdapterPosition returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(int position, int id) {
        return ((TextView) row(position).findViewById(id)).getText().toString();
    }

    private void confirmLatestDialog() throws Exception {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    @Test
    public void listShowsNewestFirstWithDetails() throws Exception {
        long older = time(2026, Calendar.MARCH, 5, 9, 30);
        long newer = time(2026, Calendar.MARCH, 6, 14, 15);
        // The older record runs 65 s, shown below as "1m 05s"; the newer one runs 5 s.
        store(RECORDER_APP, "indicator_type_mic", older, older + 65_000);
        store(CAMERA_APP, "indicator_type_camera", newer, newer + 5_000);

        startApp();

        assertEquals(2, list().getAdapter().getItemCount());
        // Stored second but listed first, because rows sort by newest start time; the name comes
        // from the installed label.
        assertEquals("Camera App", text(0, R.id.app_name));
        assertEquals(CAMERA_APP, text(0, R.id.app_package));
        // Uses the same pattern and default locale as the row, so the check holds in any time
        // zone.
        assertEquals(new SimpleDateFormat("dd MMM yy, hh:mm a").format(newer), text(0, R.id.date));
        // The duration is prefixed by a symbol for the indicator type.
        assertEquals("\ud83d\udcf7 5s", text(0, R.id.duration));
        assertEquals("Recorder", text(1, R.id.app_name));
        assertEquals("\ud83c\udf99\ufe0f 1m 05s", text(1, R.id.duration));
        // The blank warning hides when there are rows.
        assertEquals(View.GONE, dialog.findViewById(R.id.blank_warning_layout).getVisibility());
    }

    @Test
    public void freeTierShowsTenNewestAndPremiumShowsAll() throws Exception {
        for (int i = 1; i <= 12; i++) {
            // The records start 1, 2, ..., 12 minutes after the epoch, and each lasts 1 s.
            store(CAMERA_APP, "indicator_type_camera", i * 60_000L, i * 60_000L + 1000);
        }

        startApp();

        // The free dialog keeps the ten newest: rows 0 to 9 hold starts at minutes 12 down to 3,
        // so minutes 1 and 2 are dropped.
        assertEquals(10, list().getAdapter().getItemCount());
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yy, hh:mm a");
        assertEquals(dateFormat.format(12 * 60_000L), text(0, R.id.date));
        assertEquals(dateFormat.format(3 * 60_000L), text(9, R.id.date));
        // The free tier also shows a premium toast and puts an ad view first in the banner.
        assertEquals("\ud83d\udc51 " + dialog.getContext().getString(R.string.text_premium_message_usage_history), ShadowToast.getTextOfLatestToast());
        LinearLayout banner = dialog.findViewById(R.id.banner_container);
        assertTrue(banner.getChildAt(0) instanceof AdView);

        // Built by hand with the premium flag; settle lets its own load finish.
        UsageHistoryDialog premium = new UsageHistoryDialog(controller.get(), true);
        settle();
        assertEquals(12, ((RecyclerView) premium.dialog.findViewById(R.id.recycler_view)).getAdapter().getItemCount());
        // Premium hides the banner container.
        assertEquals(View.GONE, premium.dialog.findViewById(R.id.banner_container).getVisibility());
    }

    @Test
    public void searchFiltersByPackageAndByPickedDate() throws Exception {
        store(CAMERA_APP, "indicator_type_camera", time(2020, Calendar.JANUARY, 10, 8, 0), time(2020, Calendar.JANUARY, 10, 8, 1));
        store(RECORDER_APP, "indicator_type_mic", time(2020, Calendar.FEBRUARY, 20, 8, 0), time(2020, Calendar.FEBRUARY, 20, 8, 1));
        store(RECORDER_APP, "indicator_type_mic", time(2020, Calendar.MARCH, 30, 8, 0), time(2020, Calendar.MARCH, 30, 8, 1));
        startApp();
        EditText search = dialog.findViewById(R.id.search_input);

        // Upper case still matches "com.example.camera", so the search ignores case and matches on
        // the package.
        search.setText("CAMERA");
        // The search runs on the keyboard's search action.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        settle();
        assertEquals(1, list().getAdapter().getItemCount());
        assertEquals(CAMERA_APP, text(0, R.id.app_package));

        // Clearing the text brings all three rows back without a search action.
        search.setText("");
        settle();
        assertEquals(3, list().getAdapter().getItemCount());

        dialog.findViewById(R.id.calendar_button).performClick();
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).getDatePicker().updateDate(2020, Calendar.FEBRUARY, 20);
        settle();
        assertEquals(1, list().getAdapter().getItemCount());
        assertEquals(RECORDER_APP, text(0, R.id.app_package));
    }

    @Test
    public void longPressDeleteAndSwipeRemoveRows() throws Exception {
        store(CAMERA_APP, "indicator_type_camera", 1000, 2000);
        store(RECORDER_APP, "indicator_type_mic", 3000, 4000);
        startApp();

        // Row 0 is the recorder record, because it starts later; a long press asks whether to
        // delete it.
        row(0).performLongClick();
        confirmLatestDialog();
        assertEquals(1, list().getAdapter().getItemCount());
        assertEquals(CAMERA_APP, text(0, R.id.app_package));
        // The record is deleted from the database too, not only from the list.
        assertEquals(CAMERA_APP, storedRecords().get(0).getPackageName());
        assertEquals(1, storedRecords().size());

        // The swipe callback that the dialog attached to the list.
        Field callback = ItemTouchHelper.class.getDeclaredField("mCallback");
        callback.setAccessible(true);
        ((ItemTouchHelper.Callback) callback.get(list().getItemDecorationAt(0)))
                .onSwiped(list().findViewHolderForAdapterPosition(0), ItemTouchHelper.LEFT);
        settle();
        // The list is empty after both deletes, and the blank warning shows.
        assertEquals(0, list().getAdapter().getItemCount());
        assertTrue(storedRecords().isEmpty());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.blank_warning_layout).getVisibility());
    }

    @Test
    public void clearEmptiesScreenAndDatabase() throws Exception {
        store(CAMERA_APP, "indicator_type_camera", 1000, 2000);
        store(RECORDER_APP, "indicator_type_mic", 3000, 4000);
        startApp();

        // Clear asks for confirmation before emptying both the list and the database.
        dialog.findViewById(R.id.clear_history_button).performClick();
        confirmLatestDialog();
        assertEquals(0, list().getAdapter().getItemCount());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.blank_warning_layout).getVisibility());
        assertTrue(storedRecords().isEmpty());
    }

    @Test
    public void emptyHistoryShowsBlankWarningAndClearSaysSo() throws Exception {
        startApp();

        assertEquals(0, list().getAdapter().getItemCount());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.blank_warning_layout).getVisibility());
        // With nothing stored, clear shows a toast instead of a confirmation.
        dialog.findViewById(R.id.clear_history_button).performClick();
        assertEquals(dialog.getContext().getString(R.string.text_no_history_recorded), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void disableOpensTheAppsSettings() throws Exception {
        store(CAMERA_APP, "indicator_type_camera", 1000, 2000);
        startApp();

        // A plain click offers to disable the app's access; confirming opens the system details
        // screen for that package.
        row(0).performClick();
        confirmLatestDialog();

        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        // The data URI is "package:" plus the package name, as openAppSettings builds it.
        assertEquals("package:" + CAMERA_APP, intent.getDataString());
    }

    @Test
    public void returningToTheAppReloadsNewRecords() throws Exception {
        store(CAMERA_APP, "indicator_type_camera", 1000, 2000);
        startApp();

        // Pausing flips the app_foreground flag to false and resuming flips it back. The record
        // stored in between must show first after the reload.
        controller.pause();
        store(RECORDER_APP, "indicator_type_mic", 3000, 4000);
        controller.resume();
        settle();

        assertEquals(2, list().getAdapter().getItemCount());
        assertEquals(RECORDER_APP, text(0, R.id.app_package));

        // Two returns whose loads overlap: each row still shows once.
        CountDownLatch busy = new CountDownLatch(1);
        // Blocks the serial AsyncTask queue, so the loads from the two returns below wait and then
        // run back to back.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                busy.await();
            } catch (InterruptedException ignored) {
            }
        });
        for (int i = 0; i < 2; i++) {
            controller.pause();
            controller.resume();
        }
        busy.countDown();
        settle();
        // Still two rows, so overlapping loads do not add the same records twice.
        assertEquals(2, list().getAdapter().getItemCount());
    }
}

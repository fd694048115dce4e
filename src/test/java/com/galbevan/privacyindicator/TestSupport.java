/*
 * Shared helpers for the tests. inBackground runs a Callable on a one-off thread and waits for it,
 * and storedRecords and store reach the app's DAO that way. settle waits for queued AsyncTasks and
 * the main-looper work they post. closeDatabase drops the database singleton between tests, and
 * installApp registers a fake package with chosen permissions. closeDatabase calls settle first,
 * so no task is still writing when the database closes.
 */
package com.galbevan.privacyindicator;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Looper;

import com.galbevan.privacyindicator.Database.PrivacyIndicatorDatabase;
import com.galbevan.privacyindicator.model.UsageHistory;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * What the tests share: Room refuses the main thread, the app's AsyncTasks run on real threads,
 * and the database is a singleton that outlives one test.
 */
public final class TestSupport {

    private TestSupport() {
    }

    /** Runs the work on another thread and returns its result. */
    public static <T> T inBackground(Callable<T> work) throws Exception {
        // A new executor for each call; shutdown in finally lets its thread end once the work is
        // done.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            // Waits at most 10 s, then throws TimeoutException; an exception thrown by the work
            // comes back wrapped in ExecutionException.
            return executor.submit(work).get(10, TimeUnit.SECONDS);
        } finally {
            executor.shutdown();
        }
    }

    public static List<UsageHistory> storedRecords() throws Exception {
        return inBackground(() -> database().usageHistoryDao().getAll());
    }

    public static void store(String packageName, String type, long startTime, long endTime) throws Exception {
        inBackground(() -> {
            // Id 0 lets the database assign the key, as the database test shows.
            database().usageHistoryDao().insert(new UsageHistory(0, startTime, endTime, packageName, type));
            return null;
        });
    }

    /**
     * Waits until AsyncTask's serial queue, which all the app's tasks use, has run what it holds,
     * then runs what they posted to the main looper. A second round takes tasks queued from there.
     */
    public static void settle() throws InterruptedException {
        for (int round = 0; round < 2; round++) {
            CountDownLatch queueDone = new CountDownLatch(1);
            // SERIAL_EXECUTOR runs one task at a time in order, so this countdown runs only after
            // every task queued before it.
            AsyncTask.SERIAL_EXECUTOR.execute(queueDone::countDown);
            if (!queueDone.await(10, TimeUnit.SECONDS)) {
                throw new AssertionError("AsyncTask queue still busy");
            }
            // Runs onPostExecute callbacks and anything else the finished tasks posted to the main
            // thread.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Closes the app's database and forgets it, so the next test opens its own file. */
    public static void closeDatabase() throws Exception {
        settle();
        // The private static field is read directly, so the check does not go through getInstance.
        Field instance = PrivacyIndicatorDatabase.class.getDeclaredField("instance");
        instance.setAccessible(true);
        if (instance.get(null) != null) {
            database().close();
            // Clearing the field makes the next getInstance build a new database.
            instance.set(null, null);
        }
    }

    public static void installApp(String packageName, String label, String... requestedPermissions) {
        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = packageName;
        // With no permissions passed, this is an empty array rather than null.
        packageInfo.requestedPermissions = requestedPermissions;
        packageInfo.applicationInfo = new ApplicationInfo();
        packageInfo.applicationInfo.packageName = packageName;
        // The package manager returns this as the app's label, which getAppLabel reads.
        packageInfo.applicationInfo.nonLocalizedLabel = label;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(packageInfo);
    }

    private static PrivacyIndicatorDatabase database() {
        return PrivacyIndicatorDatabase.getInstance(RuntimeEnvironment.getApplication());
    }
}

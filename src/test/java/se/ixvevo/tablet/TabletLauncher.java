package se.ixvevo.tablet;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The app's start here, with Robolectric as Android's part:
 * mvn -q test -Dtest=TabletLauncher [-Dfiles=a.pdf,b.png] [-Dcode=XXXX-XXXX-XXXX] [-Dsend=N]
 * It starts TabletActivity from the launcher's intent, or from a share of the named files that Files
 * serves as the sharing app would, on Wi-Fi with discovery pointed at this machine, lets the background
 * work finish and prints the screen. -Dcode types that one-time code and pairs; -Dsend chooses entry N
 * under "Spara under" (0 is the file library) and sends.
 */
@RunWith(RobolectricTestRunner.class)
public class TabletLauncher {
    static final String AUTHORITY = "se.ixvevo.tablet.shared";

    @Test
    public void start() {
        String files = System.getProperty("files", "");
        Activity activity = launch(files.isEmpty() ? main() : share(files.split(","))).get();
        if (!System.getProperty("code", "").isEmpty()) {
            ((EditText) find(activity.getWindow().getDecorView(), "Engångskod")).setText(System.getProperty("code"));
            click(activity, "Parkoppla");
        }
        if (!System.getProperty("send", "").isEmpty()) {
            destinations(activity).setSelection(Integer.parseInt(System.getProperty("send")));
            click(activity, "Skicka till IxveVo");
        }
        System.out.println(screen(activity));
    }

    /** The launcher's intent. */
    static Intent main() { return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER); }

    /** Starts the activity as Android does, on Wi-Fi, with the sharing app, and waits for its background work. */
    static ActivityController<TabletActivity> launch(Intent intent) {
        System.setProperty(LanTransport.DISCOVERY, "127.0.0.1");
        wifi(true);
        Robolectric.setupContentProvider(Files.class, AUTHORITY);
        ActivityController<TabletActivity> controller = Robolectric.buildActivity(TabletActivity.class, intent).setup();
        settle(controller.get());
        return controller;
    }

    /** The app's pairing settings. */
    static SharedPreferences preferences() { return RuntimeEnvironment.getApplication().getSharedPreferences("local-pairing-v2", 0); }

    static void wifi(boolean on) {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Activity.CONNECTIVITY_SERVICE);
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }

    /** A share of the files from another app: ACTION_SEND for one, ACTION_SEND_MULTIPLE for several. */
    static Intent share(String... paths) {
        ArrayList<Uri> uris = new ArrayList<>();
        for (String path : paths) uris.add(uri(path));
        if (uris.size() == 1) return new Intent(Intent.ACTION_SEND).setType("*/*").putExtra(Intent.EXTRA_STREAM, uris.get(0));
        return new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
    }

    static Uri uri(String path) { return Uri.parse("content://" + AUTHORITY + new File(path).getAbsolutePath()); }

    static void click(Activity activity, String text) {
        find(activity.getWindow().getDecorView(), text).performClick();
        settle(activity);
    }

    /** The "Spara under" list, the view after its label. */
    static Spinner destinations(Activity activity) {
        TextView label = find(activity.getWindow().getDecorView(), "Spara under");
        ViewGroup parent = (ViewGroup) label.getParent();
        return (Spinner) parent.getChildAt(parent.indexOfChild(label) + 1);
    }

    /** Runs the main thread until no background job is left; the picker button is disabled while one runs. */
    static void settle(Activity activity) {
        View choose = find(activity.getWindow().getDecorView(), "Välj PDF eller bilder");
        long end = System.currentTimeMillis() + 60000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (choose == null || choose.isEnabled() || activity.isFinishing()) return;
            try { Thread.sleep(10); } catch (InterruptedException exception) { throw new AssertionError(exception); }
        } while (System.currentTimeMillis() < end);
        throw new AssertionError("The background work did not end.");
    }

    /** The first text view whose text or hint starts with the given text. */
    static TextView find(View view, String text) {
        if (view instanceof TextView && (String.valueOf(((TextView) view).getText()).startsWith(text)
                || String.valueOf(((TextView) view).getHint()).startsWith(text))) return (TextView) view;
        for (int index = 0; view instanceof ViewGroup && index < ((ViewGroup) view).getChildCount(); index++) {
            TextView found = find(((ViewGroup) view).getChildAt(index), text);
            if (found != null) return found;
        }
        return null;
    }

    static String screen(Activity activity) { return screen(activity.getWindow().getDecorView()); }

    /** What the screen shows: texts, fields with their hints, buttons and the "Spara under" entries. */
    static String screen(View view) {
        StringBuilder text = new StringBuilder();
        if (view.getVisibility() != View.VISIBLE) return "";
        if (view instanceof Spinner) {
            for (int index = 0; index < ((Spinner) view).getCount(); index++)
                text.append("  ").append(index).append(": ").append(((Spinner) view).getItemAtPosition(index)).append('\n');
        } else if (view instanceof Button) {
            text.append("[").append(((Button) view).getText()).append(view.isEnabled() ? "]\n" : "] (ej aktiv)\n");
        } else if (view instanceof EditText) {
            text.append(((EditText) view).getHint()).append(": ").append(((EditText) view).getText()).append('\n');
        } else if (view instanceof TextView) {
            text.append(((TextView) view).getText()).append('\n');
        } else for (int index = 0; view instanceof ViewGroup && index < ((ViewGroup) view).getChildCount(); index++) {
            text.append(screen(((ViewGroup) view).getChildAt(index)));
        }
        return text.toString();
    }

    /** Stands in for the sharing app: serves each file by its path, with its name as display name. */
    public static class Files extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] arguments, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME});
            cursor.addRow(new Object[] {new File(uri.getPath()).getName()});
            return cursor;
        }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.MODE_READ_ONLY);
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] arguments) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] arguments) { return 0; }
    }
}

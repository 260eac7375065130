/*
 * Tablet client that pairs with the IxveVo desktop app over the local Wi-Fi, keeps PDFs and images
 * in an app-private inbox and uploads them under a chosen work order or the file library. onCreate
 * builds the whole interface in code, restores a saved peer from preferences and queues any
 * incoming share, while the buttons route to pairDevice, loadOrders, sendFiles, connectionSettings
 * and the picker. Pairing, order loading, uploads and imports all go through perform, which sets
 * the shared busy flag, runs the job on an AsyncTask and then, on the UI thread, shows a mapped
 * error or calls the completion, refreshes with update and drains pendingSources through
 * importPending. Whether peer is null decides which of the two panels is shown.
 */
package se.ixvevo.tablet;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class TabletActivity extends Activity {
    /**
     * Request codes matched in onActivityResult and onRequestPermissionsResult; they only need to
     * differ from each other.
     */
    private static final int PICK_FILE = 1;
    private static final int READ_SHARED_FILE = 2;
    private static final int INK = Color.rgb(8, 27, 42);
    private static final int BLUE = Color.rgb(23, 77, 169);
    private LinearLayout pairing, transfers;
    private EditText pairCode, manualIp, deviceName;
    private TextView status, fileList;
    private Button pair, choose, clear, refresh, send, settings;
    private Spinner destinations;

    private SharedPreferences preferences;
    private SharedFileInbox inbox;
    /**
     * Null means unpaired; update uses it to switch between the pairing and transfer panels, and
     * sending requires it.
     */
    private LanTransport.Peer peer;
    /**
     * Inbox items that are ready to send: loaded from inbox.list at start, grown by imports, and
     * shrunk by clearing and by successful sends; only touched on the UI thread.
     */
    private final List<SharedFileInbox.Item> files = new ArrayList<>();
    /**
     * URIs waiting to be imported, deduplicated and capped at 12 in queueImport, and emptied when
     * handed to a job or when the storage permission is refused.
     */
    private final List<Uri> pendingSources = new ArrayList<>();
    /**
     * True while a perform job runs; ready and importPending refuse new work while it is set, so
     * perform never runs two jobs at once.
     */
    private boolean busy;

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        // FLAG_SECURE keeps the window out of screenshots and non-secure displays, so the pairing
        // code and file names are not captured.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        // The presence of the "pin" key is what marks the tablet as paired when the activity
        // starts.
        preferences = getSharedPreferences("local-pairing-v2", MODE_PRIVATE);
        try {
            inbox = new SharedFileInbox(new File(getFilesDir(), "shared-inbox"));
            // Without the inbox no import or send can work, so a failure here closes the activity
            // instead of showing a half-working screen.
            files.addAll(inbox.list());
        } catch (IOException exception) {
            Toast.makeText(this, "Appens filutrymme kunde inte öppnas. Kontrollera ledigt utrymme.", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        // Only "pin" is checked; any other missing key becomes an empty string in the restored
        // peer.
        if (preferences.contains("pin")) peer = new LanTransport.Peer(
                preferences.getString("ip", ""), preferences.getString("pin", ""), preferences.getString("device", ""),
                preferences.getString("token", ""));
        ScrollView page = new ScrollView(this);
        page.setFillViewport(true); page.setBackgroundColor(Color.rgb(245, 248, 250));
        LinearLayout layout = column(); layout.setPadding(dp(24), dp(20), dp(24), dp(20));
        page.addView(layout); setContentView(page);
        label(layout, "IXVEVO", 13, BLUE).setTypeface(null, Typeface.BOLD);
        label(layout, "Skicka till verkstaden", 29, INK).setTypeface(null, Typeface.BOLD);
        fileList = label(layout, "Inga filer valda", 16, INK);
        pairing = column(); layout.addView(pairing);
        label(pairing, "Öppna Inställningar → Wi-Fi-enheter i IxveVo på datorn och skapa en engångskod.", 16, INK);
        pairCode = field(pairing, "Engångskod · XXXX-XXXX-XXXX", 18);
        pairCode.setFilters(new InputFilter[] {new InputFilter.AllCaps(), new InputFilter.LengthFilter(20)});
        deviceName = field(pairing, "Enhetens namn", 17);
        deviceName.setFilters(new InputFilter[] {new InputFilter.LengthFilter(48)});
        deviceName.setText("Verkstadsplatta");
        manualIp = field(pairing, "Datorns IP-adress (valfritt)", 17);
        manualIp.setFilters(new InputFilter[] {new InputFilter.LengthFilter(15)});
        pair = button(pairing, "Parkoppla");
        transfers = column(); layout.addView(transfers);
        label(transfers, "Dela från Acrobat eller välj PDF och bilder här. Filerna sparas på verkstadens dator.", 16, INK);
        choose = button(transfers, "Välj PDF eller bilder");
        clear = button(transfers, "Rensa inlästa filer");
        label(transfers, "Spara under", 15, BLUE).setTypeface(null, Typeface.BOLD);
        destinations = new Spinner(this);
        transfers.addView(destinations, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(48)));
        // Seeds the spinner with only the file-library entry, so a destination exists before any
        // orders arrive.
        setOrders(null);
        refresh = button(transfers, "Hämta aktuella arbetsordrar");
        send = button(transfers, "Skicka till IxveVo");
        settings = button(transfers, "Anslutningsinställningar");
        status = label(layout, "Anslut plattan och datorn till samma Wi-Fi.", 16, INK);
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        pair.setOnClickListener(view -> pairDevice());
        choose.setOnClickListener(view -> pickFiles());
        clear.setOnClickListener(view -> new AlertDialog.Builder(this)
                .setMessage("Rensa appens inlästa kopior? Originalfilerna behålls i Acrobat.")
                .setNegativeButton("Avbryt", null)
                .setPositiveButton("Rensa", (dialog, choice) -> {
                    try {
                        // Iterates over a copy because files shrinks inside the loop; an
                        // IOException stops it, so earlier items are gone and later ones stay
                        // listed.
                        for (SharedFileInbox.Item item : new ArrayList<>(files)) { inbox.remove(item); files.remove(item); }
                        status.setText("De inlästa kopiorna har rensats.");
                    } catch (IOException exception) { status.setText("Alla inlästa kopior kunde inte rensas."); }
                    update();
                }).show());
        refresh.setOnClickListener(view -> loadOrders());
        send.setOnClickListener(view -> sendFiles());
        settings.setOnClickListener(view -> connectionSettings());
        // The saved == null check stops a recreated activity, for example after rotation, from
        // importing the same share intent twice.
        boolean initialShare = saved == null && acceptShare(getIntent());
        update();
        // When a share is being imported, orders are loaded after that import finishes instead, so
        // the two jobs do not race for the busy flag. A share still queued waits for the storage
        // permission, which may be refused, so orders are loaded now.
        if ((!initialShare || !pendingSources.isEmpty()) && peer != null && onWifi()) loadOrders();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // setIntent keeps getIntent current; the result is ignored because the import's completion
        // loads orders itself.
        super.onNewIntent(intent); setIntent(intent); acceptShare(intent);
    }

    private void update() {
        pairing.setVisibility(peer == null ? View.VISIBLE : View.GONE);
        transfers.setVisibility(peer == null ? View.GONE : View.VISIBLE);
        View[] inputs = {pair, pairCode, manualIp, deviceName, choose, refresh, settings, destinations};
        for (View input : inputs) input.setEnabled(!busy);
        send.setEnabled(!busy && peer != null && !files.isEmpty());
        clear.setEnabled(!busy && !files.isEmpty());
        StringBuilder text = new StringBuilder();
        for (SharedFileInbox.Item file : files) {
            if (text.length() > 0) text.append('\n');
            // Size is rounded up to whole kilobytes with a floor of 1: 0 bytes shows 1 kB, 1024
            // bytes shows 1 kB, and 1025 bytes gives (1025 + 1023) / 1024 = 2 kB.
            text.append(file.name).append(" · ").append(file.type)
                    .append(" · ").append(Math.max(1, (file.size + 1023) / 1024)).append(" kB · klar att skicka");
        }
        fileList.setText(text.length() == 0 ? "Inga filer valda" : text);
    }

    private boolean onWifi() {
        ConnectivityManager manager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        // Only a connected Wi-Fi network counts; a tablet on mobile data alone is treated as
        // offline.
        NetworkInfo network = manager == null ? null : manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return network != null && network.isConnected();
    }

    private void pairDevice() {
        if (!ready()) return;
        // The field filters already force upper case and at most 20 characters; normalizeCode
        // turns that text into the form sent to pair.
        String code = LanTransport.normalizeCode(pairCode.getText().toString());
        String address = manualIp.getText().toString().trim(), name = deviceName.getText().toString().trim();
        if (name.length() == 0) name = "Verkstadsplatta";
        // A final copy is needed because the lambda cannot capture name, which is reassigned
        // above.
        final String pairedName = name;
        perform("Söker efter datorn …", () -> LanTransport.pair(code, address, pairedName), result -> {
            // busy is already cleared when this completion runs, so loadOrders can start its job
            // at once; the importPending call after it then sees busy and waits for that job to
            // end.
            peer = (LanTransport.Peer) result; remember(); pairCode.setText(""); loadOrders();
        });
    }

    /**
     * Called after each successful exchange, so whatever the current peer holds at that moment is
     * what survives a restart.
     */
    private void remember() {
        preferences.edit().putString("ip", peer.address).putString("pin", peer.pin)
                .putString("device", peer.device).putString("token", peer.token).apply();
    }

    private void connectionSettings() {
        EditText address = new EditText(this);
        // The settings button sits in the transfers panel, which update shows only when peer is
        // set, so peer is non-null here.
        address.setSingleLine(); address.setText(peer.address);
        address.setHint("Datorns lokala IP-adress");
        new AlertDialog.Builder(this).setTitle("Anslutning till parkopplad dator").setView(address)
                .setNegativeButton("Avbryt", null)
                .setNeutralButton("Glöm datorn", (dialog, choice) -> {
                    // Clearing all preferences removes "pin", so the next start also comes up
                    // unpaired, and the spinner is reset to the library entry alone.
                    peer = null; preferences.edit().clear().apply(); setOrders(null); update();
                    status.setText("Skapa en ny kod på den dator du vill ansluta till.");
                })
                .setPositiveButton("Anslut", (dialog, choice) -> {
                    if (!ready()) return;
                    // The edited address is tried by fetching orders first; only on success does
                    // it replace peer and get saved, so a wrong address leaves the working
                    // connection untouched.
                    LanTransport.Peer edited = new LanTransport.Peer(address.getText().toString().trim(),
                            peer.pin, peer.device, peer.token);
                    perform("Ansluter …", () -> LanTransport.orders(edited), result -> {
                        peer = edited; remember(); setOrders((JSONArray) result);
                        status.setText("Ansluten till IxveVo.");
                    });
                }).show();
    }

    private void loadOrders() {
        if (peer == null || !ready()) return;
        // Captures peer on the UI thread so the background job uses the peer from the moment of
        // the click.
        LanTransport.Peer current = peer;
        perform("Hämtar arbetsordrar …", () -> LanTransport.orders(current), result -> {
            remember(); setOrders((JSONArray) result);
            status.setText(files.isEmpty() ? "Ansluten till IxveVo."
                    : "Ansluten. Den inlästa filen kan skickas till datorn.");
        });
    }

    private void setOrders(JSONArray rows) {
        // The previous choice is restored by id after the rebuild; if that order is no longer
        // listed, the spinner falls back to its first entry, the library.
        Destination selected = (Destination) destinations.getSelectedItem();
        List<Destination> entries = new ArrayList<>();
        // An empty id stands for the file library without a work order and is passed as such to
        // send.
        entries.add(new Destination("", "Filbibliotek · utan arbetsorder"));
        for (int index = 0; rows != null && index < rows.length(); index++) {
            JSONObject row = rows.optJSONObject(index);
            // Entries that are not JSON objects are skipped rather than failing the whole list.
            if (row == null) continue;
            String start = row.optString("Start");
            // Keeps at most the first 10 characters of Start, so long values do not stretch the
            // spinner row.
            if (start.length() > 10) start = start.substring(0, 10);
            String label = row.optString("Plate") + " · " + row.optString("Work") + " · " + start;
            entries.add(new Destination(row.optString("Id"), label));
        }
        ArrayAdapter<Destination> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, entries);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        destinations.setAdapter(adapter);
        if (selected != null) for (int index = 0; index < entries.size(); index++)
            if (selected.id.equals(entries.get(index).id)) { destinations.setSelection(index); break; }
    }

    private void sendFiles() {
        if (peer == null || files.isEmpty() || !ready()) return;
        LanTransport.Peer current = peer;
        // The spinner is read here on the UI thread; the background job only sees this captured
        // Destination and the copied file list.
        Destination destination = (Destination) destinations.getSelectedItem();
        List<SharedFileInbox.Item> selected = new ArrayList<>(files);
        perform("Skickar filer …", () -> {
            List<SharedFileInbox.Item> completed = new ArrayList<>();
            Exception failure = null;
            // Uploads stop at the first failure. Example: with three files where the second fails,
            // completed holds one item and the status reads "1 skickade. " plus the mapped error,
            // while the other two stay listed for a retry.
            for (SharedFileInbox.Item item : selected) {
                try {
                    try (InputStream input = new FileInputStream(item.file)) {
                        LanTransport.send(current, item.id, item.name, destination.id, item.size, input);
                        // An item counts as completed only once it is both sent and removed from
                        // the inbox; if the removal throws, it stays listed and the loop stops.
                        inbox.remove(item); completed.add(item);
                    }
                } catch (Exception exception) { failure = exception; break; }
            }
            return new Batch(completed, failure);
        }, result -> {
            Batch batch = (Batch) result;
            // Runs even after a partial failure, so sent items leave the list and the current peer
            // is saved again.
            files.removeAll(batch.items); remember();
            if (batch.error == null) status.setText(batch.items.size()
                    + (batch.items.size() == 1 ? " fil sparad på datorn." : " filer sparade på datorn."));
            else status.setText((batch.items.isEmpty() ? "" : batch.items.size() + " skickade. ")
                    + message(batch.error));
        });
    }

    private boolean ready() {
        // A second click during a job is ignored silently; only the Wi-Fi check explains itself in
        // the status line.
        if (busy) return false;
        if (!onWifi()) {
            status.setText("Anslut plattan till samma Wi-Fi som verkstadens dator.");
            return false;
        }
        return true;
    }

    private void pickFiles() {
        Intent request = new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("*/*")
                .addCategory(Intent.CATEGORY_OPENABLE)
                .putExtra(Intent.EXTRA_MIME_TYPES, new String[] {"application/pdf", "image/*"})
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        // Falls back to ACTION_GET_CONTENT with the same extras when no document picker exists,
        // and to a hint about sharing when neither is available.
        try { startActivityForResult(request, PICK_FILE); }
        catch (ActivityNotFoundException exception) {
            try {
                request.setAction(Intent.ACTION_GET_CONTENT); startActivityForResult(request, PICK_FILE);
            } catch (ActivityNotFoundException noPicker) {
                status.setText("Dela PDF-filen från Acrobat till IxveVo.");
            }
        }
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Cancelled or empty picks are ignored; collect turns the result into the URI list that
        // queueImport expects.
        if (request == PICK_FILE && result == RESULT_OK && data != null)
            queueImport(SharedFileSource.collect(data));
    }

    private boolean acceptShare(Intent intent) {
        String action = intent.getAction();
        if (!Intent.ACTION_SEND.equals(action) && !Intent.ACTION_SEND_MULTIPLE.equals(action)
                && !Intent.ACTION_VIEW.equals(action)) return false;
        // Returns true for any of the three share or view actions, which is what onCreate uses to
        // decide whether to defer loading orders.
        queueImport(SharedFileSource.collect(intent)); return true;
    }

    private void queueImport(List<Uri> received) {
        if (received.isEmpty()) {
            status.setText("Ingen bifogad fil följde med. Välj Skicka en kopia i Acrobat, eller använd Välj PDF eller bilder.");
            return;
        }
        // Extras beyond 12 are dropped silently. Example: with 5 pending and 10 received, only the
        // first 7 new URIs are added.
        for (Uri source : received) if (!pendingSources.contains(source) && pendingSources.size() < 12) pendingSources.add(source);
        // A running job ends in onPostExecute, which calls importPending, so the queued URIs are
        // picked up then.
        if (busy) status.setText("Den delade filen väntar på att läsas in …");
        else importPending();
    }

    private void importPending() {
        if (busy || pendingSources.isEmpty()) return;
        // When needsLegacyPermission reports that these URIs require it and the storage permission
        // is missing, the queue is kept and onRequestPermissionsResult resumes it.
        if (SharedFileSource.needsLegacyPermission(pendingSources)
                && checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[] {Manifest.permission.READ_EXTERNAL_STORAGE}, READ_SHARED_FILE);
            return;
        }
        // Taking a copy and clearing the queue first lets shares that arrive during this import
        // queue up for a later round.
        List<Uri> selected = new ArrayList<>(pendingSources); pendingSources.clear();
        perform("Läser in den delade filen …", () -> {
            List<SharedFileInbox.Item> imported = new ArrayList<>();
            Exception failure = null;
            for (Uri source : selected) {
                // Unlike sending, import continues past failures, so good files are kept and only
                // the last exception is reported.
                try { imported.add(SharedFileSource.receive(this, inbox, source)); }
                catch (Exception exception) { failure = exception; }
            }
            return new Batch(imported, failure);
        }, result -> {
            Batch imported = (Batch) result;
            files.addAll(imported.items);
            if (imported.error == null) {
                status.setText(imported.items.size() == 1
                        ? "Filen är inläst och klar att skicka till datorn." : imported.items.size() + " filer är inlästa och klara att skicka.");
                // Orders are loaded only when nothing more waits; otherwise the queued import runs
                // next, since a started order load would hold busy and delay it.
                if (peer != null && onWifi() && pendingSources.isEmpty()) loadOrders();
            } else status.setText((imported.items.isEmpty() ? "" : imported.items.size() + " inlästa. ")
                    + message(imported.error));
        });
    }

    @Override
    public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(request, permissions, results);
        if (request != READ_SHARED_FILE) return;
        // An empty results array, as from a dismissed request, is treated as a refusal and drops
        // the queued URIs.
        if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) importPending();
        else {
            pendingSources.clear();
            status.setText("Filen kunde inte läsas. Tillåt filåtkomst eller dela en kopia via Acrobats filväljare.");
        }
    }

    /**
     * Job runs on the background thread; Completion runs on the UI thread with Job's return value
     * when no exception occurred.
     */
    private interface Job { Object run() throws Exception; }
    private interface Completion { void done(Object result); }
    /**
     * Carries the items handled before or despite an error, so completions can report partial
     * success.
     */
    private static final class Batch { final List<SharedFileInbox.Item> items; final Exception error; Batch(List<SharedFileInbox.Item> items, Exception error) { this.items = items; this.error = error; } }
    private static final class Destination {
        final String id, label;
        Destination(String id, String label) { this.id = id; this.label = label; }
        /**
         * ArrayAdapter shows toString, so the spinner displays the label while code reads the id.
         */
        @Override public String toString() { return label; }
    }

    private void perform(final String message, final Job job, final Completion completion) {
        // busy is set and the controls are disabled before the task starts, so no click can start
        // a second job in between.
        busy = true; status.setText(message); update();
        new AsyncTask<Void, Void, Object>() {
            @Override protected Object doInBackground(Void... ignored) {
                // Exceptions are returned as values so onPostExecute can tell them apart; a
                // LinkageError becomes an IOException whose message matches no code, so message
                // gives the generic file-or-connection text.
                try { return job.run(); } catch (Exception exception) { return exception; }
                catch (LinkageError exception) { return new IOException("secure_connection"); }
            }
            @Override protected void onPostExecute(Object output) {
                // When the activity is closing, the result is dropped and the interface is left as
                // it is.
                if (isFinishing() || isDestroyed()) return;
                // busy is cleared before the completion so it can chain a new job; importPending
                // runs only if nothing was chained.
                busy = false; if (output instanceof Exception) status.setText(message((Exception) output));
                else completion.done(output); update(); if (!busy) importPending();
            }
        }.execute();
    }

    /**
     * Checks run in order, so the codes tested before the plain-IOException branch win whatever
     * the exception type, and "library_full" is only matched for a TransferException or a non-IO
     * exception.
     */
    private static String message(Exception exception) {
        String code = exception.getMessage();
        if ("pairing_code".equals(code) || "pairing_closed".equals(code)) return "Koden är fel eller har gått ut. Skapa en ny kod på datorn.";
        if ("invalid_ip".equals(code)) return "Ange datorns lokala IPv4-adress som visas i IxveVo.";
        if ("unpaired".equals(code)) return "Datorn känner inte igen plattan. Glöm parkopplingen och parkoppla på nytt.";
        if ("order_closed".equals(code)) return "Arbetsordern är inte längre aktuell. Uppdatera listan eller välj Filbibliotek.";
        if ("file_type".equals(code)) return "Välj en giltig PDF-, JPG-, PNG- eller WebP-fil.";
        if ("too_large".equals(code)) return "En fil får vara högst 20 MB.";
        // FileNotFoundException is an IOException, so it must be caught here before the broader
        // IOException branch below.
        if ("read_failed".equals(code) || "share_permission".equals(code) || exception instanceof FileNotFoundException)
            return "Filen kunde inte läsas från Acrobat. Dela en kopia av PDF-filen eller använd filväljaren.";
        if ("too_many_files".equals(code)) return "Högst 12 filer kan vänta på att skickas. Skicka de inlästa filerna först.";
        if (exception instanceof IOException && !(exception instanceof LanTransport.TransferException)) return "Filen eller anslutningen kunde inte läsas. Kontrollera den inlästa filen och Wi-Fi.";
        if ("library_full".equals(code)) return "Filbiblioteket på datorn är fullt.";
        // Reached by a TransferException with an unknown code or by any non-IO exception without a
        // known code.
        return "Datorn kunde inte nås. Kontrollera Wi-Fi, att IxveVo är öppet och att Wi-Fi-mottagning är aktiverad.";
    }

    private LinearLayout column() { LinearLayout layout = new LinearLayout(this); layout.setOrientation(LinearLayout.VERTICAL); return layout; }
    private TextView label(LinearLayout parent, String text, int size, int color) {
        TextView value = new TextView(this); value.setText(text); value.setTextSize(size); value.setTextColor(color);
        value.setPadding(0, dp(6), 0, dp(6)); parent.addView(value); return value;
    }
    private EditText field(LinearLayout parent, String hint, int size) {
        EditText value = new EditText(this); value.setSingleLine(); value.setHint(hint); value.setTextSize(size); parent.addView(value); return value;
    }
    private Button button(LinearLayout parent, String text) {
        Button value = new Button(this); value.setText(text); value.setMinHeight(dp(49));
        parent.addView(value, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)); return value;
    }
    /**
     * Converts density-independent pixels to pixels, rounding; at density 2.0, dp(24) gives 48
     * pixels.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
}

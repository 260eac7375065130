package se.ixvevo.tablet;

import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.not;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThat;
import static org.robolectric.Shadows.shadowOf;
import static se.ixvevo.tablet.TabletActivityTest.PDF;
import static se.ixvevo.tablet.TabletActivityTest.PNG;
import static se.ixvevo.tablet.TabletActivityTest.file;
import static se.ixvevo.tablet.TabletLauncher.*;

import android.app.AlertDialog;
import android.widget.EditText;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The jobs that reach the computer, against the stand-in in stubs/ that each test starts. */
@RunWith(RobolectricTestRunner.class)
public class TransferTest {
    static final String ORDERS = "[{\"Id\":\"1042\",\"Plate\":\"ABC123\",\"Work\":\"Service\",\"Start\":\"2026-12-16T08:00\"},"
            + "{\"Id\":\"1043\",\"Plate\":\"XYZ789\",\"Work\":\"Bromsar\",\"Start\":\"2026-12-17T10:00\"}]";
    @Rule public TemporaryFolder temp = new TemporaryFolder();
    private Process computer;
    private File orders, received;

    /** Starts the stand-in computer and returns the one-time code that it prints. */
    String start(int capacity) throws Exception {
        orders = temp.newFile("orders.json"); received = temp.newFolder("received");
        Files.write(orders.toPath(), ORDERS.getBytes(StandardCharsets.UTF_8));
        computer = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "stubs/WorkshopComputer.java",
                orders.getPath(), received.getPath(), String.valueOf(capacity)).redirectErrorStream(true).start();
        BufferedReader output = new BufferedReader(new InputStreamReader(computer.getInputStream(), StandardCharsets.UTF_8));
        for (String line; (line = output.readLine()) != null; ) {
            Matcher code = Pattern.compile("[A-Z0-9]{4}-[A-Z0-9]{4}-[A-Z0-9]{4}").matcher(line);
            if (code.find()) return code.group();
        }
        throw new AssertionError("The stand-in computer did not start.");
    }

    @After
    public void stop() throws Exception {
        if (computer != null) { computer.destroy(); computer.waitFor(); }
    }

    TabletActivity pair(String code, String address, String... paths) {
        TabletActivity activity = launch(paths.length == 0 ? main() : share(paths)).get();
        ((EditText) find(activity.getWindow().getDecorView(), "Engångskod")).setText(code);
        ((EditText) find(activity.getWindow().getDecorView(), "Datorns IP-adress")).setText(address);
        click(activity, "Parkoppla");
        return activity;
    }

    @Test
    public void pairsByTheCodeFindingTheComputerOnTheWifi() throws Exception {
        String screen = screen(pair(" " + start(100).replace("-", "  ").toLowerCase() + " ", ""));
        assertThat(screen, containsString("Filbibliotek · utan arbetsorder\n  1: ABC123 · Service · 2026-12-16\n  2: XYZ789 · Bromsar · 2026-12-17"));
        assertThat(screen, containsString("Ansluten till IxveVo."));
        assertEquals("127.0.0.1", preferences().getString("ip", ""));
    }

    @Test
    public void refreshListsTheCurrentOrdersKeepingTheChosenOne() throws Exception {
        TabletActivity activity = pair(start(100), "");
        destinations(activity).setSelection(2);
        Files.write(orders.toPath(), ORDERS.replace("[", "[{\"Id\":\"1044\",\"Plate\":\"NEW111\",\"Work\":\"Däck\",\"Start\":\"2026-12-18\"},")
                .getBytes(StandardCharsets.UTF_8));
        click(activity, "Hämta aktuella arbetsordrar");
        assertThat(screen(activity), containsString("1: NEW111 · Däck · 2026-12-18\n"));
        assertEquals("XYZ789 · Bromsar · 2026-12-17", destinations(activity).getSelectedItem().toString());
    }

    @Test
    public void sendsEveryWaitingFileToTheChosenOrder() throws Exception {
        TabletActivity activity = pair(start(100), "127.0.0.1", file(temp, "a.pdf", PDF), file(temp, "b.png", PNG));
        destinations(activity).setSelection(1);
        click(activity, "Skicka till IxveVo");
        assertThat(screen(activity), containsString("Inga filer valda"));
        assertThat(screen(activity), containsString("2 filer sparade på datorn."));
        assertArrayEquals(PNG.getBytes(StandardCharsets.ISO_8859_1), Files.readAllBytes(new File(received, "1042/b.png").toPath()));
        assertEquals(0, new File(activity.getFilesDir(), "shared-inbox").list().length);
    }

    @Test
    public void connectionSettingsChangeTheAddressOrForgetTheComputer() throws Exception {
        pair(start(100), "");
        preferences().edit().putString("ip", "127.0.0.2").commit();
        TabletActivity activity = launch(main()).get();
        for (String address : new String[] {"127.0.0.3", "127.0.0.1"}) {
            click(activity, "Anslutningsinställningar");
            ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText(address);
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            settle(activity);
            if (address.equals("127.0.0.3")) assertEquals("127.0.0.2", preferences().getString("ip", ""));
        }
        assertEquals("127.0.0.1", preferences().getString("ip", ""));
        assertThat(screen(activity), containsString("Ansluten till IxveVo."));
        click(activity, "Anslutningsinställningar");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        settle(activity);
        assertThat(screen(activity), containsString("[Parkoppla]"));
        assertThat(screen(activity), not(containsString("Spara under")));
        assertEquals(0, preferences().getAll().size());
    }

    @Test
    public void pairingRefusesAMissingComputerWrongOrUsedCodesBadAddressesAndNoWifi() throws Exception {
        assertThat(screen(pair("AAAA-AAAA-AAAA", "")), containsString("Datorn kunde inte nås."));
        String code = start(100);
        assertThat(screen(pair("AAAA-AAAA-AAAA", "")), containsString("Koden är fel eller har gått ut."));
        assertThat(screen(pair(code, "300.1.2.3")), containsString("Ange datorns lokala IPv4-adress"));
        TabletActivity offline = launch(main()).get();
        wifi(false);
        click(offline, "Parkoppla");
        assertThat(screen(offline), containsString("Anslut plattan till samma Wi-Fi som verkstadens dator."));
        assertThat(screen(pair(code, "")), containsString("Ansluten till IxveVo."));
        preferences().edit().clear().commit();
        assertThat(screen(pair(code, "")), containsString("Koden är fel eller har gått ut."));
    }

    @Test
    public void theComputerRefusesFullLibraryClosedOrderStrangersAndOtherCertificates() throws Exception {
        TabletActivity activity = pair(start(1), "", file(temp, "a.pdf", PDF), file(temp, "b.png", PNG));
        click(activity, "Skicka till IxveVo");
        assertThat(screen(activity), containsString("1 skickade. Filbiblioteket på datorn är fullt."));
        assertThat(screen(activity), containsString("b.png · PNG"));
        destinations(activity).setSelection(1);
        Files.write(orders.toPath(), "[]".getBytes(StandardCharsets.UTF_8));
        click(activity, "Skicka till IxveVo");
        assertThat(screen(activity), containsString("Arbetsordern är inte längre aktuell."));
        String pin = preferences().getString("pin", ""), token = preferences().getString("token", "");
        preferences().edit().putString("pin", pin.replace(pin.charAt(0), pin.charAt(0) == '0' ? '1' : '0')).commit();
        assertThat(screen(launch(main()).get()), containsString("Datorn kunde inte nås."));
        preferences().edit().putString("pin", pin).putString("token", token + "0").commit();
        assertThat(screen(launch(main()).get()), containsString("Datorn känner inte igen plattan."));
        preferences().edit().putString("token", token).commit();
        stop();
        assertThat(screen(launch(main()).get()), containsString("Datorn kunde inte nås."));
    }
}

package se.ixvevo.tablet;

import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.not;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.ixvevo.tablet.TabletLauncher.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TabletActivityTest {
    static final String PDF = "%PDF-1.4\n%%EOF\n", PNG = "\u0089PNG\r\n\u001a\n....", JPG = "\u00ff\u00d8\u00ff\u00e0....";
    @Rule public TemporaryFolder temp = new TemporaryFolder();

    String file(String name, String content) throws IOException { return file(temp, name, content); }

    static String file(TemporaryFolder folder, String name, String content) throws IOException {
        File file = new File(folder.getRoot(), name);
        Files.write(file.toPath(), content.getBytes(StandardCharsets.ISO_8859_1));
        return file.getPath();
    }

    @Test
    public void startShowsPairingThenTheTransfersWithFilesWaitingFromBefore() throws Exception {
        ActivityController<TabletActivity> first = launch(share(file("order.pdf", PDF)));
        assertThat(screen(first.get()), containsString("[Parkoppla]"));
        assertThat(screen(first.get()), not(containsString("Spara under")));
        first.pause().stop().destroy();
        preferences().edit().putString("ip", "127.0.0.1")
                .putString("pin", "00").putString("device", "device").putString("token", "token").commit();
        String screen = screen(launch(main()).get());
        assertThat(screen, containsString("order.pdf · PDF · 1 kB · klar att skicka"));
        assertThat(screen, containsString("Spara under"));
        assertThat(screen, not(containsString("[Parkoppla]")));
    }

    @Test
    public void startWithoutStorageSaysSoAndCloses() throws Exception {
        assertTrue(new File(RuntimeEnvironment.getApplication().getFilesDir(), "shared-inbox").createNewFile());
        assertTrue(launch(main()).get().isFinishing());
        assertThat(ShadowToast.getTextOfLatestToast(), containsString("Appens filutrymme kunde inte öppnas"));
    }

    @Test
    public void receivesSharesAtStartAndWhileOpen() throws Exception {
        ActivityController<TabletActivity> controller = launch(share(file("a.pdf", PDF), file("b.png", PNG)));
        assertThat(screen(controller.get()), containsString("a.pdf · PDF · 1 kB · klar att skicka\nb.png · PNG · 1 kB"));
        assertThat(screen(controller.get()), containsString("2 filer är inlästa"));
        controller.newIntent(share(file("c.jpg", JPG)));
        settle(controller.get());
        assertThat(screen(controller.get()), containsString("b.png · PNG · 1 kB · klar att skicka\nc.jpg · JPG"));
        controller.newIntent(new Intent(Intent.ACTION_SEND));
        assertThat(screen(controller.get()), containsString("Ingen bifogad fil följde med."));
    }

    @Test
    public void picksFilesWithTheDocumentPicker() throws Exception {
        TabletActivity activity = launch(main()).get();
        click(activity, "Välj PDF eller bilder");
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.getAction());
        ClipData picked = ClipData.newRawUri(null, uri(file("a.pdf", PDF)));
        picked.addItem(new ClipData.Item(uri(file("b.png", PNG))));
        Intent result = new Intent();
        result.setClipData(picked);
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, result);
        settle(activity);
        assertThat(screen(activity), containsString("a.pdf · PDF · 1 kB · klar att skicka\nb.png · PNG"));
    }

    @Test
    public void clearAsksAndThenDeletesTheCopies() throws Exception {
        TabletActivity activity = launch(share(file("a.pdf", PDF))).get();
        click(activity, "Rensa inlästa filer");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle(activity);
        assertThat(screen(activity), containsString("Inga filer valda"));
        assertThat(screen(activity), containsString("De inlästa kopiorna har rensats."));
        assertEquals(0, new File(activity.getFilesDir(), "shared-inbox").list().length);
    }

    @Test
    public void inboxTakesOnlyKnownTypesUpTo20MbAnd12FilesAndKeepsThemAcrossRestarts() throws Exception {
        ActivityController<TabletActivity> controller = launch(share(file("note.txt", "plain text")));
        assertThat(screen(controller.get()), containsString("Välj en giltig PDF-, JPG-, PNG- eller WebP-fil."));
        String large = file("large.pdf", PDF);
        try (RandomAccessFile data = new RandomAccessFile(large, "rw")) { data.setLength(20 * 1024 * 1024 + 1); }
        controller.newIntent(share(large));
        settle(controller.get());
        assertThat(screen(controller.get()), containsString("En fil får vara högst 20 MB."));
        String[] twelve = new String[12];
        for (int index = 0; index < 12; index++) twelve[index] = file("file" + index + ".pdf", PDF);
        controller.newIntent(share(twelve));
        settle(controller.get());
        controller.newIntent(share(file("extra.png", PNG)));
        settle(controller.get());
        String before = screen(controller.get());
        assertThat(before, containsString("Högst 12 filer kan vänta"));
        assertEquals(24, new File(controller.get().getFilesDir(), "shared-inbox").list().length);
        controller.pause().stop().destroy();
        String after = screen(launch(main()).get());
        assertEquals(before.substring(0, before.indexOf("Öppna")), after.substring(0, after.indexOf("Öppna")));
    }
}

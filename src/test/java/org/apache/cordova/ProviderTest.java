/*
 * Calls Provider's page-facing methods on the very instance MainActivity's WebView holds, reached
 * by starting the page with loadUrl past the signature check. Saves land in Documents/sister_save
 * unless the app's "Save" metadata is false. saveGame writes off the calling thread, so awaitSave
 * polls loadSave until the slot reads back. The tests cover slot names that climb out of the
 * folder, which of two overlapping saves wins, checkOrListStorage's roots, and the once-a-second
 * memory report sent as javascript to a named callback.
 */
package org.apache.cordova;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.webkit.WebView;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import nlch.game.imouto.mz.MainActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Provider as page script reaches it: the "Provider" interface of MainActivity's WebView. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowServiceWorkerController.class)
public class ProviderTest {

    private MainActivity activity;
    private WebView webView;
    private Provider provider;
    private File saveDir;

    @Before
    public void setUp() {
        // setup() ends with the activity finishing on the failed signature check; loadUrl then
        // builds appView and the Provider anyway.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.loadUrl(activity.launchUrl);
        webView = (WebView) activity.appView.getEngine().getView();
        provider = (Provider) shadowOf(webView).getJavascriptInterface("Provider");
        saveDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "sister_save");
    }

    /** saveGame writes on a thread of its own: waits until the slot loads as written. */
    private void awaitSave(String slot, String json) throws InterruptedException {
        // Polls every 10 ms for up to 5 seconds, so a slot that is never written fails with its
        // name instead of hanging.
        long deadline = System.currentTimeMillis() + 5000;
        while (!json.equals(provider.loadSave(slot))) {
            assertTrue(slot + " was not written", System.currentTimeMillis() < deadline);
            Thread.sleep(10);
        }
    }

    /**
     * Creates parent folders first, so files can be placed where Provider hasn't made a folder
     * yet.
     */
    private static File write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /**
     * The tests rely on no order from getAllSaves or listings, so string forms are sorted before
     * comparing; an object element turns into its JSON text.
     */
    private static List<String> sorted(String json) throws JSONException {
        JSONArray array = new JSONArray(json);
        List<String> items = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            items.add(array.get(i).toString());
        }
        Collections.sort(items);
        return items;
    }

    @Test
    public void savesAreWrittenLoadedListedAndRemovedInsideTheSaveFolderOnly() throws Exception {
        File outside = write(new File(saveDir.getParentFile(), "x.rpgsave"), "outside");
        // "../x.rpgsave" would resolve to Documents/x.rpgsave, created above; its text still
        // reading "outside" at the end shows neither this save nor the later remove reached it.
        provider.saveGame("../x.rpgsave", "bad");
        provider.saveGame("file1.rpgsave", "{\"slot\":1}");
        provider.saveGame("file2.rpgsave", "{\"slot\":2}");
        awaitSave("file1.rpgsave", "{\"slot\":1}");
        awaitSave("file2.rpgsave", "{\"slot\":2}");
        // Added after the saves; getAllSaves still lists just the two .rpgsave files.
        write(new File(saveDir, "notes.txt"), "not a save");

        assertTrue(provider.SaveExists("file1.rpgsave"));
        assertEquals(Arrays.asList("file1.rpgsave", "file2.rpgsave"), sorted(provider.getAllSaves()));
        assertFalse(provider.SaveExists("missing.rpgsave"));
        // A missing slot loads as an empty string.
        assertEquals("", provider.loadSave("missing.rpgsave"));

        provider.removeSave("file1.rpgsave");
        assertFalse(provider.SaveExists("file1.rpgsave"));
        assertEquals(Arrays.asList("file2.rpgsave"), sorted(provider.getAllSaves()));

        // The ".." name is also refused by SaveExists and loadSave, although a file exists at that
        // path.
        assertFalse(provider.SaveExists("../x.rpgsave"));
        assertEquals("", provider.loadSave("../x.rpgsave"));
        provider.removeSave("../x.rpgsave");
        assertEquals("outside", new String(Files.readAllBytes(outside.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void saveMetaDataFalseKeepsSavesInTheAppsExternalFilesFolder() throws Exception {
        Bundle metaData = new Bundle();
        // Set after setUp built the Provider, so the flag has to be read when a save is made.
        metaData.putBoolean("Save", false);
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                .applicationInfo.metaData = metaData;

        provider.saveGame("slot.rpgsave", "data");
        awaitSave("slot.rpgsave", "data");
        assertTrue(new File(activity.getExternalFilesDir(null), "slot.rpgsave").isFile());
        assertFalse(new File(saveDir, "slot.rpgsave").exists());
        assertEquals("[\"slot.rpgsave\"]", provider.getAllSaves());
    }

    @Test
    public void theLaterOfTwoQuickSavesToOneSlotIsKept() throws Exception {
        // 1 << 24 is 16,777,216 characters, so the first write is still running when the second
        // starts.
        provider.saveGame("slot.rpgsave", String.join("", Collections.nCopies(1 << 24, "a")));
        provider.saveGame("slot.rpgsave", "later");
        awaitSave("slot.rpgsave", "later");
        // Gives a slow large write 500 ms to finish and overwrite "later", which the next
        // assertion would catch.
        Thread.sleep(500);
        assertTrue("the older save was written last", "later".equals(provider.loadSave("slot.rpgsave")));
    }

    @Test
    public void checkOrListStorageListsChecksAndRefuses() throws Exception {
        // Listings come back as JSON arrays of type and name; single checks come back as "true" or
        // "false". The test's assets hold index.html alone.
        assertEquals("[{\"type\":\"file\",\"name\":\"index.html\"}]", provider.checkOrListStorage("asset", ""));
        assertEquals("true", provider.checkOrListStorage("asset", "index.html"));
        assertEquals("false", provider.checkOrListStorage("asset", "missing.js"));

        write(new File(saveDir, "a.rpgsave"), "{}");
        new File(saveDir, "img").mkdirs();
        // "docs" lists the save folder, reporting subfolders as type "folder".
        assertEquals(Arrays.asList("{\"type\":\"file\",\"name\":\"a.rpgsave\"}", "{\"type\":\"folder\",\"name\":\"img\"}"),
                sorted(provider.checkOrListStorage("docs", "/")));

        write(new File(activity.getFilesDir(), "saves/f.txt"), "text");
        write(new File(activity.getFilesDir().getParentFile(), "outside.txt"), "text");
        // "root" paths are resolved under getFilesDir.
        assertEquals("[{\"type\":\"file\",\"name\":\"f.txt\"}]", provider.checkOrListStorage("root", "saves"));
        // Surrounding spaces and slashes are trimmed, so " /saves/f.txt/ " finds saves/f.txt.
        assertEquals("true", provider.checkOrListStorage("root", " /saves/f.txt/ "));
        assertEquals("false", provider.checkOrListStorage("root", "saves/missing.txt"));
        // outside.txt exists one level above getFilesDir, yet the ".." path gives "false".
        assertEquals("false", provider.checkOrListStorage("root", "../outside.txt"));
        // An unknown root name gives "false" as well.
        assertEquals("false", provider.checkOrListStorage("sdcard", "saves"));
    }

    @Test
    public void memoryReportsReachTheNamedFunctionEachSecondUntilStopped() {
        ActivityManager am = activity.getSystemService(ActivityManager.class);
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        // 3072 MiB in total and 2000 MiB available; the report gives whole MiB.
        info.totalMem = 3072L * 1048576;
        info.availMem = 2000L * 1048576;
        shadowOf(am).setMemoryInfo(info);

        // The first report arrives as soon as the main looper idles, without a one-second wait.
        provider.startMemoryMonitor("cb");
        shadowOf(Looper.getMainLooper()).idle();
        // used is 3072 − 2000 = 1072, and appImpact is 0 on the first report.
        assertEquals("javascript:cb({\"appImpact\":0,\"avail\":2000,\"total\":3072,\"used\":1072,\"lowMemory\":false});",
                shadowOf(webView).getLastEvaluatedJavascript());

        // 1850 MiB plus 1000 bytes reports as 1850 with the remainder dropped: used 1222 and
        // appImpact 150, the drop from 2000.
        info.availMem = 1850L * 1048576 + 1000;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("javascript:cb({\"appImpact\":150,\"avail\":1850,\"total\":3072,\"used\":1222,\"lowMemory\":false});",
                shadowOf(webView).getLastEvaluatedJavascript());

        // With available memory back up at 2100, used is 972 and appImpact reads 0, not a negative
        // number.
        info.availMem = 2100L * 1048576;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("javascript:cb({\"appImpact\":0,\"avail\":2100,\"total\":3072,\"used\":972,\"lowMemory\":false});",
                shadowOf(webView).getLastEvaluatedJavascript());

        // After stopping, three seconds of looper time and a lower reading bring no new call, so
        // the last script still carries 2100.
        provider.stopMemoryMonitor();
        info.availMem = 1000L * 1048576;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("\"avail\":2100"));
    }
}

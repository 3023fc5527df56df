/*
 * Checks the services a page reaches through bridge messages, each posted with Robo.tap on the
 * current page's WebView: HTTP posts, downloads, staging archives, sharing, reading files, page
 * actions and the file chooser. A service that answers evaluates ux().callback(id, value) on that
 * WebView. The work finishes off the main thread, so ask() keeps idling the looper until a
 * callback for the expected id appears. Files the site serves under /files/ come from
 * site.filesDir, which start() seeds.
 */
package com.valrovio.es;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.ShadowFileChooserParams;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest extends LaunchedApp {
    /**
     * The current page's WebView, captured once after launch; every message in these tests goes to
     * it.
     */
    private WebView web;

    @Before
    public void start() throws Exception {
        web = activity.getCurrentPage().web;
        // Five bytes of text that the site serves at /files/doc.txt.
        Files.writeString(new File(site.filesDir, "doc.txt").toPath(), "hello");
    }


    /** Sends the message and waits for the page's callback id, returning what it was given. */
    private String ask(String json, String id) {
        Robo.tap(web, json);
        // Only a callback for this id ends the wait, so an earlier callback that is still the last
        // script does not count.
        String prefix = "ux().callback(\"" + id + "\",";
        Robo.waitFor(() -> Robo.lastJs(web) != null && Robo.lastJs(web).startsWith(prefix));
        String js = Robo.lastJs(web);
        // Strips the prefix and the closing parenthesis, leaving the value as JSON text, so an
        // empty-string answer comes back as two quote marks.
        return js.substring(prefix.length(), js.length() - 1);
    }

    private JSONObject askJson(String json, String id) throws Exception {
        return new JSONObject(ask(json, id));
    }

    @Test
    public void httpPostsTheFormAndRepliesWithTheResult() throws Exception {
        // The params are sent as a form; the echo shows that true arrives as the string "1" and
        // that the space is kept.
        JSONObject reply = askJson("{\"what\":\"http\",\"url\":\"" + site.url() + "/echo\",\"callback\":\"h1\","
                + "\"params\":{\"a\":\"x y\",\"b\":true}}", "h1");
        assertEquals("{\"a\":\"x y\",\"b\":\"1\"}", reply.getJSONObject("data").toString());
        assertEquals(200, reply.getInt("status"));
        // An unreachable host gives a data object that marks no connection, and the reply has no
        // status field.
        reply = askJson("{\"what\":\"http\",\"url\":\"" + LaunchTest.deadUrl() + "/echo\",\"callback\":\"h2\"}", "h2");
        assertEquals("{\"connection\":\"no\"}", reply.getJSONObject("data").toString());
        assertFalse(reply.has("status"));
    }

    @Test
    public void downloadSavesTheFileWhereAsked() throws Exception {
        String url = site.url() + "/files/";
        // The file is saved under the app's files dir at the given relative path, and bytes
        // reports its length.
        assertEquals("{\"ok\":true,\"bytes\":5}", ask("{\"what\":\"download\",\"url\":\"" + url
                + "doc.txt\",\"path\":\"docs/doc.txt\",\"callback\":\"d1\"}", "d1"));
        assertEquals("hello", Files.readString(new File(activity.getFilesDir(), "docs/doc.txt").toPath()));
        // A file the site lacks still gives ok, flagged missing with 0 bytes, and nothing is
        // written at the path.
        assertEquals("{\"ok\":true,\"missing\":true,\"bytes\":0}", ask("{\"what\":\"download\",\"url\":\"" + url
                + "none.txt\",\"path\":\"docs/none.txt\",\"callback\":\"d2\"}", "d2"));
        assertEquals("{\"ok\":false}", ask("{\"what\":\"download\",\"url\":\"" + LaunchTest.deadUrl()
                + "/x\",\"path\":\"docs/x\",\"callback\":\"d3\"}", "d3"));
        assertFalse(new File(activity.getFilesDir(), "docs/none.txt").exists());
        // No temporary download- files are left in the cache dir after any of the three cases.
        assertEquals(0, activity.getCacheDir().list((d, n) -> n.startsWith("download-")).length);
    }

    @Test
    public void stageMovesTheArchiveIntoPlace() throws Exception {
        byte[] archive = {1, 2, 3, 4};
        Files.write(new File(site.filesDir, "pack.tar.gz").toPath(), archive);
        // The archive lands at stages/<tray>.tar.gz with its bytes unchanged.
        assertEquals("{\"ok\":true}", ask("{\"what\":\"stage\",\"url\":\"" + site.url()
                + "/files/pack.tar.gz\",\"tray\":\"t1\",\"callback\":\"s1\"}", "s1"));
        assertArrayEquals(archive, Files.readAllBytes(new File(activity.getFilesDir(), "stages/t1.tar.gz").toPath()));
        // When the site lacks the archive, the answer is not ok and no file is created.
        assertEquals("{\"ok\":false}", ask("{\"what\":\"stage\",\"url\":\"" + site.url()
                + "/files/none.tar.gz\",\"tray\":\"t2\",\"callback\":\"s2\"}", "s2"));
        assertFalse(new File(activity.getFilesDir(), "stages/t2.tar.gz").exists());
    }

    private Intent shared() {
        // Waits for a started activity, checks that it is a chooser and returns the share intent
        // wrapped inside it.
        Robo.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    }

    @Test
    public void shareWritesUnderCacheShareAndOpensTheChooser() throws Exception {
        String data = Base64.encodeToString("hi".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        // The Base64 data is decoded and written to cache/share under the given name, and the
        // shared URI goes through the com.valrovio.es.files provider.
        Robo.tap(web, "{\"what\":\"share\",\"path\":\"a.txt\",\"data\":\"" + data + "\"}");
        Intent send = shared();
        assertEquals(Uri.parse("content://com.valrovio.es.files/cache/share/a.txt"), send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
        assertEquals("hi", Files.readString(new File(activity.getCacheDir(), "share/a.txt").toPath()));

        // A path that climbs out of share with .. is refused: no chooser opens and no file appears
        // above the share folder.
        Robo.tap(web, "{\"what\":\"share\",\"path\":\"../b.txt\",\"data\":\"" + data + "\"}");
        Robo.idle(300);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(new File(activity.getCacheDir(), "b.txt").exists());

        File doc = new File(activity.getFilesDir(), "doc.txt");
        Files.writeString(doc.toPath(), "d");
        // share-file maps a path under the files dir to its content URI, and share-pdf marks the
        // shared stream as application/pdf.
        Robo.tap(web, "{\"what\":\"share-file\",\"path\":\"" + doc.getPath() + "\"}");
        assertEquals(Uri.parse("content://com.valrovio.es.files/files/doc.txt"), shared().getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
        Robo.tap(web, "{\"what\":\"share-pdf\",\"filename\":\"r.pdf\",\"data\":\"" + data + "\"}");
        assertEquals("application/pdf", shared().getType());
    }

    @Test
    public void readFileSendsBase64() throws Exception {
        Files.writeString(new File(activity.getFilesDir(), "doc.txt").toPath(), "hello");
        // The reply is the file's bytes as a Base64 JSON string; a missing file gives an empty
        // string.
        assertEquals("\"aGVsbG8=\"", ask("{\"what\":\"read-file\",\"path\":\"doc.txt\",\"callback\":\"r1\"}", "r1"));
        assertEquals("\"\"", ask("{\"what\":\"read-file\",\"path\":\"none.txt\",\"callback\":\"r2\"}", "r2"));
    }

    @Test
    public void actionMessageCallsThePageAction() {
        Robo.tap(web, "{\"what\":\"action\",\"action\":\"refresh\"}");
        Robo.idle(50);
        // An action message becomes a guarded call to the page's app().action with the action
        // name.
        assertEquals("if (typeof app === 'function') app().action(\"refresh\")", Robo.lastJs(web));
    }

    @Test
    @Config(shadows = ShadowFileChooserParams.class)
    public void fileChooserResultReachesThePageOnce() {
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            public int getMode() {
                return MODE_OPEN;
            }

            public String[] getAcceptTypes() {
                return new String[] {"*/*"};
            }

            public boolean isCaptureEnabled() {
                return false;
            }

            public CharSequence getTitle() {
                return null;
            }

            public String getFilenameHint() {
                return null;
            }

            public Intent createIntent() {
                return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*");
            }
        };
        List<Uri[]> first = new ArrayList<>();
        List<Uri[]> second = new ArrayList<>();
        // A second chooser request made while the first is pending answers the first with null.
        assertTrue(activity.bridgeHost.onShowFileChooser(web, first::add, params));
        activity.bridgeHost.onShowFileChooser(web, second::add, params);
        assertEquals(1, first.size());
        assertNull(first.get(0));
        Intent launched = shadowOf(activity).getNextStartedActivityForResult().intent;
        Uri picked = Uri.parse("content://picker/1");
        // The same result delivered twice reaches the second callback only once.
        shadowOf(activity).receiveResult(launched, Activity.RESULT_OK, new Intent().setData(picked));
        shadowOf(activity).receiveResult(launched, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(1, second.size());
        assertArrayEquals(new Uri[] {picked}, second.get(0));
    }
}

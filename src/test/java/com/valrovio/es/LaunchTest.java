/*
 * Robolectric tests of the launch sequence against a local SiteServer started and stopped around
 * each test: the launch request, downloading, checking and installing a build of the interface,
 * retry and offline fallbacks, a required-update dialog, the tar extractor's path check, and
 * AssetWebViewClient serving the installed ui folder. Tests redirect the app through the
 * es.baseUrl system property and read results from the config, the files and cache folders and the
 * rendered screen text.
 */
package com.valrovio.es;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import androidx.appcompat.app.AlertDialog;

import app.ui.AssetWebViewClient;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.SiteServer;
import util.Closer;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    private SiteServer site;

    @Before
    public void start() throws Exception {
        site = Robo.site();
    }

    @After
    public void stop() {
        site.stop();
    }

    /**
     * Binds port 0 to get a free local port, then closes the socket, leaving a URL where nothing
     * answers.
     */
    static String deadUrl() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return "http://127.0.0.1:" + socket.getLocalPort();
        }
    }

    private static String screen(MainActivity activity) {
        return Robo.screen(activity.rootLayout);
    }

    @Test
    public void newBuildIsDownloadedCheckedInstalledAndShown() {
        // A stored push token must travel with the launch request.
        EsApp.instance.getConfig().set("pushToken", "tok-1");
        MainActivity activity = Robo.launch();
        assertNotNull(activity.appView);
        assertTrue(new File(activity.getFilesDir(), "ui/app.html").isFile());
        assertEquals(site.buildId, EsApp.instance.getConfig().get("build"));
        // The installed page loads through the appassets host at /ui/app.html with page=home.
        assertTrue(screen(activity), screen(activity).contains("web: https://appassets.androidplatform.net/ui/app.html?page=home"));
        assertEquals(2, activity.tabs.length());
        Map<String, String> sent = site.lastLaunch;
        assertEquals("tok-1", sent.get("pushToken"));
        assertEquals("android", sent.get("platform"));
        assertEquals("en", sent.get("language"));

        // With no build id from the site, the next launch fetches the archive again and clears the
        // stored build.
        site.buildId = null;
        assertNotNull(Robo.launch().appView);
        assertEquals(2, site.archiveRequests);
        assertNull(EsApp.instance.getConfig().get("build"));
    }

    @Test
    public void sameBuildIsNotDownloadedAgain() {
        // A second launch whose stored build equals the site's must not fetch the archive again.
        Robo.launch();
        Robo.launch();
        assertEquals(1, site.archiveRequests);
        assertEquals(site.buildId, EsApp.instance.getConfig().get("build"));
    }

    @Test
    public void noAnswerOffersRetryThenOfflineStart() throws Exception {
        // es.baseUrl points at a closed port, so the first launch gets no answer and offers Retry.
        System.setProperty("es.baseUrl", deadUrl());
        MainActivity first = Robo.launch();
        assertTrue(screen(first).contains("text: The server is not answering\nbutton: Retry"));
        // Retry after restoring the address must reach the app view.
        System.setProperty("es.baseUrl", site.url());
        first.loadingView.actionButton.performClick();
        Robo.waitFor(() -> first.appView != null);

        // The next launch, after the first reached the app view, offers Start offline instead, and
        // choosing it turns the connection setting off.
        System.setProperty("es.baseUrl", deadUrl());
        MainActivity second = Robo.launch();
        assertTrue(screen(second).contains("button: Start offline"));
        second.loadingView.actionButton.performClick();
        Robo.waitFor(() -> second.appView != null);
        assertFalse(EsApp.instance.isConnectionEnabled());
    }

    @Test
    public void requiredUpdateShowsDialogWhoseButtonOpensTheStore() {
        // minVersion 99 must stop the launch at the update dialog.
        site.minVersion = "99";
        MainActivity activity = org.robolectric.Robolectric.buildActivity(MainActivity.class).setup().get();
        Robo.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(Robo.screen(dialog.getWindow().getDecorView()).contains("Update required"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Robo.idle(50);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        // The dialog's button opens this web address and the app view is never created.
        assertEquals(Uri.parse("https://www.appsite.example/web/app"), opened.getData());
        assertNull(activity.appView);
    }

    @Test
    public void wrongShaKeepsTheInstalledUiAndLaunchesLocally() throws Exception {
        Robo.launch();
        String installed = site.buildId;
        // A new archive published with a wrong checksum must be refused: the old build stays
        // recorded, app.html keeps its old content and no ui- temp folder remains in the cache.
        site.setArchive(SiteServer.tarGz(Map.of("app.html", "<html>new</html>".getBytes(StandardCharsets.UTF_8))));
        site.sha256 = "0".repeat(64);
        MainActivity activity = Robo.launch();
        Robo.waitFor(() -> activity.appView != null);
        assertEquals(installed, EsApp.instance.getConfig().get("build"));
        assertFalse(Files.readString(new File(activity.getFilesDir(), "ui/app.html").toPath()).contains("new"));
        assertEquals(0, activity.getCacheDir().list((d, n) -> n.startsWith("ui-")).length);
    }

    @Test
    public void archiveEntryOutsideTheFolderIsRefused() throws Exception {
        File dir = Files.createTempDirectory("x").toFile();
        File tgz = new File(dir, "a.tar.gz");
        // An entry named ../evil.txt must make extraction fail without writing next to out.
        Files.write(tgz.toPath(), SiteServer.tarGz(Map.of("app.html", new byte[1], "../evil.txt", new byte[1])));
        File out = new File(dir, "out");
        assertFalse(Closer.extractArchive(tgz, out));
        assertFalse(new File(dir, "evil.txt").exists());
        // Three bytes that are not gzip data must also give false.
        Files.write(tgz.toPath(), new byte[] {1, 2, 3});
        assertFalse(Closer.extractArchive(tgz, out));
    }

    @Test
    public void offlineStartsTheInstalledUiWithoutTheSite() throws Exception {
        Robo.launch();
        // With the connection off, a launch after an install shows the app view without contacting
        // the site, so lastLaunch stays null.
        EsApp.instance.setConnectionEnabled(false);
        site.lastLaunch = null;
        MainActivity activity = Robo.launch();
        assertNotNull(activity.appView);
        assertNull(site.lastLaunch);
    }

    @Test
    public void offlineWithoutUiOffersToGoOnline() {
        EsApp.instance.setConnectionEnabled(false);
        MainActivity activity = Robo.launch();
        // Offline with no installed ui offers Go online, which turns the connection back on and
        // completes the launch.
        assertTrue(screen(activity).contains("text: Offline mode unavailable\nbutton: Go online"));
        activity.loadingView.actionButton.performClick();
        Robo.waitFor(() -> activity.appView != null);
        assertTrue(EsApp.instance.isConnectionEnabled());
    }

    /**
     * A main-frame GET with a gesture and no headers, enough to drive the client's interception
     * and navigation methods.
     */
    static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse(url);
            }

            public boolean isForMainFrame() {
                return true;
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return true;
            }

            public String getMethod() {
                return "GET";
            }

            public Map<String, String> getRequestHeaders() {
                return Map.of();
            }
        };
    }

    private static WebResourceResponse get(AssetWebViewClient client, String url) {
        // The web view argument is null; only the request is passed.
        return client.shouldInterceptRequest(null, request(url));
    }

    @Test
    public void assetClientServesTheInstalledUi() throws Exception {
        MainActivity activity = Robo.launch();
        File ui = new File(activity.getFilesDir(), "ui");
        Files.writeString(new File(ui, "style.css").toPath(), "p{}");
        AssetWebViewClient client = (AssetWebViewClient) shadowOf(activity.webView).getWebViewClient();
        String base = "https://appassets.androidplatform.net";

        // The served app.html gets a script injected at the start of head setting esNative, esMode
        // and esLang.
        String html = new String(get(client, base + "/ui/app.html").getData().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(html, html.contains("<head><script>window.esNative = 4;"));
        assertTrue(html.contains("window.esMode = 'online'; window.esLang = 'en';"));
        WebResourceResponse css = get(client, base + "/ui/style.css");
        assertEquals("text/css", css.getMimeType());
        assertEquals(200, css.getStatusCode());
        // Missing files, paths outside /ui/ and a ../ escape to shared_prefs all answer 404.
        assertEquals(404, get(client, base + "/ui/missing.js").getStatusCode());
        assertEquals(404, get(client, base + "/other/app.html").getStatusCode());
        assertEquals(404, get(client, base + "/ui/../shared_prefs/config.xml").getStatusCode());
        // Other hosts give null, leaving the request to the web view's own loading.
        assertNull(get(client, "https://example.org/ui/app.html"));

        // A mailto link is claimed by the client, which starts an activity for it through the
        // application.
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, request("mailto:a@example.org")));
        assertEquals(Uri.parse("mailto:a@example.org"), shadowOf(activity.getApplication()).getNextStartedActivity().getData());
    }
}

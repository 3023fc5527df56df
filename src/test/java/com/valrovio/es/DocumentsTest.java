/*
 * Robolectric tests of the document flow on a launched app with PdfRenderer shadowed: a link sent
 * from the page is downloaded from the local SiteServer, cached under files/documents and opened,
 * PDFs in PdfActivity and other types through a content URI; empty or missing downloads open
 * nothing; the viewer renders each page once and offers share, print and close.
 */
package com.valrovio.es;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import app.ui.HttpUtils;
import app.ui.PageView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.ShadowPdfRenderer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowPdfRenderer.class, ShadowPdfRenderer.ShadowPage.class})
public class DocumentsTest extends LaunchedApp {
    // A two-page PDF whose first page is 600 wide and 800 high and second 800 by 600, which the
    // viewer test's height check relies on.
    static final String PDF = "%PDF-1.4\n1 0 obj<</Type /Catalog /Pages 2 0 R>>endobj\n"
            + "2 0 obj<</Type /Pages /Kids [3 0 R 4 0 R] /Count 2>>endobj\n"
            + "3 0 obj<</Type /Page /Parent 2 0 R /MediaBox [0 0 600 800]>>endobj\n"
            + "4 0 obj<</Type /Page /Parent 2 0 R /MediaBox [0 0 800 600]>>endobj\ntrailer<</Root 1 0 R>>\n%%EOF\n";



    /** Sends "pdf" for the stand-in's file name and waits until the page stops waiting. */
    private String pdf(String name) {
        String url = site.url() + "/files/" + name;
        PageView page = activity.getCurrentPage();
        Robo.tap(page.web, "{\"what\":\"pdf\",\"url\":\"" + url + "\"}");
        Robo.waitFor(() -> page.getChildAt(3).getVisibility() == View.GONE);
        return url;
    }

    @Test
    public void pdfIsDownloadedCachedAndOpened() throws Exception {
        Files.writeString(new File(site.filesDir, "report.pdf").toPath(), PDF);
        String url = pdf("report.pdf");
        // The expected cache folder is the first 16 hex digits of the URL's SHA-256, holding the
        // file under its own name.
        File cached = new File(activity.getFilesDir(), "documents/" + HttpUtils.INSTANCE.sha256Hex(url).substring(0, 16) + "/report.pdf");
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(PdfActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(Uri.fromFile(cached), opened.getData());
        // With the server copy deleted, the second request must still open the same cached file.
        new File(site.filesDir, "report.pdf").delete();
        pdf("report.pdf");
        assertEquals(Uri.fromFile(cached), shadowOf(activity).getNextStartedActivity().getData());

        // A non-PDF skips PdfActivity and goes out as ACTION_VIEW with its MIME type and a content
        // URI of the app's files authority under documents.
        Files.writeString(new File(site.filesDir, "notes.txt").toPath(), "n");
        pdf("notes.txt");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("text/plain", view.getType());
        assertTrue(view.getData().toString().startsWith("content://com.valrovio.es.files/files/documents/"));
    }

    @Test
    public void emptyOrMissingDownloadOpensNothing() throws Exception {
        Files.write(new File(site.filesDir, "empty.pdf").toPath(), new byte[0]);
        pdf("empty.pdf");
        // Neither the empty nor the missing file may start an activity, leave a document- temp
        // file in the cache folder or create the documents folder.
        pdf("missing.pdf");
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(0, activity.getCacheDir().list((d, n) -> n.startsWith("document-")).length);
        assertFalse(new File(activity.getFilesDir(), "documents").exists());
    }

    @Test
    public void viewerShowsEachPageRenderedOnceAndItsActions() throws Exception {
        File doc = new File(activity.getFilesDir(), "doc/report.pdf");
        doc.getParentFile().mkdirs();
        Files.writeString(doc.toPath(), PDF, StandardCharsets.ISO_8859_1);
        // The viewer is opened directly on a file URI, without any download.
        PdfActivity viewer = Robolectric.buildActivity(PdfActivity.class,
                new Intent(activity, PdfActivity.class).setData(Uri.fromFile(doc))).setup().get();
        // The page list is taken as the second child of the first child of the content view.
        RecyclerView pages = (RecyclerView) ((android.view.ViewGroup) ((android.view.ViewGroup) viewer
                .findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
        assertEquals(2, pages.getAdapter().getItemCount());
        // Waits until both pages sit in the bitmap cache, then lets the UI settle.
        Robo.waitFor(() -> viewer.bitmapCache.get(0) != null && viewer.bitmapCache.get(1) != null);
        Robo.idle(50);
        ImageView first = (ImageView) ((android.view.ViewGroup) pages.getChildAt(0)).getChildAt(0);
        // Pages render at screen width minus 24 dp and the portrait first page keeps its 800/600
        // ratio: 1000 px wide would give 1333 px high.
        int renderWidth = viewer.getResources().getDisplayMetrics().widthPixels - util.AppLog.dp(viewer, 24);
        assertEquals((int) (renderWidth * (800f / 600f)), first.getLayoutParams().height);
        assertTrue(first.getDrawable() instanceof BitmapDrawable);
        // Rebinding page 0 must reuse the cached bitmap, so the put count stays the same.
        int puts = viewer.bitmapCache.putCount();
        pages.getAdapter().notifyItemChanged(0);
        Robo.idle(200);
        assertEquals(puts, viewer.bitmapCache.putCount());

        Robo.find(viewer.getWindow().getDecorView(), "share").performClick();
        // Share starts a chooser; the send intent inside its EXTRA_INTENT carries the PDF as a
        // content URI.
        Intent send = shadowOf(viewer).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals("application/pdf", send.getType());
        assertEquals(Uri.parse("content://com.valrovio.es.files/files/doc/report.pdf"), send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
        // Print is only clicked, with no assertion; close must finish the viewer.
        Robo.find(viewer.getWindow().getDecorView(), "print").performClick();
        Robo.find(viewer.getWindow().getDecorView(), "close").performClick();
        assertTrue(viewer.isFinishing());
    }
}

package com.valrovio.es;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import app.ui.JsBridge;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import stubs.SiteServer;

/** Helpers shared by the tests and the start: the site stand-in, the main looper, the screen. */
public final class Robo {
    private Robo() {
    }

    /** Starts the site stand-in with stubs/site/ui and files from a new folder; the app points at it. */
    public static SiteServer site() throws Exception {
        // FileProvider keeps its roots in a static map; each test has its own data folder.
        ((java.util.Map<?, ?>) org.robolectric.util.ReflectionHelpers.getStaticField(
                androidx.core.content.FileProvider.class, "sCache")).clear();
        File files = Files.createTempDirectory("site-files").toFile();
        SiteServer site = new SiteServer(new File("stubs/site/ui"), files, 0);
        System.setProperty("es.baseUrl", site.url());
        return site;
    }

    /** Runs the main looper until cond holds (background threads post to it), 15 s at most. */
    public static void waitFor(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (cond.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The controller of the last activity that launch() started. */
    public static ActivityController<MainActivity> controller;

    /** Starts MainActivity as the launcher would and waits for the launch to end. */
    public static MainActivity launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        waitFor(() -> activity.appView != null || (activity.loadingView != null
                && activity.loadingView.container.getVisibility() == View.VISIBLE));
        return activity;
    }

    /** Sends a message to the native side as the page's script would, through the "tap" object. */
    public static void tap(WebView web, String json) {
        ((JsBridge) shadowOf(web).getJavascriptInterface("tap")).postMessage(json);
        idle(50);
    }

    public static String lastJs(WebView web) {
        return shadowOf(web).getLastEvaluatedJavascript();
    }

    /** The texts and buttons of the shown native views and the URL of each WebView, one a line. */
    public static String screen(View view) {
        StringBuilder out = new StringBuilder();
        describe(view, out);
        return out.toString();
    }

    private static void describe(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof WebView web) {
            out.append("web: ").append(shadowOf(web).getLastLoadedUrl()).append('\n');
            return;
        }
        if (view instanceof TextView text && text.getText().length() > 0) {
            out.append(text.isClickable() ? "button: " : "text: ").append(text.getText()).append('\n');
        } else if (view.getContentDescription() != null && view.isClickable()) {
            out.append("button: ").append(view.getContentDescription()).append('\n');
        }
        if (view instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) {
                describe(group.getChildAt(i), out);
            }
        }
    }

    /** The shown view under root whose text or content description is label, or null. */
    public static View find(View root, String label) {
        return find(root, v -> (v instanceof TextView text && label.contentEquals(text.getText()))
                || label.equals(v.getContentDescription()));
    }

    /** The first shown view under root that matches, or null. */
    public static View find(View root, Predicate<View> match) {
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (match.test(root)) {
            return root;
        }
        if (root instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), match);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}

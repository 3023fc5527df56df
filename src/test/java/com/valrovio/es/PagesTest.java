/*
 * Drives the launched MainActivity through its page stack under Robolectric, using the activity
 * and site fields it inherits from LaunchedApp. Each test posts messages to a page's "tap" bridge
 * as the page script would, then checks the URLs each WebView loads, the JavaScript evaluated back
 * into it and the native views shown. push() sends a page message and idles the main looper before
 * reading the new top page. leave() answers the app().leave() call a page gets before it is
 * removed, so removing a page takes the request first and then leave(). Tests that recreate the
 * activity read the new one back from Robo.controller.
 */
package com.valrovio.es;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.provider.Settings;
import android.util.Base64;
import android.view.View;
import android.webkit.RenderProcessGoneDetail;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import app.ui.AssetWebViewClient;
import app.ui.DeferredTask;
import app.ui.DialogClickListener;
import app.ui.PageStackView;
import app.ui.PageView;

import java.io.ByteArrayOutputStream;
import java.io.File;

import kotlin.io.FilesKt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;


/**
 * Native graphics mode gives Bitmap real pixel data, which the PNG icons in the chrome test use.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PagesTest extends LaunchedApp {



    /**
     * Read again on each call, because pushes, pops and relaunches change which page is on top.
     */
    private PageView page() {
        return activity.getCurrentPage();
    }

    /**
     * The second of idling lets the pushed page be added and loaded before page() picks it up, so
     * the returned view is the new top page, not the sender.
     */
    private PageView push(String json) {
        Robo.tap(page().web, json);
        Robo.idle(1000);
        return page();
    }

    /** Answers the page's last app().leave() as its script would. */
    private static void leave(PageView page, String result) {
        // Fails unless app().leave() was the very last script evaluated on this page, so the
        // answer goes to the right request.
        assertEquals("app().leave()", Robo.lastJs(page.web));
        // The result is JSON text, such as "null" or an object, as the script would return it;
        // removing the page carries on from this callback.
        shadowOf(page.web).getLastEvaluatedJavascriptCallback().onReceiveValue(result);
        Robo.idle(50);
    }

    @Test
    public void sectionsMenuSelectsATabAndReselectingPopsToRoot() {
        Robo.find(page(), "ES").performClick();
        assertNotNull(activity.dialog);
        // Picking a section closes the menu dialog and reloads the root page with page=news rather
        // than pushing a new page.
        Robo.find(activity.dialog.getWindow().getDecorView(), "News").performClick();
        Robo.idle(50);
        assertNull(activity.dialog);
        assertTrue(shadowOf(page().web).getLastLoadedUrl().endsWith("app.html?page=news"));

        PageView detail = push("{\"what\":\"page\",\"page\":\"detail\"}");
        assertEquals(2, detail.getStack().getPages().size());
        // Selecting a tab while a detail page is on top first asks that page to leave; the stack
        // shrinks to the root alone only after its answer.
        activity.selectTab(1);
        Robo.idle(1000);
        leave(detail, "null");
        assertEquals(1, page().getStack().getPages().size());
    }

    @Test
    public void landscapeColumnChangesTheSectionAndOpensTheUserPanel() {
        // The qualifier plus configurationChange() recreates the activity in landscape, and the
        // test waits until the new activity's appView exists.
        RuntimeEnvironment.setQualifiers("+land");
        MainActivity land = Robo.controller.configurationChange().get();
        Robo.waitFor(() -> land.appView != null);
        // In landscape the user button is not inside the page; it sits in the column under
        // rootLayout.
        assertNull(Robo.find(land.getCurrentPage(), "user"));
        Robo.find(land.rootLayout, "News").performClick();
        assertTrue(shadowOf(land.getCurrentPage().web).getLastLoadedUrl().endsWith("app.html?page=news"));
        Robo.find(land.rootLayout, "user").performClick();
        assertNotNull(Robo.find(land.dialog.getWindow().getDecorView(), "Online"));
    }

    @Test
    public void pageMessagePushesAndBackPops() {
        PageView root = page();
        // The params object becomes query parameters of app.html; the conf object here is empty.
        PageView detail = push("{\"what\":\"page\",\"page\":\"detail\",\"params\":{\"id\":3},\"conf\":{}}");
        assertNotSame(root, detail);
        // The order of the query parameters is not fixed, so both orders of id and page are
        // accepted.
        assertTrue(shadowOf(detail.web).getLastLoadedUrl().matches(".*app.html\\?(id=3&page=detail|page=detail&id=3)"));
        Robo.find(detail, "back").performClick();
        Robo.idle(1000);
        // The leave() answer is passed on to the activity's main webView through app().videoView,
        // behind a typeof guard, so nothing runs if app is not defined there.
        leave(detail, "{\"t\":1}");
        assertEquals("if (typeof app === 'function') app().videoView({\"t\":1})", Robo.lastJs(activity.webView));
        assertSame(root, page());
        // A popped page has its WebView destroyed as well as being removed from the stack.
        assertTrue(detail.web.getDestroyed());

        PageStackView stack = root.getStack();
        // An action message with the popover behavior also pushes a page, which loads page=pop.
        PageView again = push("{\"what\":\"action\",\"behavior\":\"popover\",\"page\":\"pop\"}");
        assertTrue(shadowOf(again.web).getLastLoadedUrl().endsWith("page=pop"));
        // While the stack is marked as animating, popPage refuses and returns false, and the page
        // stays in place.
        stack.animating = true;
        assertFalse(stack.popPage(true));
        stack.animating = false;
        // A back message from the page's script pops the page through leave(), as the back button
        // does.
        Robo.tap(again.web, "{\"what\":\"back\"}");
        Robo.idle(1000);
        leave(again, "null");
        assertEquals(1, stack.getPages().size());
        // With only the root left, the back press pops nothing and finishes the activity instead.
        activity.onBackPressed();
        assertEquals(1, stack.getPages().size());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pageChromeFollowsConfAndMessages() {
        // Builds an 8x8 red PNG and inlines it as a data URI for the image field of the buttons.
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xffff0000);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        String icon = "data:image/png;base64," + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);
        // The same bytes saved as files/ui/seed.png let a bare name such as seed.png resolve to an
        // image.
        FilesKt.writeBytes(new File(activity.getFilesDir(), "ui/seed.png"), png.toByteArray());
        // Runs the task with true before the page is built; the end of this test shows that
        // running it with false hides the network-flagged button and running it with true shows it
        // again.
        new DeferredTask(EsApp.instance, true, 0).run();
        PageView page = push("{\"what\":\"page\",\"page\":\"chrome\",\"conf\":{\"buttonGroups\":[{\"buttons\":["
                + "{\"type\":\"button\",\"name\":\"star\",\"image\":\"" + icon + "\"},{\"type\":\"label\",\"text\":\"Hi\"},"
                + "{\"type\":\"button\",\"name\":\"net\",\"network\":true,\"image\":\"" + icon + "\"},"
                + "{\"type\":\"button\",\"name\":\"seed\",\"image\":\"seed.png\"},"
                + "{\"type\":\"button\",\"name\":\"noimage\",\"image\":\"missing.png\"}]},"
                + "{\"position\":\"bottom\",\"buttons\":[{\"type\":\"flexible-space\"},{\"type\":\"segmented-control\","
                + "\"name\":\"seg\",\"items\":[{\"text\":\"A\"},{\"text\":\"B\",\"active\":true}]}]}]}}");
        // Robo.screen lists visible views in tree order, so this fixes the order of the top group:
        // the label as text and each button by name.
        String screen = Robo.screen(page);
        assertTrue(screen, screen.contains("button: star\ntext: Hi\nbutton: net\nbutton: seed\n"));
        // A button whose image file cannot be found is left out entirely.
        assertFalse(screen.contains("noimage"));
        // The items of the segmented control appear as buttons, and the flexible space adds no
        // line.
        assertTrue(screen.contains("button: A\nbutton: B"));

        Robo.find(page, "star").performClick();
        Robo.idle(50);
        // A button press sends the button's whole configuration object to buttonAction, so only
        // the start of the call is checked.
        assertTrue(Robo.lastJs(page.web).startsWith("if (typeof app === 'function') app().buttonAction({\"type\":\"button\",\"name\":\"star\""));
        Robo.find(page, "A").performClick();
        Robo.idle(50);
        // A segment press reports the control's name and the zero-based index tapped; A is index 0
        // even though B was the active item.
        assertEquals("if (typeof app === 'function') app().segmentedControl({\"name\":\"seg\",\"index\":0})", Robo.lastJs(page.web));

        // A title message alone shows no title; the title appears only after the show message.
        Robo.tap(page.web, "{\"what\":\"title\",\"text\":\"Detail\"}");
        assertNull(Robo.find(page, "Detail"));
        Robo.tap(page.web, "{\"what\":\"show\"}");
        assertNotNull(Robo.find(page, "Detail"));
        // Showing the page also sends the page its safe area.
        assertTrue(Robo.lastJs(page.web).contains("app().safeArea("));
        // A visible keyboard with a 300-pixel bottom inset makes the page receive a new safe area
        // whose bottom is 56.
        ViewCompat.dispatchApplyWindowInsets(activity.rootLayout, new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, 300)).setVisible(WindowInsetsCompat.Type.ime(), true).build());
        Robo.idle(50);
        assertTrue(Robo.lastJs(page.web), Robo.lastJs(page.web).contains("\"bottom\":56"));
        // A button message with show false hides the named button.
        Robo.tap(page.web, "{\"what\":\"button\",\"name\":\"star\",\"show\":false}");
        assertNull(Robo.find(page, "star"));

        new DeferredTask(EsApp.instance, false, 0).run();
        assertNull(Robo.find(page, "net"));
        new DeferredTask(EsApp.instance, true, 0).run();
        assertNotNull(Robo.find(page, "net"));

        // waitOn makes the page's fourth child visible.
        Robo.tap(page.web, "{\"what\":\"waitOn\"}");
        assertEquals(View.VISIBLE, page.getChildAt(3).getVisibility());
        // Hiding the interface removes the chrome labels and answers the callback id with null.
        Robo.tap(page.web, "{\"what\":\"interface\",\"hidden\":true,\"callback\":\"i1\"}");
        assertTrue(page.getInterfaceHidden());
        assertNull(Robo.find(page, "Hi"));
        assertEquals("ux().callback(\"i1\",null)", Robo.lastJs(page.web));
    }

    @Test
    public void optionsAndPromptReplyToTheCallback() {
        PageView page = page();
        Robo.tap(page.web, "{\"what\":\"options\",\"title\":\"Pick\",\"callback\":\"o1\",\"options\":"
                + "[{\"text\":\"One\",\"value\":1},{\"text\":\"Cancel\",\"type\":\"cancel\"}]}");
        AlertDialog options = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = options.getListView();
        // The option typed as cancel is not listed, so the dialog holds only One.
        assertEquals(1, list.getCount());
        // Picking an item answers the callback with that option's value.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Robo.idle(50);
        assertEquals("ux().callback(\"o1\",1)", Robo.lastJs(page.web));

        Robo.tap(page.web, "{\"what\":\"prompt\",\"title\":\"Name\",\"value\":\"x\",\"callback\":\"p1\"}");
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText input = (EditText) Robo.find(prompt.getWindow().getDecorView(), v -> v instanceof EditText);
        input.setText("typed");
        // The positive button answers with the typed text wrapped as a value field.
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Robo.idle(50);
        assertEquals("ux().callback(\"p1\",{\"value\":\"typed\"})", Robo.lastJs(page.web));

        java.util.ArrayList<org.json.JSONObject> items = new java.util.ArrayList<>();
        items.add(new org.json.JSONObject());
        // An item with no value, clicked for a message with no callback, evaluates nothing, so the
        // last script is still the prompt's answer.
        new DialogClickListener(items, new org.json.JSONObject(), page).onClick(null, 0);
        Robo.idle(50);
        assertEquals("ux().callback(\"p1\",{\"value\":\"typed\"})", Robo.lastJs(page.web));
    }

    @Test
    public void userPanelOpensSettingsCopiesVersionAndGoesOffline() {
        Robo.find(page(), "user").performClick();
        View panel = activity.dialog.getWindow().getDecorView();
        Robo.find(panel, "Notifications").performClick();
        // The Notifications entry opens the system notification settings for the app.
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        // The panel shows the version with the site's build id in parentheses, and the copy button
        // puts that exact text on the clipboard.
        String version = "1.0 (" + site.buildId + ")";
        assertNotNull(Robo.find(panel, version));
        Robo.find(panel, "copy").performClick();
        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        assertEquals(version, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        CompoundButton online = (CompoundButton) Robo.find(panel, "Online");
        assertTrue(online.isChecked());
        PageView page = page();
        // Turning Online off asks the page to leave; once the page answers, the connection is
        // disabled and Robo.controller holds a new activity.
        online.setChecked(false);
        Robo.idle(50);
        leave(page, "null");
        assertFalse(EsApp.instance.isConnectionEnabled());
        assertNotSame(activity, Robo.controller.get());
    }

    @Test
    public void goingOnlineWaitsForTheSite() throws Exception {
        EsApp.instance.setConnectionEnabled(false);
        System.setProperty("es.baseUrl", LaunchTest.deadUrl());
        // With the site unreachable, this call shows a No connection dialog and the app stays
        // offline.
        activity.setMode(false);
        Robo.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertTrue(Robo.screen(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("No connection"));
        assertFalse(EsApp.instance.isConnectionEnabled());

        System.setProperty("es.baseUrl", site.url());
        // The same call made once the site answers asks the page to leave, and the app goes online
        // only after that answer.
        activity.setMode(false);
        Robo.waitFor(() -> "app().leave()".equals(Robo.lastJs(page().web)));
        leave(page(), "null");
        assertTrue(EsApp.instance.isConnectionEnabled());
    }

    @Test
    public void insetsReachPagesAndVideoGoesFullScreen() {
        WindowInsetsCompat insets = new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 24, 0, 16)).build();
        ViewCompat.dispatchApplyWindowInsets(activity.rootLayout, insets);
        // System bar insets reach the current page unchanged.
        assertEquals(Insets.of(0, 24, 0, 16), page().getInsets());

        View video = new View(activity);
        boolean[] hidden = {false};
        // A custom view, such as full-screen video, is attached straight to rootLayout; hiding it
        // detaches it and runs the callback passed in with it.
        activity.bridgeHost.onShowCustomView(video, () -> hidden[0] = true);
        assertSame(activity.rootLayout, video.getParent());
        activity.bridgeHost.onHideCustomView();
        assertNull(video.getParent());
        assertTrue(hidden[0]);
    }

    @Test
    public void deadRendererRelaunches() {
        AssetWebViewClient client = (AssetWebViewClient) shadowOf(page().web).getWebViewClient();
        // A renderer crash reported to the page's WebView client makes the activity relaunch,
        // which shows as a different activity in Robo.controller.
        client.onRenderProcessGone(page().web, new RenderProcessGoneDetail() {
            public boolean didCrash() {
                return true;
            }

            public int rendererPriorityAtExit() {
                return 0;
            }
        });
        Robo.idle(50);
        assertNotSame(activity, Robo.controller.get());
    }
}

package com.valrovio.es;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.materialswitch.MaterialSwitch;

import app.ui.ActionClickListener;
import app.ui.ActivityAction;
import app.ui.ActivityTask;
import app.ui.BridgeWebView;
import app.ui.BuildStateCallback;
import app.ui.CheckedChangeListener;
import app.ui.ChromeClientHandler;
import app.ui.ClipCopyListener;
import app.ui.DialogHelper;
import app.ui.DismissListener;
import app.ui.DispatchTask;
import app.ui.DownloadResponseHandler;
import app.ui.FileTask;
import app.ui.HttpResult;
import app.ui.HttpTask;
import app.ui.HttpUtils;
import app.ui.JsActionHandler;
import app.ui.LoadingView;
import app.ui.MainClickListener;
import app.ui.MenuClickListener;
import app.ui.OfflineModeAction;
import app.ui.PageStackView;
import app.ui.PageView;
import app.ui.ResponseCallback;
import app.ui.ResultCallback;
import app.ui.SettingsTask;
import app.ui.StartupResponseHandler;
import app.ui.WebChromeHandler;
import app.ui.WebHost;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;

import kotlin.Pair;
import kotlin.io.FilesKt;
import kotlin.jvm.functions.Function1;
import kotlin.text.Charsets;

import org.json.JSONArray;
import org.json.JSONObject;

import util.AppLog;

/** attività principale: avvio, sezioni, pagine e servizi chiesti dalle pagine. */
public class MainActivity extends AppCompatActivity implements WebHost {
    public FrameLayout rootLayout;
    public LoadingView loadingView;
    public FrameLayout appView;
    public BridgeWebView webView;
    public WebChromeHandler bridgeHost;
    public DialogHelper dialogHelper;
    public BottomSheetDialog dialog;
    public ValueCallback<Uri[]> fileChooserCallback;
    public ActivityResultLauncher<Intent> filePickerLauncher;
    public View customView;
    public WebChromeClient.CustomViewCallback customViewCallback;
    public Insets insets = Insets.NONE;
    public int keyboardHeight;
    public JSONArray tabs = new JSONArray();
    public boolean hasGroup;
    public final ArrayList<Pair<JSONObject, Boolean>> pendingPayloads = new ArrayList<>();

    private final ArrayList<PageStackView> stacks = new ArrayList<>();
    private int selected = -1;
    private String group = "";
    /** landscape only: the group header, the tab rows and the user button at the start edge. */
    private LinearLayout tabColumn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        rootLayout = new FrameLayout(this);
        loadingView = new LoadingView(this);
        rootLayout.addView(loadingView, new FrameLayout.LayoutParams(-1, -1));
        setContentView(rootLayout);
        ChromeClientHandler handler = new ChromeClientHandler(this);
        ViewCompat.setOnApplyWindowInsetsListener(rootLayout, handler);
        filePickerLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), handler);
        dialogHelper = new DialogHelper(this);
        bridgeHost = new WebChromeHandler(this);
        queuePayload(getIntent());
        RootActivity.pendingOpener = new StartupResponseHandler(this, 0);
        startLaunch();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        queuePayload(intent);
        drainPendingPayloads();
    }

    private void queuePayload(Intent intent) {
        String payload = intent.getStringExtra("com.valrovio.es.payload");
        if (payload == null) {
            return;
        }
        try {
            pendingPayloads.add(new Pair<>(new JSONObject(payload), Boolean.TRUE));
        } catch (Exception e) {
            AppLog.log("push: payload non valido");
        }
    }

    @Override
    protected void onDestroy() {
        if (RootActivity.pendingOpener instanceof StartupResponseHandler h && h.activity == this) {
            RootActivity.pendingOpener = null;
        }
        for (PageStackView stack : stacks) {
            for (PageView page : stack.getPages()) {
                page.destroy();
            }
        }
        if (webView != null) {
            webView.destroy();
        }
        super.onDestroy();
    }

    // --- Avvio ---

    public void startLaunch() {
        if (!EsApp.instance.isConnectionEnabled()) {
            launchLocal();
            return;
        }
        requestLaunch(new StartupResponseHandler(this, 1));
    }

    /** chiede al sito la richiesta di avvio; la risposta JSON (o null) va a onReply. */
    private void requestLaunch(Function1 onReply) {
        JSONObject params = EsApp.instance.getDeviceInfo();
        try {
            params.put("pushToken", EsApp.instance.getConfig().get("pushToken"));
            params.put("language", EsApp.language());
        } catch (Exception ignored) {
            // put con chiavi fisse non fallisce
        }
        HttpUtils.executor.execute(new HttpTask(EsApp.Companion.getBaseUrl() + "/app/launch", params, null, result -> {
            Object json = ((HttpResult) result).parseJson();
            return onReply.invoke(json instanceof JSONObject ? json : null);
        }, 1));
    }

    public void onServerUnavailable() {
        if (loadingView == null) {
            return;
        }
        boolean installed = new File(getFilesDir(), "ui/app.html").isFile();
        loadingView.showError(EsApp.localized("Il server non risponde", "The server is not answering"), null,
                installed ? EsApp.localized("Avvia offline", "Start offline") : EsApp.localized("Riprova", "Retry"),
                new ActivityAction(this, installed ? 5 : 3));
    }

    public void downloadUpdate(String url, String sha256, String id) {
        File archive = new File(getCacheDir(), "ui-" + UUID.randomUUID() + ".tar.gz");
        HttpUtils.downloadToFile(url, null, archive, new BuildStateCallback(this, archive, id, sha256));
    }

    public void launchLocal() {
        if (new File(getFilesDir(), "ui/app.html").isFile()) {
            continueLaunch();
        } else {
            EsApp.mainHandler.post(new ActivityTask(this, 1));
        }
    }

    /** legge le sezioni dall'interfaccia installata (ui/app.json) e le mostra. */
    public void continueLaunch() {
        if (appView != null) {
            return;
        }
        try {
            JSONObject sections = new JSONObject(FilesKt.readText(new File(getFilesDir(), "ui/app.json"), Charsets.UTF_8));
            group = sections.optString("group");
            tabs = sections.optJSONArray("tabs") != null ? sections.optJSONArray("tabs") : new JSONArray();
        } catch (Exception e) {
            AppLog.log("launch: sezioni non lette " + e.getMessage());
        }
        hasGroup = !group.isEmpty();
        webView = new BridgeWebView(this, this);
        rootLayout.addView(webView, 0, new FrameLayout.LayoutParams(-1, -1));
        webView.loadAppPage("");
        appView = new FrameLayout(this);
        if (isPortrait()) {
            rootLayout.addView(appView, 1, new FrameLayout.LayoutParams(-1, -1));
        } else {
            LinearLayout landscape = new LinearLayout(this);
            tabColumn = new LinearLayout(this);
            tabColumn.setOrientation(LinearLayout.VERTICAL);
            tabColumn.setBackgroundColor(getColor(R.color.es_background));
            landscape.addView(tabColumn, new LinearLayout.LayoutParams(AppLog.dp(this, 200), -1));
            landscape.addView(appView, new LinearLayout.LayoutParams(0, -1, 1f));
            rootLayout.addView(landscape, 1, new FrameLayout.LayoutParams(-1, -1));
            // the window's insets may have come before the column existed
            updateInsets();
        }
        for (int i = 0; i < tabs.length(); i++) {
            JSONObject tab = tabs.optJSONObject(i) != null ? tabs.optJSONObject(i) : new JSONObject();
            PageStackView stack = new PageStackView(this, this, tab.optString("page"));
            stack.setVisibility(View.INVISIBLE);
            stacks.add(stack);
            appView.addView(stack, new FrameLayout.LayoutParams(-1, -1));
            stack.pushPage(new PageView(this, this, stack, pageQuery(tab.optString("page"), null), tab.optJSONObject("conf")), false);
        }
        if (!stacks.isEmpty()) {
            selectTab(0);
        }
        rootLayout.removeView(loadingView);
        loadingView = null;
        drainPendingPayloads();
    }

    private static String pageQuery(String page, JSONObject params) {
        JSONObject query = new JSONObject();
        try {
            if (params != null) {
                query = new JSONObject(params.toString());
            }
            query.put("page", page);
        } catch (Exception ignored) {
            // parametri non validi: resta la sola pagina
        }
        return HttpUtils.toQueryString(query);
    }

    public void launchApp() {
        EsApp.mainHandler.post(new ActivityTask(this, 0));
    }

    public void drainPendingPayloads() {
        if (appView == null || webView == null) {
            return;
        }
        for (Pair<JSONObject, Boolean> payload : pendingPayloads) {
            webView.callFunction("notification", payload.getFirst(), payload.getSecond());
        }
        pendingPayloads.clear();
    }

    // --- Sezioni e pagine ---

    public void selectTab(int index) {
        if (dialog != null) {
            dialog.dismiss();
        }
        if (index == selected) {
            stacks.get(index).popToRoot(true);
            return;
        }
        selected = index;
        for (int i = 0; i < stacks.size(); i++) {
            stacks.get(i).setVisibility(i == index ? View.VISIBLE : View.INVISIBLE);
        }
        applyFullscreen(stacks.get(index));
        if (tabColumn != null) {
            buildTabColumn();
        }
    }

    private void buildTabColumn() {
        tabColumn.removeAllViews();
        if (hasGroup) {
            LinearLayout.LayoutParams header = new LinearLayout.LayoutParams(-1, AppLog.dp(this, 48));
            header.setMarginStart(AppLog.dp(this, 16));
            tabColumn.addView(buildGroupHeader(this), header);
        }
        for (int i = 0; i < tabs.length(); i++) {
            tabColumn.addView(buildTabRow(i), new LinearLayout.LayoutParams(-1, -2));
        }
        ImageButton user = new ImageButton(this);
        user.setImageResource(R.drawable.ic_person);
        user.setContentDescription("user");
        user.setOnClickListener(new MenuClickListener(this, 0));
        tabColumn.addView(user, new LinearLayout.LayoutParams(AppLog.dp(this, 48), AppLog.dp(this, 48)));
    }

    public PageView getCurrentPage() {
        return selected >= 0 && selected < stacks.size() ? stacks.get(selected).getTopPage() : null;
    }

    public void onStackSelected(PageStackView stack) {
        if (selected >= 0 && stacks.get(selected) == stack) {
            applyFullscreen(stack);
        }
    }

    public boolean isPortrait() {
        return getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
    }

    public void applyFullscreen(PageStackView stack) {
        PageView top = stack != null ? stack.getTopPage() : null;
        setSystemBarsHidden(customView != null || (top != null && top.getInterfaceHidden()));
    }

    public void setSystemBarsHidden(boolean hidden) {
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(getWindow(), rootLayout);
        if (hidden) {
            controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            controller.hide(WindowInsetsCompat.Type.systemBars());
        } else {
            controller.show(WindowInsetsCompat.Type.systemBars());
        }
    }

    public void updatePageInsets(PageView page) {
        page.setInsets(insets);
        page.setKeyboardHeight(keyboardHeight);
        page.updateLayout();
    }

    public void updateInsets() {
        if (tabColumn != null) {
            tabColumn.setPadding(insets.left, insets.top, 0, insets.bottom);
        }
        for (PageStackView stack : stacks) {
            for (PageView page : stack.getPages()) {
                updatePageInsets(page);
            }
        }
    }

    public View buildGroupHeader(Context context) {
        TextView header = new TextView(context);
        header.setText(group);
        header.setTextSize(20);
        header.setTextColor(getColor(R.color.es_on_surface));
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setOnClickListener(new MenuClickListener(this, 1));
        return header;
    }

    public View buildTabRow(int index) {
        TextView row = new TextView(this);
        JSONObject tab = tabs.optJSONObject(index);
        row.setText(tab != null ? tab.optString("title") : "");
        row.setTextSize(17);
        row.setTextColor(getColor(index == selected ? R.color.es_primary : R.color.es_on_surface));
        row.setPadding(AppLog.dp(this, 16), AppLog.dp(this, 12), AppLog.dp(this, 16), AppLog.dp(this, 12));
        row.setOnClickListener(new MainClickListener(this, index));
        return row;
    }

    /** apre json.page (con json.params e json.conf) sopra la pagina che l'ha chiesta. */
    public void handlePageRequest(PageView page, JSONObject json) {
        PageStackView stack = page.getStack();
        if (stack == null) {
            return;
        }
        stack.pushPage(new PageView(this, this, stack, pageQuery(json.optString("page"), json.optJSONObject("params")),
                json.optJSONObject("conf")), true);
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onBackPressed() {
        PageView page = getCurrentPage();
        if (page != null && page.getStack() != null && page.getStack().getPages().size() > 1) {
            new SettingsTask(page, 1).invoke();
        } else {
            super.onBackPressed();
        }
    }

    public void onPageClosed() {
        launchApp();
    }

    // --- Pannello utente e modalità ---

    public void showUserPanel() {
        BottomSheetDialog sheet = new BottomSheetDialog(this);
        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        int pad = AppLog.dp(this, 16);
        panel.setPadding(pad, pad, pad, pad);
        MaterialSwitch online = new MaterialSwitch(this);
        online.setText(EsApp.localized("Online", "Online"));
        online.setChecked(EsApp.instance.isConnectionEnabled());
        online.setOnCheckedChangeListener(new CheckedChangeListener(this, sheet));
        panel.addView(online);
        TextView notifications = new TextView(this);
        notifications.setText(EsApp.localized("Notifiche", "Notifications"));
        notifications.setPadding(0, pad, 0, pad);
        notifications.setOnClickListener(new ActionClickListener(new ActivityAction(this, 4), 0));
        panel.addView(notifications);
        LinearLayout versionRow = new LinearLayout(this);
        versionRow.setGravity(Gravity.CENTER_VERTICAL);
        JSONObject info = EsApp.instance.getDeviceInfo();
        String version = info.optString("version") + " (" + info.optString("build") + ")";
        TextView versionView = new TextView(this);
        versionView.setText(version);
        versionRow.addView(versionView, new LinearLayout.LayoutParams(0, -2, 1f));
        ImageButton copy = new ImageButton(this);
        copy.setImageResource(R.drawable.ic_copy);
        copy.setContentDescription("copy");
        copy.setOnClickListener(new ClipCopyListener(this, version, copy));
        versionRow.addView(copy);
        panel.addView(versionRow);
        sheet.setContentView(panel);
        dialog = sheet;
        sheet.setOnDismissListener(new DismissListener(this, sheet));
        sheet.show();
    }

    public void openAccount() {
        showUserPanel();
    }

    /** offline subito; online solo dopo che il sito ha risposto. */
    public void setMode(boolean offline) {
        PageView page = getCurrentPage();
        if (offline) {
            new JsActionHandler(page, new OfflineModeAction(this, false), 0).invoke();
            return;
        }
        if (page != null) {
            page.showWaiting();
        }
        requestLaunch(new DownloadResponseHandler(page, this,
                new JsActionHandler(page, new OfflineModeAction(this, true), 0), 0));
    }

    // --- Web ---

    @Override
    public void onBridgeMessage(BridgeWebView web, JSONObject json) {
        handleBridgeMessage(web, json);
    }

    @Override
    public void onPageClosed(BridgeWebView web) {
        onPageClosed();
    }

    @Override
    public WebChromeHandler createChromeClient() {
        return bridgeHost;
    }

    /** servizi nativi chiesti da una pagina; ogni risposta va al suo callback. */
    public void handleBridgeMessage(BridgeWebView web, JSONObject json) {
        Object callback = json.opt("callback");
        String url = json.optString("url");
        switch (json.optString("what")) {
            case "http" -> HttpUtils.executor.execute(new HttpTask(url, json.optJSONObject("params"),
                    json.optJSONObject("headers"), new ResponseCallback(0, web, json), 1));
            case "download" -> {
                File tmp = new File(getCacheDir(), "download-" + UUID.randomUUID());
                HttpUtils.downloadToFile(url, json.optJSONObject("params"), tmp, new DownloadResponseHandler(
                        new ResultCallback(web, callback, 0), new File(getFilesDir(), json.optString("path")), tmp, 2));
            }
            case "stage" -> {
                String tray = json.optString("tray");
                File tgz = new File(getCacheDir(), "stage-" + UUID.randomUUID() + ".tar.gz");
                File stage = new File(new File(getFilesDir(), "stages"), tray + ".tar.gz");
                HttpUtils.downloadToFile(url, null, tgz, new BuildStateCallback(tgz, tray,
                        new ResultCallback(web, callback, 1), stage, 1));
            }
            case "read-file" -> new FileTask(new File(getFilesDir(), json.optString("path")), web, callback, 0).invoke();
            case "share" -> HttpUtils.runInBackground(new DispatchTask(this, json.optString("path"), json.optString("data"), 0));
            case "action" -> {
                if (web.host instanceof PageView page) {
                    new JsActionHandler(page, json, 1).invoke();
                }
            }
            case "mode" -> setMode("offline".equals(json.optString("mode")));
            default -> AppLog.log("bridge: messaggio ignorato " + json.optString("what"));
        }
    }

    /** the file's content URI through the app's FileProvider (manifest authority). */
    static Uri contentUri(Context context, File file) {
        return FileProvider.getUriForFile(context, context.getPackageName() + ".files", file);
    }

    private static String mimeType(File file) {
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                FilesKt.getExtension(file).toLowerCase(Locale.ROOT));
        return type != null ? type : "application/octet-stream";
    }

    public void openFile(File file) {
        if ("pdf".equalsIgnoreCase(FilesKt.getExtension(file))) {
            startActivity(new Intent(this, PdfActivity.class).setData(Uri.fromFile(file)));
            return;
        }
        try {
            startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(contentUri(this, file), mimeType(file))
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
        } catch (ActivityNotFoundException e) {
            AppLog.log("nessuna app per " + file.getName());
        }
    }

    public void shareFile(File file) {
        Intent send = new Intent(Intent.ACTION_SEND).setType(mimeType(file))
                .putExtra(Intent.EXTRA_STREAM, contentUri(this, file)).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(send, null));
    }

    public void hideCustomView() {
        if (customView == null) {
            return;
        }
        rootLayout.removeView(customView);
        customView = null;
        if (customViewCallback != null) {
            customViewCallback.onCustomViewHidden();
            customViewCallback = null;
        }
        applyFullscreen(selected >= 0 ? stacks.get(selected) : null);
    }
}

/*
 * Serves files stored under filesDir/ui to the owning WebView through the virtual https host
 * appassets.androidplatform.net, and decides which navigations stay inside the WebView.
 * shouldInterceptRequest maps a /ui/ path onto a local file, checks that it resolves inside that
 * root, picks a MIME type from the extension and, for app.html only, injects a bridge script after
 * the head tag. shouldOverrideUrlLoading keeps the asset host in the WebView and hands a few
 * schemes to external apps. When the renderer dies, the loss is reported to the WebHost stored in
 * host.host.
 */
package app.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import util.AppLog;

import com.valrovio.es.EsApp;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** serve gli asset statici da {@code filesDir/ui} sul dominio virtuale {@code appassets.androidplatform.net}. */
public final class AssetWebViewClient extends WebViewClient {
    /**
     * The owning WebView. Its context supplies filesDir and starts external activities, and its
     * host field is cast to WebHost when the renderer goes away.
     */
    public final BridgeWebView host;

    public AssetWebViewClient(BridgeWebView host) {
        this.host = host;
    }

    /** processo di rendering terminato: lo segnala a chi ospita la WebView. */
    @Override
    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        Log.w("webshell", "render process gone (crash " + detail.didCrash() + ")");
        ((WebHost) host.host).onPageClosed(host);
        // Returning true marks the loss as handled, so the app process keeps running; the WebView
        // itself cannot be used again after this.
        return true;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        try {
            Uri url = request.getUrl();
            // Returning null lets the WebView load anything off the https asset host normally; a
            // plain http request to the same host is also passed through.
            if (!"https".equals(url.getScheme()) || !"appassets.androidplatform.net".equals(url.getHost())) {
                return null;
            }
            String path = url.getPath() != null ? url.getPath() : "";
            // Requests on the asset host outside /ui/ get an empty 404 and never reach the
            // network.
            if (!path.startsWith("/ui/")) {
                return new WebResourceResponse("text/plain", "utf-8", 404, "Not Found",
                        Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
            }
            // solo file locali sotto filesDir/ui
            File webRoot = new File(host.getContext().getFilesDir(), "ui");
            // Here path always starts with /ui/, so the prefix is stripped; for example
            // /ui/css/a.css becomes css/a.css under webRoot.
            File file = new File(webRoot, path.startsWith("/ui/") ? path.substring(4) : path);
            String canonical = file.getCanonicalPath();
            // Comparing canonical paths refuses anything that resolves outside the root, such as a
            // path containing ../ segments. The trailing separator stops a sibling folder like ui2
            // from matching, and isFile refuses the root itself and any directory.
            if (!canonical.startsWith(webRoot.getCanonicalPath() + File.separator)
                    || !file.isFile()) {
                return new WebResourceResponse("text/plain", "utf-8", 404, "Not Found",
                        Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
            }

            // The type comes from the text after the last dot, lowercased. For example, Logo.PNG
            // gives image/png, while a name with no dot yields the empty string and falls to
            // octet-stream.
            String mime = switch (kotlin.text.StringsKt.substringAfterLast(file.getName(), '.', "").toLowerCase(Locale.ROOT)) {
                case "html", "htm" -> "text/html";
                case "js", "mjs", "cjs" -> "application/javascript";
                case "css" -> "text/css";
                case "json" -> "application/json";
                case "png" -> "image/png";
                case "jpg", "jpeg" -> "image/jpeg";
                case "gif" -> "image/gif";
                case "webp" -> "image/webp";
                case "svg" -> "image/svg+xml";
                case "wasm" -> "application/wasm";
                case "woff" -> "font/woff";
                case "woff2" -> "font/woff2";
                case "ttf" -> "font/ttf";
                case "otf" -> "font/otf";
                case "mp4" -> "video/mp4";
                default -> "application/octet-stream";
            };

            Map<String, String> headers = new LinkedHashMap<>();
            // no-store keeps the WebView from caching, so each load reads the file as it is on
            // disk now.
            headers.put("Cache-Control", "no-store");
            // CORS verso lo stesso dominio degli asset
            headers.put("Access-Control-Allow-Origin", "https://appassets.androidplatform.net");
            InputStream body;
            String encoding = null;
            // Only a file named exactly app.html, in any folder under the root, gets the bridge
            // script, and it is read whole into memory instead of being streamed.
            if ("app.html".equals(file.getName())) {
                // script del bridge iniettato subito dopo il tag <head>
                String html = kotlin.io.FilesKt.readText(file, kotlin.text.Charsets.UTF_8);
                // The script sets globals the page can read, with the mode taken from the
                // connection setting at request time. It also wraps anchor click so that a
                // download link to a blob or data URL is read as base64 and posted to the tap
                // interface as share-pdf instead of being followed.
                String script = "<script>"
                        + "window.esNative = 4; window.esChannel = 'android';"
                        + " window.esMode = '" + (AppLog.settings().isConnectionEnabled() ? "online" : "offline") + "';"
                        + " window.esLang = '" + EsApp.language() + "';"
                        + "(function () {\n"
                        // i link <a download> con href blob:/data: passano al bridge come 'share-pdf'
                        + "  var click = HTMLAnchorElement.prototype.click;\n"
                        + "  HTMLAnchorElement.prototype.click = function () {\n"
                        + "    var href = this.href || '';\n"
                        + "    if (this.hasAttribute('download') && /^(blob|data):/.test(href)) {\n"
                        + "      var name = this.getAttribute('download') || 'download';\n"
                        + "      fetch(href).then(function (response) { return response.blob(); })"
                        + ".then(function (blob) {\n"
                        + "        var reader = new FileReader();\n"
                        + "        reader.onload = function () {\n"
                        + "          tap.postMessage(JSON.stringify({ what: 'share-pdf',"
                        + " filename: name, data: String(reader.result).split(',')[1] || '' }));\n"
                        + "        };\n"
                        + "        reader.readAsDataURL(blob);\n"
                        + "      });\n"
                        + "      return;\n"
                        + "    }\n"
                        + "    return click.call(this);\n"
                        + "  };\n"
                        + "})();"
                        + "</script>";
                Matcher head = Pattern.compile("<head[^>]*>",
                        Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE).matcher(html);
                // The script goes right after the first match of an opening head tag, matched
                // case-insensitively and with any attributes; when there is no match it is
                // prepended to the whole document.
                html = head.find()
                        ? html.substring(0, head.end()) + script + html.substring(head.end())
                        : script + html;
                body = new ByteArrayInputStream(html.getBytes(StandardCharsets.UTF_8));
                encoding = "utf-8";
            } else {
                // Text-like types declare utf-8, while images, fonts and other binary types pass a
                // null encoding.
                if (mime.startsWith("text/") || mime.contains("javascript")
                        || mime.contains("json")) {
                    encoding = "utf-8";
                }
                // Other files are streamed straight from disk rather than loaded into memory.
                body = new FileInputStream(file);
            }
            return new WebResourceResponse(mime, encoding, 200, "OK", headers, body);
        } catch (IOException e) {
            // Any IOException, whether from resolving the canonical path or from reading, escapes
            // unchecked through rethrow instead of becoming a 404.
            throw rethrow(e);
        }
    }

    /** l'host degli asset resta nella WebView; http(s), mailto e tel vanno a un'app esterna, il resto è bloccato. */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        Uri url = request.getUrl();
        // Navigations within the asset host return false, so the WebView loads them itself and
        // they pass through shouldInterceptRequest.
        if ("appassets.androidplatform.net".equals(url.getHost())) {
            return false;
        }
        // A null scheme is treated as empty and so lands in the default branch, which blocks it.
        switch (url.getScheme() != null ? url.getScheme() : "") {
            case "https", "http", "mailto", "tel" -> {
                try {
                    host.getContext().startActivity(new Intent(Intent.ACTION_VIEW, url)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                } catch (ActivityNotFoundException e) {
                    Log.d("webshell", "nessuna app per " + url);
                }
                // Returns true in both outcomes: the WebView never loads these URLs itself, even
                // when no app can open them.
                return true;
            }
            default -> {
                return true;
            }
        }
    }

    /** rilancia l'eccezione così com'è, senza dichiararla. */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased at run time, so the original checked exception is
        // thrown unchanged without a throws clause.
        throw (T) thrown;
    }
}

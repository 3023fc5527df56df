/*
 * Performs one blocking HTTP request and hands an HttpResult back through EsApp.mainHandler to a
 * Function1 callback. Mode 0 sends a GET and streams a 2xx body into the File passed as extra. Any
 * other mode POSTs params form-encoded, uses extra as a JSONObject of headers and keeps the body
 * in memory. In both modes a non-2xx status yields the message "HTTP <code>", and an Exception
 * while connecting or transferring yields code 0 with the exception's message, or its class name
 * when the message is null. The DeferredCall mode number matches the request mode.
 */
package app.ui;

import com.valrovio.es.EsApp;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

import org.json.JSONObject;

public final class HttpTask implements Runnable {
    public final int mode;
    public final String url;
    public final JSONObject params;
    public final Object extra;
    public final kotlin.jvm.functions.Function1 callback;

    public HttpTask(String url, JSONObject params, Object extra, kotlin.jvm.functions.Function1 callback, int mode) {
        this.mode = mode;
        this.url = url;
        this.params = params;
        this.extra = extra;
        this.callback = callback;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                {
                    // Downloads the response body into the target file
                    final File targetFile = (File) extra;
                    HttpResult result;
                    try {
                        // The last argument is 60000 here and 10000 for the POST below; HttpUtils
                        // decides what it governs.
                        HttpURLConnection conn = HttpUtils.openConnection(url, "GET", params, 60000);
                        int responseCode = conn.getResponseCode();
                        if (200 <= responseCode && responseCode < 300) {
                            // Missing parent directories are created only for a 2xx response; for
                            // any other status the file is left untouched and the body is never
                            // read.
                            File parentDirectory = targetFile.getParentFile();
                            if (parentDirectory != null) {
                                parentDirectory.mkdirs();
                            }
                            InputStream input = conn.getInputStream();
                            try {
                                FileOutputStream out = new FileOutputStream(targetFile);
                                try {
                                    // Each copyTo and closeFinally pair closes the stream on
                                    // failure while keeping the copy error as the one thrown, then
                                    // closes normally on success; the output is closed before the
                                    // input.
                                    kotlin.io.ByteStreamsKt.copyTo(input, out, 65536);
                                } catch (Throwable copyError) {
                                    kotlin.io.CloseableKt.closeFinally(out, copyError);
                                    throw copyError;
                                }
                                out.close();
                            } catch (Throwable streamError) {
                                kotlin.io.CloseableKt.closeFinally(input, streamError);
                                throw streamError;
                            }
                            input.close();
                        }
                        String message = (200 <= responseCode && responseCode < 300) ? null : "HTTP " + responseCode;
                        // The body slot stays null in download mode because the data went to the
                        // file; the server's Date header is passed along when present.
                        result = new HttpResult(responseCode, null, conn.getHeaderField("Date"), message);
                    } catch (Exception e) {
                        // Any Exception deletes the target path, which removes a partly written
                        // file and also any file that was already there.
                        targetFile.delete();
                        String message = e.getMessage();
                        if (message == null) {
                            message = e.getClass().getSimpleName();
                        }
                        result = new HttpResult(0, null, null, message);
                    }
                    EsApp.mainHandler.post(new DeferredCall(callback, result, 0));
                    return;
                }
            default:
                {
                    // Posts params form-encoded and reads the response body
                    JSONObject headers = (JSONObject) extra;
                    // The query string is encoded as UTF-8 before the connection opens, matching
                    // the charset declared in Content-Type.
                    byte[] bytes = HttpUtils.toQueryString(params).getBytes(kotlin.text.Charsets.UTF_8);
                    HttpResult result;
                    try {
                        HttpURLConnection conn = HttpUtils.openConnection(url, "POST", headers, 10000);
                        conn.setDoOutput(true);
                        conn.setRequestProperty("Content-Type",
                                "application/x-www-form-urlencoded; charset=UTF-8");
                        OutputStream output = conn.getOutputStream();
                        try {
                            output.write(bytes);
                        } catch (Throwable writeError) {
                            kotlin.io.CloseableKt.closeFinally(output, writeError);
                            throw writeError;
                        }
                        output.close();
                        int responseCode = conn.getResponseCode();
                        InputStream input;
                        // Non-2xx responses read the error stream so the server's error body still
                        // reaches the callback; getErrorStream can return null, and then body
                        // stays null.
                        if (200 <= responseCode && responseCode < 300) {
                            input = conn.getInputStream();
                        } else {
                            input = conn.getErrorStream();
                        }
                        byte[] body;
                        if (input == null) {
                            body = null;
                        } else {
                            try {
                                // The buffer starts at 8192 bytes, or larger when available()
                                // reports more bytes already readable.
                                ByteArrayOutputStream buffer = new ByteArrayOutputStream(Math.max(8192,
                                        input.available()));
                                kotlin.io.ByteStreamsKt.copyTo(input, buffer, 8192);
                                body = buffer.toByteArray();
                            } catch (Throwable readError) {
                                kotlin.io.CloseableKt.closeFinally(input, readError);
                                throw readError;
                            }
                            input.close();
                        }
                        String message = (200 <= responseCode && responseCode < 300) ? null : "HTTP " + responseCode;
                        result = new HttpResult(responseCode, body, conn.getHeaderField("Date"), message);
                    } catch (Exception e) {
                        String message = e.getMessage();
                        if (message == null) {
                            message = e.getClass().getSimpleName();
                        }
                        result = new HttpResult(0, null, null, message);
                    }
                    EsApp.mainHandler.post(new DeferredCall(callback, result, 1));
                    return;
                }
        }
    }
}

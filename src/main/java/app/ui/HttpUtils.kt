/*
 * Shared networking helpers: one pool of six threads runs both background and download tasks,
 * while the other functions build query strings, open configured HTTP connections, hash text and
 * turn JSON values into text. runInBackground and downloadToFile only queue work and return at
 * once, so any result reaches the caller through the queued task.
 */
package app.ui

import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.security.MessageDigest
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

internal object HttpUtils {
    @JvmField
    val executor: ExecutorService = Executors.newFixedThreadPool(6)

    @JvmStatic
    fun runInBackground(task: () -> Any?) {
        executor.execute(BackgroundTask(task))
    }

    @JvmStatic
    fun downloadToFile(url: String, form: JSONObject?, target: File, callback: (Any?) -> Any?) {
        executor.execute(HttpTask(url, form, target, callback, 0))
    }

    // Builds a URL-encoded "key=value&..." string, skipping null values.
    @JvmStatic
    fun toQueryString(form: JSONObject?): String {
        // A null form yields an empty string, and keys whose value becomes null through
        // toStringValue are skipped, e.g. {"a":true,"b":null} gives "a=1".
        if (form == null) return ""
        return buildList {
            for (key in form.keys()) {
                val value = toStringValue(form.opt(key)) ?: continue
                add(
                    URLEncoder.encode(key, "UTF-8") +
                        "=" +
                        URLEncoder.encode(value, "UTF-8"),
                )
            }
        }.joinToString("&")
    }

    @JvmStatic
    fun openConnection(url: String, method: String, header: JSONObject?, timeout: Int): HttpURLConnection =
        (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            // The connect timeout is fixed at 10 s; only the read timeout comes from the caller.
            connectTimeout = 10000
            readTimeout = timeout
            instanceFollowRedirects = true
            setRequestProperty("Accept", "application/json, text/plain, */*")
            if (header != null) {
                val keys = header.keys()
                if (keys != null) {
                    for (key in keys) {
                        val value = header.opt(key)
                        // Skips both Kotlin null and JSONObject.NULL, so a JSON null header is not
                        // sent as the text "null".
                        if (value != null && value != JSONObject.NULL) {
                            setRequestProperty(key, value.toString())
                        }
                    }
                }
            }
        }

    fun sha256Hex(value: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(value.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }

    // Text form of a JSON value; booleans become "1"/"0", whole numbers lose their fraction.
    fun toStringValue(value: Any?): String? = when {
        value == null || value == JSONObject.NULL -> null
        value is String -> value
        value is Boolean -> if (value) "1" else "0"
        // Whole finite doubles print without a fraction, e.g. 3.0 gives "3" while 3.5 stays "3.5";
        // infinities are excluded before toLong, and NaN fails the remainder test and keeps its
        // own text.
        value is Double -> if (value % 1.0 == 0.0 && !value.isInfinite()) value.toLong().toString() else value.toString()
        value is Float -> if (value % 1f == 0f && !value.isInfinite()) value.toLong().toString() else value.toString()
        value is JSONObject || value is JSONArray -> value.toString()
        else -> value.toString()
    }
}

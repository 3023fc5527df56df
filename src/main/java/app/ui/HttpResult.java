package app.ui;

import java.nio.charset.StandardCharsets;

import org.json.JSONTokener;

/** esito di una richiesta HTTP. */
public final class HttpResult {
    public final int status;
    public final byte[] body;
    public final String contentType;
    public final String encoding;

    public HttpResult(int status, byte[] body, String contentType, String encoding) {
        this.status = status;
        this.body = body;
        this.contentType = contentType;
        this.encoding = encoding;
    }

    /**
     * Any 2xx counts as success, e.g. 204 with no body; 1xx and 3xx do not.
     */
    public boolean isSuccess() {
        return status >= 200 && status < 300;
    }

    /** il corpo parsato come JSON, oppure null se vuoto, invalido o risposta di errore. */
    public Object parseJson() {
        if (!isSuccess() || body == null || body.length == 0) {
            return null;
        }
        try {
            return new JSONTokener(new String(body, StandardCharsets.UTF_8)).nextValue();
        } catch (Exception e) {
            return null;
        }
    }
}

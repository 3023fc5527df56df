package app.ui;

import java.nio.charset.StandardCharsets;

import org.json.JSONTokener;

/** esito di una richiesta HTTP. */
public final class HttpResult {
    public final int status;
    public final byte[] body;
    public final String date;
    public final String message;

    public HttpResult(int status, byte[] body, String date, String message) {
        this.status = status;
        this.body = body;
        this.date = date;
        this.message = message;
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

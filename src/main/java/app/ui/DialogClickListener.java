/*
 * Handles clicks in dialogs built for a PageView and forwards the result to its page through
 * owner.web. The constructor chosen sets mode and decides what source and items hold: for a
 * choice, the button config and the option list; for text input, the EditText and the callback id.
 * onClick casts them back according to mode.
 */
package app.ui;

import android.content.DialogInterface;
import android.widget.EditText;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/** click nei dialoghi della pagina: scelta di un'opzione (mode 0) o testo digitato (mode 1). */
public final class DialogClickListener implements DialogInterface.OnClickListener {
    /**
     * Set to 0 by the choice constructor and 1 by the input constructor; onClick treats any value
     * other than 0 as input.
     */
    public final int mode;
    public final PageView owner;
    public final Object source;
    public final Object items;

    /** scelta: la voce cliccata riporta il suo {@code value} alla pagina. */
    public DialogClickListener(ArrayList<JSONObject> options, JSONObject button, PageView owner) {
        this.mode = 0;
        this.owner = owner;
        this.items = options;
        this.source = button;
    }

    /** digitazione: consegna al callback {@code async} un oggetto {value} con quanto digitato. */
    public DialogClickListener(PageView owner, Object async, EditText input) {
        this.mode = 1;
        this.owner = owner;
        this.source = input;
        this.items = async;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        try {
            switch (mode) {
                case 0 -> {
                    ArrayList<JSONObject> options = (ArrayList<JSONObject>) this.items;
                    JSONObject button = (JSONObject) this.source;
                    // which is the position of the clicked item in the option list; an option with
                    // no value sends nothing.
                    Object value = options.get(which).opt("value");
                    if (value != null) {
                        Object name = button.opt("name");
                        // With a string name the page gets option(name, value), otherwise only
                        // option(value); for example name size and value 2 pass the arguments size
                        // and 2.
                        if (name instanceof String s) {
                            owner.web.callFunction("option", s, String.valueOf(value));
                        } else {
                            owner.web.callFunction("option", String.valueOf(value));
                        }
                    }
                }
                // The typed text is wrapped as {value: text} and goes to sendCallback, which runs
                // the page callback only when items is a non-empty string id.
                default ->
                        owner.web.sendCallback(this.items, new JSONObject().put("value",
                                ((EditText) this.source).getText().toString()));
            }
        } catch (JSONException e) {
            throw rethrow(e);
        }
    }

    /** rilancia l'eccezione così com'è, senza dichiararla. */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}

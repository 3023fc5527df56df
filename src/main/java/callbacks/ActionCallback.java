package callbacks;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/** continua dopo app().leave(): esegue l'azione, qualunque sia il risultato. */
public final class ActionCallback implements Function1 {
    public final Function0 action;

    public ActionCallback(Function0 action) {
        this.action = action;
    }

    @Override
    public Object invoke(Object result) {
        return action.invoke();
    }
}

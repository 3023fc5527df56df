package app.ui;

/** consegna un {@link HttpResult} al callback quando viene eseguito. */
public final class DeferredCall implements Runnable {
    public final int kind;
    public final t5.l_2 target;
    public final HttpResult argument;

    public DeferredCall(t5.l_2 target, HttpResult argument, int kind) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public void run() {
        // Every kind value, known or not, ends in target.i(argument).
        switch (kind) {
            case 0 -> target.i(argument);
            default -> target.i(argument);
        }
    }
}

package app.ui;

/** consegna un {@link HttpResult} al callback quando viene eseguito. */
public final class DeferredCall implements Runnable {
    public final int kind;
    public final kotlin.jvm.functions.Function1 target;
    public final HttpResult argument;

    public DeferredCall(kotlin.jvm.functions.Function1 target, HttpResult argument, int kind) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public void run() {
        // Every kind value, known or not, ends in target.invoke(argument).
        switch (kind) {
            case 0 -> target.invoke(argument);
            default -> target.invoke(argument);
        }
    }
}

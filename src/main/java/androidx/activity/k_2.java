package androidx.activity;

import kotlin.jvm.functions.Function0;

/** esegue un compito dell'app su un thread di HttpUtils. */
public final class k_2 implements Runnable {
    public final int kind;
    public final Function0 task;

    public k_2(int kind, Function0 task) {
        this.kind = kind;
        this.task = task;
    }

    @Override
    public void run() {
        task.invoke();
    }
}

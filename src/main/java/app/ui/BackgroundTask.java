package app.ui;

import kotlin.jvm.functions.Function0;

/** esegue un compito dell'app su un thread di HttpUtils. */
public final class BackgroundTask implements Runnable {
    public final Function0 task;

    public BackgroundTask(Function0 task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.invoke();
    }
}

/*
 * Wraps the task's requestKey as a Callable that returns null, so it fits callers that take a
 * Callable, such as runRequest.
 */
package app.transfer;

import java.util.concurrent.Callable;

public class RequestKeyCallable implements Callable<Void> {

    public TransferTask task;

    public RequestKeyCallable(TransferTask task) {
        this.task = task;
    }

    @Override
    public Void call() throws Exception {
        task.requestKey();
        return null;
    }
}

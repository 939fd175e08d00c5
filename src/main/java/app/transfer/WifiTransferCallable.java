/*
 * Adapts SendTask's runWithRetry for one Transfer into a Callable, so it can be run wherever a
 * Callable giving a Boolean is expected.
 */
package app.transfer;

import java.util.concurrent.Callable;

import app.transfer.session.Transfer;

public class WifiTransferCallable implements Callable<Boolean> {

    public SendTask task;
    public Transfer transfer;

    public WifiTransferCallable(SendTask task, Transfer transfer) {
        this.task = task;
        this.transfer = transfer;
    }

    @Override
    public Boolean call() {
        return task.runWithRetry(transfer);
    }
}

/*
 * Behaves exactly as WifiTransferCallable and inherits its call unchanged.
 */
package app.transfer;

import app.transfer.session.Transfer;

public class MobileTransferCallable extends WifiTransferCallable {

    public MobileTransferCallable(SendTask task, Transfer transfer) {
        super(task, transfer);
    }
}

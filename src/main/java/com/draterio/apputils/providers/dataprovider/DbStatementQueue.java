package com.draterio.apputils.providers.dataprovider;

import java.util.LinkedList;

/**
 * Queue of tasks to be executed by a DbStatementExecutor.
 */
final class DbStatementQueue {

    private LinkedList<DbStatementContainer> queue;

    /**
     * Constructs a DbStatementQueue object.
     */
    DbStatementQueue() {
        this.queue = new LinkedList<DbStatementContainer>();
    }

    /**
     * Adds an operation to the queue: to the front if pos is -1, otherwise to the back.
     * Notifies before returning.
     *
     * @param operation
     * @param pos
     */
    synchronized void addOperation(DbStatementContainer operation, int pos) {
        // Callers wait on the list's monitor, so notify must be done under that lock, not only
        // under this object's.
        synchronized (queue) {
            if (operation != null) {
                if (pos != -1) {
                    queue.addLast(operation);
                } else {
                    queue.addFirst(operation);
                }
            }
            // Notifies even for a null operation, which only wakes the executor to re-check.
            queue.notify();
        }
    }

    /**
     * Retrieves the first operation from the queue. If the queue is empty the calling thread
     * waits until an operation has been added.
     *
     * @return DbStatementContainer holding the operation information.
     * @throws InterruptedException
     */
    DbStatementContainer getFirstOperation(String txId) throws InterruptedException {
        DbStatementContainer dbc = null;
        synchronized(this.queue) {
            while (dbc == null) {
                // With a transaction open, only matching operations are taken, scanning in queue
                // order; unrelated work waits behind the transaction.
                if (txId != null) {
                    int size = queue.size();
                    for (int i=0; i<size; i++) {
                        if (txId.equals(this.queue.get(i).txId)) {
                            dbc = this.queue.remove(i);
                            int tmpSize = this.queue.size();
                            break;
                        }
                    }
                } else {
                    if (queue.size() > 0)
                        dbc = this.queue.removeFirst();
                }
                if (dbc == null) {
                    // Releases the lock while waiting; addOperation's notify wakes it to scan
                    // again.
                    queue.wait();
                }
            }
            return dbc;
        }
    }
}

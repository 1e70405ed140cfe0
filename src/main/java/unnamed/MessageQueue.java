/*
 * Unbounded FIFO of Task objects shared between threads: enqueue appends and wakes all waiters,
 * dequeue blocks while empty and removes the oldest. Every method synchronizes on the queue.
 */
package unnamed;

import java.util.Vector;

/**
 * A blocking FIFO queue of tasks.
 *
 */
public final class MessageQueue {

    private Vector items = new Vector();
    private int waiting = 0;

    public final synchronized void enqueue(Task task) {
        // Above 500 items the queue only logs its size; nothing is dropped.
        if (items.size() > 500) {
            System.err.println((new StringBuffer()).append("BIG QUEUE SIZE: ").append(items.size()).toString());
        }

        items.addElement(task);
        notifyAll();
    }

    public final synchronized Task dequeue()
            throws InterruptedException {
        if (items.size() > 500) {
            System.err.println((new StringBuffer()).append("BIG QUEUE SIZE: ").append(items.size()).toString());
        }
        // A woken thread rechecks emptiness, since notifyAll wakes every waiter but only one can
        // take the item.
        while (items.size() == 0) {
            waiting++;
            wait();
            waiting--;
        }
        Task task = (Task) items.firstElement();
        items.removeElementAt(0);
        return task;
    }

    public final synchronized int size() {
        return items.size();
    }
}

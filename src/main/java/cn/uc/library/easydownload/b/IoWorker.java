/*
 * Runs queued I/O tasks one at a time on the thread that executes run, and lends out a fixed pool
 * of byte arrays through acquireBuffer and releaseBuffer. One lock guards the queue, the pool and
 * the running flag. A task failure other than an interrupt ends the loop and is rethrown by later
 * submit and acquireBuffer calls. shutdown stops the loop by queuing a task that interrupts the
 * worker thread.
 */
package cn.uc.library.easydownload.b;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.LinkedList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class IoWorker implements Runnable {
    private final LinkedList<Task> tasks = new LinkedList<Task>();
    /**
     * Free buffers; acquireBuffer blocks while this is empty, until releaseBuffer adds one or the
     * worker stops.
     */
    private final LinkedList<byte[]> buffers = new LinkedList<byte[]>();

    private final ReentrantLock lock = new ReentrantLock();
    private final Condition taskAvailable = lock.newCondition();
    private final Condition bufferAvailable = lock.newCondition();

    private boolean running;
    /**
     * First non-interrupt failure from the loop; it is never cleared.
     */
    private Throwable error;

    private IoWorker(int numBuffers, int bufferSize) {
        for (int i = 0; i < numBuffers; i++) {
            buffers.addLast(new byte[bufferSize]);
        }
        running = true;
    }

    public static IoWorker create(int numBuffers, int bufferSize) {
        return new IoWorker(numBuffers, bufferSize);
    }

    @Override
    public void run() {
        try {
            while (true) {
                Task task;
                try {
                    lock.lock();
                    while (tasks.isEmpty()) {
                        taskAvailable.await();
                    }
                    task = tasks.removeFirst();
                } finally {
                    lock.unlock();
                }
                if (task != null) {
                    // Runs outside the lock, so other threads can submit tasks and swap buffers
                    // while the task does its I/O.
                    task.run();
                }
            }
        } catch (Throwable e) {
            // Interrupts are how shutdown stops the loop, so they are not recorded as an error.
            if (!(e instanceof InterruptedException || e instanceof InterruptedIOException)) {
                error = e;
            }
        } finally {
            try {
                lock.lock();
                // At most one leftover task is run here, and its failure is ignored.
                Task task = tasks.poll();
                if (task != null) {
                    try {
                        task.run();
                    } catch (Exception e) {

                    }
                }
                // Wakes every thread blocked in acquireBuffer so each sees the stop and returns null.
                running = false;
                bufferAvailable.signalAll();
            } finally {
                lock.unlock();
            }
        }
    }

    public void submit(Task task) throws IOException {
        try {
            lock.lock();
            if (error != null) {
                throw new IOException(error);
            }
            if (!running) {
                // Once the worker has stopped, new tasks are silently discarded.
                return;
            }
            tasks.addLast(task);
            taskAvailable.signal();
        } finally {
            lock.unlock();
        }
    }

    public void shutdown() {
        // A local copy lets the waiting branch unlock early and null it, so finally does not
        // unlock a second time.
        ReentrantLock myLock = lock;
        try {
            myLock.lock();
            if (!running) {
                return;
            } else {
                try {
                    if (tasks.isEmpty()) {
                        // Nothing is queued, so the self-interrupt makes the worker's next await
                        // throw and ends the loop without the caller waiting.
                        submit(IoWorker::interruptSelf);
                    } else {
                        // The latch opens only when the worker reaches this task, after every task
                        // queued before it has run.
                        CountDownLatch latch = new CountDownLatch(1);
                        submit(() -> countDownAndInterrupt(latch));
                        // Waiting while holding the lock would stop the worker from ever dequeuing
                        // the latch task.
                        myLock.unlock();
                        myLock = null;
                        latch.await();
                    }
                } catch (InterruptedException e) {
                    // keeps the caller's interrupt status
                    Thread.currentThread().interrupt();
                } catch (Exception e) {
                }
            }
        } finally {
            if (myLock != null) {
                myLock.unlock();
            }
        }
    }


    /**
     * Executed as a task, so it interrupts the worker thread, not the caller of shutdown.
     */
    private static void interruptSelf() {
        Thread.currentThread().interrupt();
    }

    private static void countDownAndInterrupt(CountDownLatch latch) {
        latch.countDown();
        Thread.currentThread().interrupt();
    }

    public byte[] acquireBuffer() throws Throwable {
        try {
            lock.lock();
            if (error != null)
                throw error;
            // Ends with null once the worker has stopped, so a null result means no more buffers
            // will come.
            while (running) {
                if (buffers.isEmpty()) {
                    bufferAvailable.await();
                } else {
                    return buffers.removeFirst();
                }
            }
            return null;
        } finally {
            lock.unlock();
        }
    }

    public void releaseBuffer(byte[] buffer) {
        try {
            lock.lock();
            buffers.addLast(buffer);
            bufferAvailable.signal();
        } finally {
            lock.unlock();
        }
    }

    public Throwable getError() {
        return error;
    }

    public static interface Task {
        void run() throws IOException;
    }
}

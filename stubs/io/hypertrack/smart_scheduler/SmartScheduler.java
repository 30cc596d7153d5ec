package io.hypertrack.smart_scheduler;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

/**
 * Stand-in for the job scheduler io.hypertrack.smart_scheduler, which no registry serves: a job runs once, in
 * this process, on the main thread, when its delay ({@link Job.Builder#setIntervalMillis}) has passed; adding a
 * job with the id of a pending one, or removing it, cancels the pending one. The network and charging
 * conditions are not waited for.
 */
public class SmartScheduler {
    private static SmartScheduler instance;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final SparseArray<Runnable> pending = new SparseArray<>();

    public interface JobScheduledCallback {
        void onJobScheduled(Context context, Job job);
    }

    private SmartScheduler(Context context) {
        this.context = context;
    }

    public static synchronized SmartScheduler getInstance(Context context) {
        if (instance == null) {
            instance = new SmartScheduler(context.getApplicationContext());
        }
        return instance;
    }

    public synchronized boolean addJob(final Job job) {
        removeJob(job.jobId);
        Runnable run = new Runnable() {
            @Override
            public void run() {
                synchronized (SmartScheduler.this) {
                    if (pending.get(job.jobId) != this) {
                        return;
                    }
                    pending.remove(job.jobId);
                }
                job.callback.onJobScheduled(context, job);
            }
        };
        pending.put(job.jobId, run);
        return handler.postDelayed(run, Math.max(0L, job.intervalMillis));
    }

    public synchronized boolean removeJob(int jobId) {
        Runnable run = pending.get(jobId);
        if (run == null) {
            return false;
        }
        pending.remove(jobId);
        handler.removeCallbacks(run);
        return true;
    }
}

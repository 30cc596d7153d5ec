/*
 * Runs download tasks with at most a fixed number active at once and keeps the rest in a waiting
 * list ordered by priority. enqueue builds a DownloadTask whose listener is a DispatchingCallback
 * bound to a TaskInfo, which is also the task's tag and holds its id, priority and caller tag.
 * When a task completes, is cancelled or fails, the callback drops it from the running list,
 * reports to the QueueListener and calls startNext, which moves the head of the waiting list into
 * the running list and starts it. Every change to either list happens under one lock; listener
 * events go through the Dispatcher when one is given, otherwise run on the reporting thread.
 */
package cn.uc.library.easydownload;

import cn.uc.android.library.easylog.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * 下载队列.
 */
public class DownloadQueue {

    /**
     * Lets the owner choose the thread that runs listener events, for example by posting to a
     * main-thread handler.
     */
    public interface Dispatcher {
        void post(Runnable task);
    }

    public interface QueueListener {

        /**
         * 任务进度回调.
         *
         * @param id          任务id
         * @param tag         任务tag
         * @param current     当前任务进度
         * @param total       任务总进度
         * @param speed       下载速度
         */
        void onProgress(String id, Object tag, long current, long total, long speed);

        /**
         * 任务完成.
         *
         * @param id          任务id
         * @param tag         任务tag
         * @param current     当前任务总进度.
         * @param total       任务总进度.
         * @param output      任务输出文件
         */
        void onFinish(String id, Object tag, long current, long total, File output);

        /**
         * 任务被取消.
         *
         * @param id          任务id
         * @param tag         任务tag
         * @param output      任务输出文件
         */
        void onCancelled(String id, Object tag, File output);

        /**
         * 任务开始回调，获取到服务器下发的文件信息
         *
         * @param id          任务id
         * @param tag          任务标识.
         * @param contentType  文件内容类型.
         * @param total       任务总进度.
         */
        void onStarted(String id, Object tag, String contentType, long total);

        /**
         * 任务出错.
         *
         * @param id          任务id
         * @param tag         任务tag
         * @param e           具体错误信息
         */
        void onError(String id, Object tag, Throwable e);

        /**
         * 任务加入队列时回调.
         *
         * @param id          任务id
         */
        void onTaskQueued(String id);
    }

    /**
     * Adds one task's id and caller tag to each of its events before passing them to the queue
     * listener; the terminal events (completion, cancellation, error) also free the task's running
     * slot and start the next waiting task.
     */
    private class DispatchingCallback implements DownloadTask.DownloadListener {

        private final TaskInfo task;

        public DispatchingCallback(TaskInfo task) {
            this.task = task;
        }

        @Override
        public void onStarted(String contentType, long total) {
            if (listener != null) {
                if (dispatcher != null) {
                    // The values are captured in the lambda and reach the listener later on the
                    // dispatcher's thread; with no dispatcher the listener runs directly on the
                    // thread that reported the event.
                    dispatcher.post(() -> notifyStarted(contentType, total));
                } else {
                    listener.onStarted(task.id, task.tag, contentType, total);
                }
            }
        }

        private void notifyStarted(String contentType, long total) {
            listener.onStarted(task.id, task.tag, contentType, total);
        }

        @Override
        public void onProgress(long current, long total, long speed) {
            if (listener != null) {
                if (dispatcher != null) {
                    dispatcher.post(() -> notifyProgress(current, total, speed));
                } else {
                    listener.onProgress(task.id, task.tag, current, total, speed);
                }
            }
        }

        private void notifyProgress(long current, long total, long speed) {
            listener.onProgress(task.id, task.tag, current, total, speed);
        }

        @Override
        public void onCompleted(long current, long total, File output) {
            // The slot is freed before the listener is told and before startNext, so the next
            // waiting task can take it at once.
            removeRunning(task.id);
            if (listener != null) {
                if (dispatcher != null) {
                    dispatcher.post(() -> notifyFinish(current, total, output));
                } else {
                    listener.onFinish(task.id, task.tag, current, total, output);
                }
            }
            // Starts at most one waiting task per finished one, which keeps the running count at
            // the limit while work is waiting.
            startNext();
        }

        private void notifyFinish(long current, long total, File output) {
            listener.onFinish(task.id, task.tag, current, total, output);
        }

        @Override
        public void onCancelled(File output) {
            // If cancel or cancelAll already removed this task under the lock, this removal finds
            // nothing and only the listener call and startNext take effect.
            removeRunning(task.id);
            if (listener != null) {
                if (dispatcher != null) {
                    dispatcher.post(() -> notifyCancelled(output));
                } else {
                    listener.onCancelled(task.id, task.tag, output);
                }
            }
            startNext();
        }

        private void notifyCancelled(File output) {
            listener.onCancelled(task.id, task.tag, output);
        }

        @Override
        public void onError(Throwable e) {
            removeRunning(task.id);
            if (listener != null) {
                if (dispatcher != null) {
                    dispatcher.post(() -> notifyError(e));
                } else {
                    listener.onError(task.id, task.tag, e);
                }
            }
            startNext();
        }

        private void notifyError(Throwable e) {
            listener.onError(task.id, task.tag, e);
        }
    }

    /**
     * Stored as each task's tag so the queue can read the id and priority back from a DownloadTask
     * through getTaskInfo.
     */
    private static class TaskInfo {

        final String id;
        final int priority;
        final Object tag;

        TaskInfo(String id, int priority, Object tag) {
            this.id = id;
            this.priority = priority;
            this.tag = tag;
        }
    }

    private final List<DownloadTask> runningTasks;

    /**
     * Kept in descending priority with equal priorities in arrival order, so pollFirst yields the
     * next task to run.
     */
    private final LinkedList<DownloadTask> waitingTasks;

    private final int maxConcurrentCount;

    private final DownloadTask.FetcherFactory fetcherFactory;

    private final QueueListener listener;

    /**
     * Guards both lists; callbacks take it again through removeRunning and startNext, and since
     * Java locks are re-entrant, enqueue can call startNext while holding it.
     */
    private final Object lock = new Object();

    /**
     * May be null, in which case listener calls run on whatever thread raised the event.
     */
    private final Dispatcher dispatcher;

    public DownloadQueue(int maxConcurrentTaskCount,
                         DownloadTask.FetcherFactory fetcherFactory,
                         Dispatcher dispatcher, QueueListener queueListener) {
        if (maxConcurrentTaskCount <= 0) {
            throw new IllegalArgumentException("maxConcurrentTaskCount must be greater than 0");
        }
        if (fetcherFactory == null) {
            throw new IllegalArgumentException("downloader cannot be null");
        }

        maxConcurrentCount = maxConcurrentTaskCount;
        this.fetcherFactory = fetcherFactory;
        listener = queueListener;
        this.dispatcher = dispatcher;

        runningTasks = new ArrayList<>();
        waitingTasks = new LinkedList<>();
    }

    /**
     * 加入一个下载任务
     *
     * @param taskId      任务id
     * @param urls        任务url
     * @param tmpPath  任务临时文件路径
     * @param finalPath 任务输出文件名
     * @param header      任务头user-agent等
     * @param maxThreadCount 任务最大启动线程
     * @param override    是否强制覆盖
     * @param deletePartInfo 是否下载完成后删除.part文件
     * @param priority    任务优先级，越大越先执行
     * @param tag         任务附带的参数
     * @return 是否加入任务成功
     */
    public boolean enqueue(String taskId,
                           List<String> urls,
                           String tmpPath,
                           String finalPath,
                           Object header,
                           int maxThreadCount,
                           boolean override,
                           boolean deletePartInfo,
                           int priority,
                           Object tag) {
        // Ids are the only key for duplicate checks, cancel and lookups, so a null or empty one is
        // refused at once.
        if (taskId == null || taskId.length() == 0) {
            throw new IllegalArgumentException("id cannot be empty");
        }

        synchronized (lock) {
            // Both lists are searched, so an id that is already running or waiting is rejected
            // with false and no new task is built.
            DownloadTask task = findById(taskId, runningTasks);
            if (task == null) {
                task = findById(taskId, waitingTasks);
            }

            if (task != null) {
                Logger.warn("Task exists, id=%s, running=%b, url=%s, output=%s", taskId, task.isRunning(), urls, finalPath);

                return false;
            }

            final TaskInfo info = new TaskInfo(taskId, priority, tag);
            // The thread count is at least the number of urls: two urls with maxThreadCount 1 give
            // two threads. The same TaskInfo becomes both the callback's context and the task's
            // tag.
            final DownloadTask taskToEnqueue = new DownloadTask.Builder()
                    .addUrls(urls)
                    .setMaxThreadCount(Math.max(maxThreadCount, urls.size()))
                    .setOverwrite(override)
                    .setDeleteConfigOnComplete(deletePartInfo)
                    .setTmpOutputPath(tmpPath)
                    .setFinalOutputPath(finalPath)
                    .setHeaders(header)
                    .setFetcherFactory(fetcherFactory)
                    .setListener(new DispatchingCallback(info))
                    .setTag(info)
                    .build();

            insertByPriority(taskToEnqueue);

            // Called directly on the enqueuing thread while the lock is held, unlike the other
            // events, which may go through the dispatcher.
            if (listener != null) {
                listener.onTaskQueued(taskId);
            }

            // If a slot is free, the head of the waiting list starts, which is the new task only
            // when no waiting task has a higher or equal priority ahead of it.
            startNext();

            return true;
        }
    }

    public boolean cancel(String taskId) {
        synchronized (lock) {
            // Running tasks are checked first; the first match is cancelled and removed, and false
            // means the id was in neither list.
            return removeById(taskId, runningTasks) || removeById(taskId, waitingTasks);
        }
    }

    public void cancelAll() {
        synchronized (lock) {
            // Waiting tasks are cancelled and cleared before running ones, so a slot freed while
            // cancelling a running task finds nothing to promote.
            for (DownloadTask task : waitingTasks) {
                task.cancel();
            }
            waitingTasks.clear();

            for (DownloadTask task : runningTasks) {
                task.cancel();
            }

            runningTasks.clear();
        }
    }

    public int getRunningCount() {
        synchronized (lock) {
            return runningTasks.size();
        }
    }

    public int getWaitingCount() {
        synchronized (lock) {
            return waitingTasks.size();
        }
    }

    public int getTotalCount() {
        synchronized (lock) {
            // Both counts are read under the same re-entrant lock, so the total comes from one
            // consistent state.
            return getWaitingCount() + getRunningCount();
        }
    }

    public boolean contains(String taskId) {
        synchronized (lock) {
            return findById(taskId, runningTasks) != null
                    || findById(taskId, waitingTasks) != null;
        }
    }

    /**
     * Walks the waiting list from tail to head and inserts the task just after the last entry
     * whose priority is at least its own, keeping descending order with ties in arrival order.
     */
    private void insertByPriority(DownloadTask task) {
        final int priority = getTaskInfo(task).priority;

        final Iterator<DownloadTask> iterator = waitingTasks.descendingIterator();

        int i = waitingTasks.size() - 1;
        for (; iterator.hasNext(); --i) {
            if (priority <= getTaskInfo(iterator.next()).priority) {
                // With priorities [5, 3, 3] a new 3 stops at index 2 and goes in at 3, giving [5,
                // 3, 3, 3]; a new 4 passes both 3s, stops at the 5 at index 0 and goes in at 1.
                waitingTasks.add(i + 1, task);
                break;
            }
        }

        // i falls below 0 only when the list is empty or every entry has a lower priority: a new 6
        // into [5, 3] ends with i = -1 and goes to the head.
        if (i < 0) {
            waitingTasks.addFirst(task);
        }
    }

    /**
     * Cancels and removes only the first task with this id and reports whether one was found;
     * callers hold the lock.
     */
    private static boolean removeById(String id, Collection<DownloadTask> tasks) {
        final Iterator<DownloadTask> iterator = tasks.iterator();
        while (iterator.hasNext()) {
            final DownloadTask task = iterator.next();
            if (id.equals(getTaskInfo(task).id)) {
                task.cancel();
                iterator.remove();
                return true;
            }
        }

        return false;
    }

    private static DownloadTask findById(String id, Collection<DownloadTask> tasks) {
        for (DownloadTask task : tasks) {
            if (id.equals(getTaskInfo(task).id)) {
                return task;
            }
        }

        return null;
    }

    /**
     * Called from a task's terminal callback; removes that task if it is still running and does
     * nothing for an id that cancel or cancelAll already removed.
     */
    private void removeRunning(String id) {
        synchronized (lock) {
            final Iterator<DownloadTask> iterator = runningTasks.iterator();
            while (iterator.hasNext()) {
                if (id.equals(getTaskInfo(iterator.next()).id)) {
                    iterator.remove();
                    break;
                }
            }
        }
    }

    /**
     * Starts at most one task per call, and only while the running count is below the limit: with
     * a limit of 2 and two tasks running it does nothing.
     */
    private void startNext() {
        synchronized (lock) {
            if (runningTasks.size() < maxConcurrentCount) {
                final DownloadTask taskToStart = waitingTasks.pollFirst();
                if (taskToStart != null) {
                    // The task joins the running list before start, so a completion or error
                    // reported from inside start can still find and remove it.
                    runningTasks.add(taskToStart);
                    taskToStart.start();
                }
            }
        }
    }

    private static TaskInfo getTaskInfo(DownloadTask task) {
        // Every task built in enqueue carries its TaskInfo as tag, so this cast holds for tasks in
        // either list.
        return (TaskInfo) task.getTag();
    }
}

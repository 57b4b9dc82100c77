/*
 * Wraps an Android Handler so delayed tasks can be posted and later cancelled as a group. Each
 * task is wrapped in a helper Runnable that is both listed and posted. The helper drops itself
 * from the list once the task has run, so cancelAll only has to remove what is still waiting.
 */
package uie.multiaccess.input;

import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

/**
 * Use this class to delay/schedule a task.
 * <p>
 */
public class DelayedTaskScheduler {

    private Handler handler;
    private List<Runnable> pendingTasks;
    public short pendingFlags;
    public long creationTime;

    /**
     * Delay a task by a period of time.
     * <p>
     * @param task Task to be delayed.
     * @param delayTimeMs The time to delay the task
     * in milliseconds.
     */
    public void schedule(final Runnable task, int delayTimeMs) {
        // The wrapper, not the caller's task, is what gets listed and posted, so removeCallbacks
        // in cancelAll matches it by identity.
        Runnable helper = new Runnable() {
            @Override
            public void run() {
                task.run();
                // Here this is the wrapper itself; it leaves the list only after the task has
                // returned.
                pendingTasks.remove(this);
            }
        };
        pendingTasks.add(helper);
        handler.postDelayed(helper, delayTimeMs);
    }

    /**
     * Cancel all delayed tasks.
     * <p>
     */
    public void cancelAll() {
        for (Runnable task : pendingTasks) {
            handler.removeCallbacks(task);
        }
        pendingTasks.clear();
    }

    /**
     * Create a DelayedTaskScheduler.
     * <p>
     * @param handler The handle to delay the task.
     * <p>
     */
    public DelayedTaskScheduler(Handler handler) {
        this.handler = handler;
        this.creationTime = System.currentTimeMillis();
        this.pendingTasks = new ArrayList<Runnable>();
    }

}

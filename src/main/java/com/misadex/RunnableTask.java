/*
 * Adapts a Runnable to ScheduledTask: the submission time and blocking flag go to the superclass,
 * and run delegates to the wrapped task.
 */
package com.misadex;

public final class RunnableTask extends ScheduledTask {
    public final Runnable task;

    public RunnableTask(Runnable runnable, long submissionTime, boolean blocking) {
        super(submissionTime, blocking);
        this.task = runnable;
    }

    @Override
    public final void run() {
        this.task.run();
    }

    @Override
    public final String toString() {
        // Builds the label from the task's class name, hex identity, submission time and formatted
        // blocking flag.
        return "Task[" + ObjectIdentity.className(this.task) + "@" + ObjectIdentity.hexAddress(this.task) + ", " + this.submissionTime + ", " + TimeFormatter.format(this.blocking) + "]";
    }
}

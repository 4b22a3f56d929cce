/*
 * Lets a task hand a step to another task on the same connector. While the step runs, messages and
 * cancellation go to it, and its result becomes a success or failure call on the outer task.
 */
package com.zalrirel.android.lib.service.task.base;

import android.os.Message;

/**
 * A task that runs another task on its own connector and hears its result.
 */
public abstract class CompositeTask extends Task {
    private Task subTask;

    protected void runSubTask(Task task, int step) {
        subTask = task;
        task.start(getConnector(), new Callback() {
            @Override
            public void onTaskComplete(int result) {
                // Cleared before the outer task hears the result, so a new runSubTask started from
                // either callback is not wiped out.
                subTask = null;
                if (result == 0) {
                    onSubTaskSucceeded();
                } else {
                    onSubTaskFailed(result);
                }
            }
        });
    }

    public abstract void onSubTaskFailed(int error);

    public abstract void onSubTaskSucceeded();

    @Override
    public boolean handleMessage(Message message) {
        return subTask != null && subTask.handleMessage(message);
    }

    @Override
    public void onCancel() {
        if (subTask != null) {
            subTask.onCancel();
        }
    }
}

package com.fhcore.common.task;

import android.content.Context;

import com.fhcore.common.utils.executor.BackgroundExecutor;

/**
 * Runs a task on the background executor and tells its listener when it has finished.
 */
public class TaskRunner {

    public TaskRunner(Context context) {
    }

    public void run(final Task task, final Task.StateListener listener) {
        BackgroundExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    task.runTask();
                } finally {
                    listener.onStateChanged(Task.State.FINISHED);
                    task.onRelease();
                }
            }
        });
    }
}

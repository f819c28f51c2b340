/*
 * Abstract unit of background work with run, cancel and release hooks, plus a listener told of
 * state changes; FINISHED is the only state value defined here.
 */
package com.fhcore.common.task;

/**
 * A piece of background work that TaskRunner runs.
 */
public abstract class Task {

    public interface StateListener {
        void onStateChanged(int state);
    }

    public static final class State {
        public static final int FINISHED = 2;

        private State() {
        }
    }

    public abstract void runTask();

    public abstract void onCancel();

    public abstract void onRelease();
}

package com.mivorio.dev622020.app1016058;

/**
 * Plain Cancelable: a flag that is set once and read by the worker thread.
 */
public class CancelSignal implements Cancelable {
    private volatile boolean cancelled;

    public CancelSignal() {
    }

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}

package com.mivorio.dev622020.app1016058;

/**
 * A request to stop long work early, set from one thread and read by the worker.
 */
public interface Cancelable {
    void cancel();

    boolean isCancelled();
}

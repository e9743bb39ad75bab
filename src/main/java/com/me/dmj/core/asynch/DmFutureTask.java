package com.me.dmj.core.asynch;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/**
 * The task DmThreadPoolExecutor creates for each submission; it keeps the callable so the pool can
 * find the AsyncExecReq behind a running task.
 */
public class DmFutureTask<V> extends FutureTask<V> {

    /**
     * FutureTask keeps its own callable private, so this copy is what getCallable returns.
     */
    private final Callable<V> callable;

    public DmFutureTask(Callable<V> callable) {
        super(callable);
        this.callable = callable;
    }

    public Callable<V> getCallable() {
        return callable;
    }
}

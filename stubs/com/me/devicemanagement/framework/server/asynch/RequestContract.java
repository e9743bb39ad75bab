package com.me.devicemanagement.framework.server.asynch;

import java.util.concurrent.Callable;

/**
 * Stand-in for the platform's RequestContract: a task whose work is processData().
 */
public interface RequestContract<V> extends Callable<V> {

    Object processData() throws Exception;

    /**
     * Boolean true or a non-empty String asks for the producer's customer to be set on the worker;
     * by default none is set.
     */
    default Object isSetOrg() {
        return false;
    }
}

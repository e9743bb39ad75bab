/*
 * Base class for hooks in the asynchronous execution layer. Subclasses must build an
 * AsyncOriginMeta from a producer's stack trace. By default, contracts pass through unchanged,
 * executors come from DmThreadPoolExecutor.getTPE, and contracts run through their own
 * processData. Request-trace logging reports false, and clearing the trace and loop-counter
 * logging do nothing.
 */
package com.me.dmj.core.asynch;

import com.me.devicemanagement.framework.server.asynch.RequestContract;

public abstract class AerApi {

    public <V> RequestContract<V> setEnvSpecificParams(RequestContract<V> aer) throws Exception {
        return aer;
    }

    public DmThreadPoolExecutor getExecutor(ThreadPoolExecutorModel tpeModel, int mappedPartition) {
        return DmThreadPoolExecutor.getTPE(tpeModel, mappedPartition);
    }

    public ThreadPoolExecutorModel.Builder preProcessTpeBuilder(ThreadPoolExecutorModel.Builder tpeBuilder) {
        return tpeBuilder;
    }

    public <V> V processReqContract(RequestContract<V> reqContract) throws Exception {
        return (V) reqContract.processData();
    }

    public abstract AsyncOriginMeta generateAsyncOriginMeta(StackTraceElement[] producerOrigin);

    public boolean setRequestTraceInLogs(String requestTrace) {
        return false;
    }

    public void clearRequestTraceInLogs() {

    }

    public void handleLoopCounterIncrementForLogging(int loopLogCounter, String threadMetaIdentifier, String traceComment) {}
}

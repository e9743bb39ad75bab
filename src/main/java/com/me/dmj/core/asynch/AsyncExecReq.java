/*
 * Base class for a task run on a DmThreadPoolExecutor pool. The constructor records the creating
 * thread's id and stack trace in an AsyncReqMeta. call() fetches the AER_API AerApi
 * implementation, marks the task in progress and may copy the origin customer id into the
 * thread-local. It then turns on request-trace logging, delegates to processReqContract and
 * records completion or failure. setFuture supplies the Future and executor that getResult, the
 * lazy status check in toJson and the dynamic-use shutdown rely on. When the pool model is
 * dynamic-use, each run ends by queuing a cleanup task that shuts that executor down.
 */
package com.me.dmj.core.asynch;

import com.me.devicemanagement.framework.server.asynch.RequestContract;
import com.me.devicemanagement.framework.server.customer.CustomerInfoThreadLocal;
import com.me.dmj.core.factory.DmFactoryKeys;
import com.me.dmj.core.factory.DmFactoryProvider;
import com.me.dmj.core.serialize.JsonType;
import com.me.dmj.core.util.DmjUtil;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import org.json.JSONObject;

public abstract class AsyncExecReq<V> implements RequestContract<V>, JsonType {

    /**
     * Built on the constructing thread from its id and stack trace, so it describes the producer
     * rather than the worker that later runs call().
     */
    private final AsyncReqMeta arm;
    private final boolean returnResult;

    private TaskStatus taskStatus;
    private String requestTrace;
    private int loopLogCounter;
    private Future<V> future;
    private DmThreadPoolExecutor executor;
    private Long partitionFeed;
    private boolean taskMonotonous;

    private enum TaskStatus {
        INITIALIZED,
        IN_PROGRESS,
        COMPLETED,
        FAILED
    }

    /**
     * Model for the "cleanup" pool of module "dmj". It is created on first use and reused for
     * every dynamic-use executor shutdown.
     */
    private static ThreadPoolExecutorModel dmjCleanup = null;

    private static ThreadPoolExecutorModel getDmjCleanup() {
        if (dmjCleanup == null) {
            dmjCleanup = ThreadPoolExecutorModel.newBuilder()
                    .setTpeName("cleanup")
                    .setTpeModuleName("dmj")
                    .build();
        }

        return dmjCleanup;
    }

    protected AsyncExecReq(ThreadPoolExecutorModel tpeModel) {
        this(tpeModel, false);
    }

    /**
     * returnResult decides whether getResult may be used. Without it, getResult throws a
     * NullPointerException.
     */
    protected AsyncExecReq(ThreadPoolExecutorModel tpeModel, boolean returnResult) {
        DmThreadPoolExecutor.LOGGER.log(Level.INFO, "creating instance of AsyncExecReq");

        this.executor = null;
        this.loopLogCounter = 0;
        this.partitionFeed = null;
        this.taskMonotonous = false;
        this.returnResult = returnResult;
        this.taskStatus = TaskStatus.INITIALIZED;

        Thread curThread = Thread.currentThread();
        this.arm = new AsyncReqMeta(tpeModel, curThread.getId(), curThread.getStackTrace());

        DmThreadPoolExecutor.LOGGER.log(Level.INFO, "created instance of AsyncExecReq");
    }

    @Override
    public V call() throws Exception {

        AerApi aerApi = null;
        // Starts true so that, once aerApi is obtained, the finally block still clears the trace
        // even if setRequestTraceInLogs was never reached. It becomes false only when that hook
        // reports that it set nothing.
        boolean requestTraceSet = true;

        try {
            aerApi = DmFactoryProvider.getSingleImplClassInstance(DmFactoryKeys.AER_API);

            this.taskStatus = TaskStatus.IN_PROGRESS;

            // Runs before trace setup and processing so that processData sees the origin customer
            // in the thread-local.
            setCustomerIdIfApplicable();

            requestTraceSet = aerApi.setRequestTraceInLogs(this.requestTrace);

            V result = aerApi.processReqContract(this);

            this.taskStatus = TaskStatus.COMPLETED;

            return result;
        } catch (Exception e) {
            this.taskStatus = TaskStatus.FAILED;

            DmThreadPoolExecutor.LOGGER.log(Level.SEVERE, "exception occurred in executing :", e);
            DmThreadPoolExecutor.LOGGER.log(Level.SEVERE, "exception occurred in executing this :", this);

            // Rethrown so the Future completes exceptionally and getResult surfaces the failure.
            throw e;
        } finally {
            if (aerApi != null && requestTraceSet) {
                aerApi.clearRequestTraceInLogs();
            }

            try {
                // Kept in its own try so a failure to schedule the shutdown is only logged and
                // never replaces this task's result or exception.
                if (arm.getTpeModel().isDynamicUse()) {
                    doDynamicUseExecutorShutdownCleanup();
                }
            } catch (Exception e) {
                DmThreadPoolExecutor.LOGGER.log(Level.SEVERE, null, e);
            }
        }
    }

    // dynamically created executors are shut down from a separate cleanup pool
    private void doDynamicUseExecutorShutdownCleanup() throws Exception {
        ThreadPoolExecutorModel dmjCleanupTpe = getDmjCleanup();

        // The shutdown is queued on the cleanup pool instead of running here, because the current
        // thread is running inside the executor being shut down.
        ExecutionService.executeAsynchronously(new AsyncExecReq<Object>(dmjCleanupTpe) {

            private void shutdown() {
                try {
                    DmThreadPoolExecutor.LOGGER.log(Level.INFO, "shutting down : {0}", AsyncExecReq.this.executor);
                    AsyncExecReq.this.executor.shutdown();
                    DmThreadPoolExecutor.LOGGER.log(Level.INFO, "shut down : {0}", AsyncExecReq.this.executor);

                } catch (Exception e) {
                    DmThreadPoolExecutor.LOGGER.log(Level.SEVERE, "exception in shutting down", e);
                }
            }

            @Override
            public Object processData() {
                // executor is null until setFuture has been called, and in that case nothing is
                // shut down.
                if (AsyncExecReq.this.executor != null) {
                    shutdown();
                }
                return null;
            }
        });
    }

    private void setCustomerIdIfApplicable() {
        try {
            Object setOrg = isSetOrg();

            if (setOrg != null) {
                // Only Boolean true or a non-empty String enables the copy. For example,
                // Boolean.FALSE or "" leaves the thread-local untouched.
                if ((setOrg instanceof Boolean && (Boolean) setOrg) || (setOrg instanceof String && !DmjUtil.isStringEmpty((String) setOrg))) {
                    AsyncOriginMeta asyncOriginMeta = this.arm.getAsyncOriginMeta();

                    Long customerId = asyncOriginMeta.getCustomerId();

                    if (customerId != null) {
                        CustomerInfoThreadLocal.setCustomerId(String.valueOf(customerId));
                    }
                }
            }
        } catch (Exception e) {
            // Failures are only logged, so the task still runs, just without the origin customer
            // id.
            DmThreadPoolExecutor.LOGGER.log(Level.SEVERE, "exception setting the customerId in thread locale from origin");
        }
    }

    /**
     * Acts only while the status is still INITIALIZED and a Future exists. A done Future is read
     * with a 10 ms timeout: success gives COMPLETED, and any exception, such as cancellation
     * before the task ever ran, gives FAILED. A Future that is not done gives IN_PROGRESS.
     */
    private void doLazyReEvaluationOfStatus() {
        if (taskStatus != null && taskStatus.equals(TaskStatus.INITIALIZED)) {
            if (future != null) {
                if (future.isDone()) {
                    try {
                        this.future.get(10L, TimeUnit.MILLISECONDS);

                        this.taskStatus = TaskStatus.COMPLETED;
                    } catch (Exception e) {
                        DmThreadPoolExecutor.LOGGER.log(Level.SEVERE, null, e);

                        this.taskStatus = TaskStatus.FAILED;
                    }
                } else {
                    this.taskStatus = TaskStatus.IN_PROGRESS;
                }
            }
        }
    }

    public AsyncReqMeta getArm() {
        return arm;
    }

    public boolean isReturnResult() {
        return returnResult;
    }

    boolean isMonotonous() {
        return this.taskMonotonous;
    }

    protected Long getPartitionFeed() {
        return this.partitionFeed;
    }

    public String getRequestTrace() {
        return requestTrace;
    }

    /**
     * Blocks until the task finishes. The finally block refreshes the status even when this
     * throws, including the NullPointerException for tasks not built to return a result.
     */
    public V getResult() throws InterruptedException, ExecutionException {
        try {
            if (!this.returnResult) {
                throw new NullPointerException("this object was not created with the explicit goal of returning of result");
            }

            return future.get();
        } finally {
            doLazyReEvaluationOfStatus();
        }
    }

    /**
     * Package-private, so only code in this package attaches the submitted Future and the executor
     * that runs it.
     */
    void setFuture(Future<V> future, DmThreadPoolExecutor executor) {
        this.future = future;
        this.executor = executor;
    }

    public void setRequestTrace(String requestTrace) {
        this.requestTrace = requestTrace;
    }

    public void setPartitionFeed(Long partitionFeed) {
        this.partitionFeed = partitionFeed;
    }

    public void setMonotonous(boolean taskMonotonous) {
        this.taskMonotonous = taskMonotonous;
    }

    /**
     * Each call raises the counter by one. It then passes the new count, the arm's thread
     * identifier and the request trace to the AerApi logging hook.
     */
    protected void incrementLoopLogCounter() {
        this.loopLogCounter++;

        DmThreadPoolExecutor.LOGGER.log(Level.INFO, "loopLogCounter:{0}", this.loopLogCounter);

        String threadMetaIdentifier = this.getArm().getThreadMetaIdentifier();

        AerApi aerApi = DmFactoryProvider.getSingleImplClassInstance(DmFactoryKeys.AER_API);

        aerApi.handleLoopCounterIncrementForLogging(this.loopLogCounter, threadMetaIdentifier, this.requestTrace);
    }

    @Override
    public JSONObject toJson() {
        // Status is refreshed first so the JSON reflects the Future's current state.
        doLazyReEvaluationOfStatus();

        JSONObject jsonObject = new JSONObject();

        jsonObject.put("arm", this.arm.toJson());
        jsonObject.put("taskStatus", this.taskStatus);
        jsonObject.put("partitionFeed", this.partitionFeed);
        jsonObject.put("taskMonotonous", this.taskMonotonous);

        return jsonObject;
    }

    @Override
    public String toString() {
        return DmjUtil.getPrettyJSON(toJson());
    }

}

/*
 * Runs only AsyncExecReq callables, wrapped in DmFutureTask, and refuses submissions that would
 * close a wait cycle between pools. Each pool has a lineage moduleName_tpeName_partition. When a
 * task running in a pool submits a result-returning task, submit asks a static graph whether the
 * target lineage can reach back to the running task's lineage. If it cannot, an edge is added, and
 * afterExecute removes it once the task finishes. All graph reads and writes run as tasks on one
 * single-thread checker, so the HashMaps are only touched by that thread. beforeExecute places
 * each task's meta in a thread-local that later submits from the same task read.
 */
package com.me.dmj.core.asynch;

import com.me.dmj.core.util.DmjUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DmThreadPoolExecutor extends ThreadPoolExecutor {

    private final String tpeName;
    private final String moduleName;
    private final int mappedPartition;
    private final String topicLineage;

    /**
     * Per-pool counter; incrementAndGet makes the first offset 1, which passes the positive check
     * in setProducedOffsetId.
     */
    private final AtomicLong atomicLong;
    /**
     * Tasks between beforeExecute and afterExecute; a concurrent set because every worker thread
     * adds and removes its own entries.
     */
    private final Set<DmFutureTask<?>> running;
    public static final Logger LOGGER;

    /**
     * producer topic lineage -> consumer topic lineage -> meta identifiers of the pending tasks
     *
     * @see AsyncReqMeta#getMetaIdentifier()
     */
    private static final HashMap<String, HashMap<String, HashSet<String>>> DIRECTED_GRAPH_TASKS;

    private static ExecutorService getDirectedGraphCycleChecker() {
        // One thread and an unbounded queue, so checks and edge changes run one at a time in
        // submission order; the 500 ms core timeout lets the thread exit when idle.
        ThreadPoolExecutor tpe = new ThreadPoolExecutor(
                1,
                1,
                500L,
                TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>());
        tpe.allowCoreThreadTimeOut(true);
        return tpe;
    }

    private static final ExecutorService DIRECTED_GRAPH_CYCLE_CHECKER;

    static {
        LOGGER = Logger.getLogger("AsyncProcLog");
        DIRECTED_GRAPH_CYCLE_CHECKER = getDirectedGraphCycleChecker();

        DIRECTED_GRAPH_TASKS = new HashMap<>();
    }

    protected DmThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit, BlockingQueue<Runnable> workQueue, String moduleName, String tpeName, int mappedPartition) {
        super(corePoolSize, maximumPoolSize,
                keepAliveTime, unit, workQueue);
        this.atomicLong = new AtomicLong();
        this.running = ConcurrentHashMap.newKeySet();
        this.tpeName = tpeName;
        this.moduleName = moduleName;
        this.mappedPartition = mappedPartition;

        // For module "m", pool "t" and partition 2 this gives "m_t_2".
        this.topicLineage = this.moduleName + "_" + this.tpeName + "_" + this.mappedPartition;
    }

    public static DmThreadPoolExecutor getTPE(ThreadPoolExecutorModel tpeModel, int mappedPartition) {
        // A queue bounded at 2000 means a full queue with all threads busy makes the default abort
        // handler throw RejectedExecutionException; that handler cannot be replaced, since
        // setRejectedExecutionHandler throws.
        DmThreadPoolExecutor ext = new DmThreadPoolExecutor(tpeModel.getCorePoolSize(), tpeModel.getMaximumPoolSize(), tpeModel.getKeepAliveTime(), tpeModel.getUnit(), new LinkedBlockingQueue<Runnable>(2000), tpeModel.getTpeModuleName(), tpeModel.getTpeName(), mappedPartition);
        ext.allowCoreThreadTimeOut(tpeModel.isAllowCoreThreadTimeOut());
        return ext;
    }

    @Override
    public final void setCorePoolSize(int corePoolSize) {
        // Pool sizes are fixed at construction; this override and the two below always throw.
        throw new UnsupportedOperationException("This method is deprecated");
    }

    @Override
    public final void setMaximumPoolSize(int maximumPoolSize) {
        throw new UnsupportedOperationException("This method is deprecated");
    }

    @Override
    public final void setRejectedExecutionHandler(RejectedExecutionHandler handler) {
        throw new UnsupportedOperationException("This method is deprecated");
    }

    final void setAsyncReqMeta(AsyncExecReq<?> aer) {
        LOGGER.log(Level.INFO, "setting async req meta");
        AsyncReqMeta arm = aer.getArm();
        // Reset must come first so the once-only setters below accept values for this new run.
        arm.reset();
        LOGGER.log(Level.INFO, "done reset");

        ThreadPoolExecutorModel execId = aer.getArm().getTpeModel();
        // Dynamic-use models get no partition or lineage here, so their identifiers stay
        // incomplete until set elsewhere.
        if (!execId.isDynamicUse()) {
            arm.setPartition(mappedPartition);
            arm.setTopicLineage(topicLineage);
        }

        arm.setProducedOffsetId(atomicLong.incrementAndGet());

        LOGGER.log(Level.INFO, "produced {0} for {1}", new Object[]{arm, aer.getClass()});
    }

    /**
     * Every submitted Callable becomes a DmFutureTask, which the beforeExecute and afterExecute
     * overrides depend on.
     */
    @Override
    protected final <T> DmFutureTask<T> newTaskFor(Callable<T> callable) {
        return new DmFutureTask<>(callable);
    }

    @Override
    public <T> Future<T> submit(Callable<T> task) {
        LOGGER.log(Level.INFO, "submitting");
        try {
            boolean isTaskAllowed = false;
            boolean isEdgeAdded = false;

            /**
             * {@link ThreadLocal} : TopicLineageIdentifierTl
             */
            AsyncReqMeta producedFromArm = TopicLineageIdentifierTl.getTopicLineageIdentifierTl();
            LOGGER.log(Level.INFO, "producedFromArm:{0}", producedFromArm);
            // Without thread-local meta, this submission is not coming from inside a task of this
            // kind, so it cannot take part in a cycle. A callable that is not an AsyncExecReq has no
            // meta either; it is accepted here and revoked before it runs.
            if (producedFromArm == null || getAer(task) == null) {
                isTaskAllowed = true;
                LOGGER.log(Level.INFO, "can submit without checkingA");
            } else {
                AsyncExecReq<?> aer = getAer(task);

                boolean returnResult = aer.isReturnResult();
                AsyncReqMeta consumptionToArm = aer.getArm();
                // Throws if the submitting thread is not the producer meta's consumer thread; that
                // exception leaves submit before anything is queued.
                consumptionToArm.setProducerMeta(producedFromArm);

                // Only result-returning tasks are checked and get an edge; afterExecute likewise
                // removes edges only for those.
                if (!returnResult) {
                    isTaskAllowed = true;
                    LOGGER.log(Level.INFO, "can submit without checkingB");
                } else {
                    isTaskAllowed = isTaskAllowed(producedFromArm, consumptionToArm);
                    // The checker adds the edge in the same step that returns true, so allowed
                    // also means an edge now exists.
                    isEdgeAdded = isTaskAllowed;
                    LOGGER.log(Level.INFO, "submit check : {0}", isTaskAllowed);
                }
            }

            if (isTaskAllowed) {
                try {
                    return super.submit(task);
                } catch (RejectedExecutionException e) {
                    // A refused task never reaches afterExecute, so the edge added for it is
                    // removed here; the checker runs it before any later check.
                    if (isEdgeAdded) {
                        DIRECTED_GRAPH_CYCLE_CHECKER.submit(() -> removeEdge(producedFromArm, getAer(task).getArm()));
                    }
                    throw e;
                }
            } else {
                // Nothing was queued and no edge was added for a refused submission.
                throw new IllegalStateException("Deadlock detected");
            }
        } finally {
            LOGGER.log(Level.INFO, "submitted");
        }
    }

    /**
     * Check and add run as one checker task, so no other submission can add an edge between them.
     * The caller blocks for the answer, and any failure, interruption included, counts as refused.
     */
    private <T> boolean isTaskAllowed(AsyncReqMeta producedFromArm, AsyncReqMeta consumptionToArm) {
        LOGGER.log(Level.INFO, "checking if consumptionToArm:{0} is allowable from {1}", new Object[]{consumptionToArm, producedFromArm});
        Future<Boolean> future = DIRECTED_GRAPH_CYCLE_CHECKER.submit(
                () -> {
                    if (!isCyclicDependencyPresent(producedFromArm, consumptionToArm)) {
                        addEdge(producedFromArm, consumptionToArm);
                        return true;
                    }
                    return false;
                });
        try {
            return future.get();
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, null, e);
            return false;
        }
    }

    /**
     * The consumer's meta identifier is stored per lineage pair, so several pending tasks on the
     * same pair are counted separately; the edge counts while its set is non-empty.
     */
    private void addEdge(AsyncReqMeta producedFromArm, AsyncReqMeta consumptionToArm) {
        String producedFromTopicLineage = producedFromArm.getTopicLineage();
        String consumptionToTopicLineage = consumptionToArm.getTopicLineage();
        String consumptionToMetaIdentifier = consumptionToArm.getMetaIdentifier();

        LOGGER.log(Level.INFO, "adding edge from:{0} to:{1}, via:{2}",
                new Object[]{producedFromTopicLineage, consumptionToTopicLineage, consumptionToMetaIdentifier});

        HashMap<String, HashSet<String>> edges = DIRECTED_GRAPH_TASKS.getOrDefault(producedFromTopicLineage, new HashMap<>());
        HashSet<String> lineageTasks = edges.getOrDefault(consumptionToTopicLineage, new HashSet<>());

        lineageTasks.add(consumptionToMetaIdentifier);

        edges.put(consumptionToTopicLineage, lineageTasks);
        DIRECTED_GRAPH_TASKS.put(producedFromTopicLineage, edges);
    }

    /**
     * The producer lineage seeds the path and the walk starts at the consumer lineage. With
     * pending edge B to A, a task in A submitting to B walks B, then A, finds A on the path and
     * refuses. A submitting to A itself is refused at once.
     */
    private boolean isCyclicDependencyPresent(AsyncReqMeta producedFromArm, AsyncReqMeta consumptionToArm) {
        String consumptionToTopicLineage = consumptionToArm.getTopicLineage();
        String producedFromTopicLineage = producedFromArm.getTopicLineage();

        List<String> visited = new ArrayList<>();
        visited.add(producedFromTopicLineage);

        boolean isCyclePresent = hasCycle(consumptionToTopicLineage, visited);
        if (isCyclePresent) {
            printDeadlockPath(visited);
        }
        return isCyclePresent;
    }

    /**
     * This is a depth-first walk. Any lineage already in visited counts as a cycle. Visited holds
     * only the current path: a lineage is taken off on the way back, so one reached by two
     * separate paths is no cycle, and on a cycle the path stays for printDeadlockPath.
     */
    private boolean hasCycle(String curTopicLineage, List<String> visited) {
        try {
            if (visited.contains(curTopicLineage)) {
                return true;
            }
        } finally {
            // Added even on the true branch, so the repeated lineage closes the path kept for
            // printing.
            visited.add(curTopicLineage);
        }

        HashMap<String, HashSet<String>> edges = DIRECTED_GRAPH_TASKS.get(curTopicLineage);
        if (edges != null) {
	        Set<Map.Entry<String, HashSet<String>>> sets = edges.entrySet();
	
	        for (Map.Entry<String, HashSet<String>> set : sets) {
	            String adjacentTopicLineage = set.getKey();
	            HashSet<String> topicMetas = set.getValue();
	            if (adjacentTopicLineage != null && topicMetas != null && !topicMetas.isEmpty()) {
	                if (hasCycle(adjacentTopicLineage, visited)) {
	                    return true;
	                }
	            }
	        }
        }

        // Drops curTopicLineage, which was the last one added on this call.
        visited.remove(visited.size() - 1);
        return false;
    }

    /**
     * For the path [A, B, A] this logs "deadlockPath :A->B...A...", since only indexes below size
     * minus 2 get an arrow.
     */
    private void printDeadlockPath(List<String> visited) {
        StringBuilder sb = new StringBuilder();
        sb.append("deadlockPath :");
        for (int i = 0; i < visited.size(); i++) {
            sb.append(visited.get(i));
            if (i < (visited.size() - 2)) {
                sb.append("->");
            } else {
                sb.append("...");
            }
        }
        LOGGER.log(Level.INFO, sb.toString());
    }

    /**
     * This always throws, so a task of any other type is stopped before it runs; a future is
     * cancelled first, so whoever waits on it is not left waiting.
     */
    protected final void revoke(Runnable r) {
        if (r instanceof Future) {
            ((Future<?>) r).cancel(false);
        }
        String errMsg;
        // toString of the runnable may itself throw, so a fixed message is the fallback.
        try {
            String rClazz = r.getClass().getName();
            errMsg = MessageFormat.format("{0} - {1} is un-aaceptable type", r, rClazz);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, null, e);
            errMsg = "runnable is of an un-acceptable type";
        }
        throw new UnsupportedOperationException(errMsg);
    }

    /**
     * Also returns null for a null callable, since instanceof is false for null.
     */
    protected AsyncExecReq<?> getAer(Callable<?> callable) {
        if (callable instanceof AsyncExecReq<?>) {
            return (AsyncExecReq<?>) callable;
        }
        return null;
    }

    /**
     * The setters throw if this meta was not reset since its last run. running.add sits in finally
     * so the task is tracked even when stamping fails, matching the removal in afterExecute's
     * finally.
     */
    protected final void beforeExecute(Runnable dft, AsyncExecReq<?> aer) {
        try {
            AsyncReqMeta arm = aer.getArm();
            arm.setConsumerThreadId(Thread.currentThread().getId());
            arm.setProcessingStartedAt(System.currentTimeMillis());
            // Later submits from this task read this thread-local to learn their producer.
            TopicLineageIdentifierTl.setTopicLineageIdentifierTl(arm);
            LOGGER.log(Level.INFO, "started consuming: {0}", aer);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, null, e);
            throw e;
        } finally {
            running.add((DmFutureTask<?>) dft);
        }
    }

    @Override
    protected void beforeExecute(Thread t, Runnable r) {
        DmFutureTask<?> dft = r instanceof DmFutureTask ? (DmFutureTask<?>) r : null;
        Callable<?> callable = dft != null ? dft.getCallable() : null;
        AsyncExecReq<?> aer = getAer(callable);
        if (aer != null) {
            beforeExecute(r, aer);
        } else {
            // revoke throws, so ThreadPoolExecutor does not run the task.
            revoke(r);
        }
    }

    /**
     * Waiting on the checker means the edge is gone before any later check is queued. Removal
     * errors are logged but not thrown, while the finally always clears the thread-local so the
     * worker's next task starts with no producer.
     */
    protected final void afterExecute(Runnable dft, AsyncExecReq<?> aer) {
        AsyncReqMeta consumptionToArm = aer.getArm();
        try {
            consumptionToArm.setProcessingFinishedAt(System.currentTimeMillis());
            LOGGER.log(Level.INFO, "finished, consumed :{0}", aer);
            try {
                AsyncReqMeta consumptionToArmTl = TopicLineageIdentifierTl.getTopicLineageIdentifierTl();

                if (consumptionToArmTl != consumptionToArm) {
                    LOGGER.log(Level.SEVERE, "consumptionToArmTl:{0}, consumptionToArm:{1} are not equal", new Object[]{consumptionToArmTl, consumptionToArm});
                }
                if (aer.isReturnResult()) {
                    // The producer is read from the thread-local meta, which is this task's own
                    // meta unless the mismatch above was logged.
                    AsyncReqMeta producedFromArm = consumptionToArmTl.getProducerMeta();

                    Future<Boolean> future = DIRECTED_GRAPH_CYCLE_CHECKER.submit(
                            () -> {
                                removeEdge(producedFromArm, consumptionToArm);
                                return true;
                            });
                    future.get();
                }
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, null, e);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, null, e);
            throw e;
        } finally {
            try {
                running.remove((DmFutureTask<?>) dft);
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, null, e);
            }

            TopicLineageIdentifierTl.clearTopicLineageIdentifierTl();
        }

    }

    @Override
    protected void afterExecute(Runnable r, Throwable t) {
        // Reached only when beforeExecute returned normally, so r is a DmFutureTask holding an
        // AsyncExecReq.
        DmFutureTask<?> dft = (DmFutureTask<?>) r;
        Callable<?> callable = dft.getCallable();
        AsyncExecReq<?> aer = getAer(callable);
        if (aer != null) {
            afterExecute(r, aer);
        }
    }

    private void removeEdge(AsyncReqMeta producedFromArm, AsyncReqMeta consumptionToArm) {
        // A null producer means the task was submitted from outside any task, so no edge was added
        // for it.
        if (producedFromArm != null) {
	        String producedFromTopicLineage = producedFromArm.getTopicLineage();
	        String consumptionToTopicLineage = consumptionToArm.getTopicLineage();
	        String consumptionToMetaIdentifier = consumptionToArm.getMetaIdentifier();
	
	        LOGGER.log(Level.INFO, "removing edge from:{0} to:{1}, via:{2}",
	                new Object[]{producedFromTopicLineage, consumptionToTopicLineage, consumptionToMetaIdentifier});
	
	        HashMap<String, HashSet<String>> edges = DIRECTED_GRAPH_TASKS.get(producedFromTopicLineage);
	        HashSet<String> lineageTasks = edges.get(consumptionToTopicLineage);
	
	        // Only this task's identifier goes; an emptied set stays in the map and hasCycle skips
	        // it. The identifier must match the one addEdge stored, so the lineage and offset must
	        // not change while the task is pending.
	        lineageTasks.remove(consumptionToMetaIdentifier);
	
	        edges.put(consumptionToTopicLineage, lineageTasks);
	        DIRECTED_GRAPH_TASKS.put(producedFromTopicLineage, edges);
        }
    }

    void logCurrentlyProcessingAer(AsyncExecReq<?> aer) {
        if (!running.isEmpty()) {
            LOGGER.log(Level.INFO, "running size: {0}", running.size());
            try {
                // Works on a snapshot so concurrent adds and removes by workers do not disturb the
                // loop; the task holding the given request is logged as already processing.
                Set<DmFutureTask<?>> runningList = new HashSet<>();
                runningList.addAll(running);

                if (!runningList.isEmpty()) {
                    int i = 0;
                    for (DmFutureTask<?> dft : runningList) {
                        if (dft != null) {
                            Callable<?> callable = dft.getCallable();
                            if (aer != getAer(callable)) {
                                LOGGER.log(Level.WARNING, "{0} currently processing {1}", new Object[]{i++, DmjUtil.getPrettyJSON(dft.getCallable().toString())});
                            } else {
                                LOGGER.log(Level.WARNING, "{0} already processing {1}", new Object[]{i++, DmjUtil.getPrettyJSON(dft.getCallable().toString())});
                            }
                        }
                    }
                }
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, null, e);
            }
        }
    }

    public String getTopicLineage() {
        return topicLineage;
    }

}

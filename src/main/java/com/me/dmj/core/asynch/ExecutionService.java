/*
 * Runs asynchronous requests on thread pools that are cached per executor model and partition in a
 * shared static map. The public submit paths pick a partition from the request's feed or from the
 * least-queued cached partition, reduced modulo the model's partition count. They may drop a
 * monotonous request whose partition is busy, and they all end in one private method that binds
 * the request to the executor and submits the task the factory wraps it in. Dynamic-use models
 * skip the cache, and switching submissions pass only under module, rank, idle and lineage rules.
 */
package com.me.dmj.core.asynch;

import com.me.devicemanagement.framework.server.asynch.RequestContract;
import com.me.dmj.core.factory.DmFactoryKeys;
import com.me.dmj.core.factory.DmFactoryProvider;

import java.util.Enumeration;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ExecutionService {

	private static final Logger LOGGER = Logger.getLogger(ExecutionService.class.getName());
	/**
	 * Keyed by model instance, and the model defines no equals or hashCode, so two models built
	 * with equal settings get separate partition maps.
	 */
	private static final ConcurrentHashMap<ThreadPoolExecutorModel, ConcurrentHashMap<Integer, DmThreadPoolExecutor>> EXECUTOR_MAP = new ConcurrentHashMap<>();

	/**
	 * Full means at least one task is waiting; a model or partition not yet cached, which includes
	 * any dynamic-use model, counts as not full.
	 */
	private static boolean isQueueSizeFull(ThreadPoolExecutorModel id, int partition) {
		Boolean isQueueSizeFull = null;
		try {
			LOGGER.log(Level.INFO, "checking if Queue Size is Full");
			if (EXECUTOR_MAP.containsKey(id)) {
				var partitionMap = EXECUTOR_MAP.get(id);
				if (partitionMap.containsKey(partition)) {
					isQueueSizeFull = partitionMap.get(partition).getQueue().size() >= 1;
				}
			}
		} finally {
			if (isQueueSizeFull == null) {
				isQueueSizeFull = false;
			}
			LOGGER.log(Level.INFO, "is Queue Size Full : {0}", isQueueSizeFull);
		}
		return isQueueSizeFull;
	}

	/**
	 * True once at least one thread is running a task; as in the queue check, an uncached
	 * partition gives false, so the first request on it is never dropped.
	 */
	private static boolean isActiveCountFull(ThreadPoolExecutorModel id, int partition) {
		Boolean isActiveCountFull = null;
		try {
			LOGGER.log(Level.INFO, "checking if Active Count is Full");
			if (EXECUTOR_MAP.containsKey(id)) {
				var partitionMap = EXECUTOR_MAP.get(id);
				if (partitionMap.containsKey(partition)) {
					isActiveCountFull = partitionMap.get(partition).getActiveCount() >= 1;
				}
			}
		} finally {
			if (isActiveCountFull == null) {
				isActiveCountFull = false;
			}
			LOGGER.log(Level.INFO, "is Active Count Full : {0}", isActiveCountFull);
		}
		return isActiveCountFull;
	}

	/**
	 * A model that is not dynamic gets its partition's executor created once through the model and
	 * cached; a dynamic-use model gets a new executor on each call, nothing is stored, and the log
	 * reports an execMap size of 0.
	 */
	private static DmThreadPoolExecutor getTpe(ThreadPoolExecutorModel execId, Integer partition) {
		ConcurrentHashMap<Integer, DmThreadPoolExecutor> execMap = null;
		try {
			LOGGER.log(Level.INFO, "getting tpe for {0} on {1}", new Object[] { execId, partition });
			if (!execId.isDynamicUse()) {
				if (!EXECUTOR_MAP.containsKey(execId)) {
					// The atomic putIfAbsent and computeIfAbsent keep racing threads from
					// replacing an entry another thread has already stored.
					EXECUTOR_MAP.putIfAbsent(execId, new ConcurrentHashMap<>());
				}
				execMap = EXECUTOR_MAP.get(execId);

				if (!execMap.containsKey(partition)) {
					execMap.computeIfAbsent(partition, mappedPartition -> execId.getExecutor(mappedPartition));
				}
				return execMap.get(partition);
			} else {
				return execId.getExecutor(partition);
			}
		} finally {
			LOGGER.log(Level.INFO, "got tpe, EXECUTOR_MAP size:{0}, execMap size:{1}",
					new Object[] { EXECUTOR_MAP.size(), execMap == null ? 0 : execMap.size() });
		}
	}

	/**
	 * Applies the function only after the busy check passes, so a dropped call never builds its
	 * request. Example: a least-loaded feed of 5 with maxPartition 4 gives partition 1.
	 */
	public static void executeMonotonousAsynchronously(Function<ThreadPoolExecutorModel, AsyncExecReq> asyncExecReqFunction, ThreadPoolExecutorModel execId) throws Exception {
		LOGGER.log(Level.INFO, "execId {0}", execId);
		Long partitionFeed = getPartitionWithLeastLoad(execId);
		int partition = (Long.valueOf(partitionFeed % execId.getMaxPartition()).intValue());
		LOGGER.log(Level.INFO, "chosen Partition :{0}", partition);

		if (isActiveCountFull(execId, partition) && isQueueSizeFull(execId, partition)) {
			LOGGER.log(Level.INFO, "returning as active count is full and queue size is full");
			return;
		}
		LOGGER.log(Level.INFO, "applying function");
		AsyncExecReq<?> aer = asyncExecReqFunction.apply(execId);
		LOGGER.log(Level.INFO, "applied function");
		// The switching path refuses requests that carry this flag.
		aer.setMonotonous(true);
		executeAsynchronously(aer, execId, partition, false, null);
	}

	/**
	 * Without a feed, a single-partition model uses 1, which 1 % 1 turns into partition 0, and
	 * other models take the least-queued cached partition; a feed of 7 with maxPartition 3 gives
	 * partition 1. Dynamic-use models keep partition -1 and skip the busy check.
	 */
	public static <V> void executeAsynchronously(AsyncExecReq<V> aer) throws Exception {
		int partition = -1;
		var execId = aer.getArm().getTpeModel();
		boolean isDynamicUse = execId.isDynamicUse();
		if (!isDynamicUse) {
			Long partitionFeed = aer.getPartitionFeed();
			if (partitionFeed == null) {
				if (execId.getMaxPartition() == 1) {
					partitionFeed = 1L;
				} else {
					partitionFeed = getPartitionWithLeastLoad(execId);
				}
			}
			partition = (Long.valueOf(partitionFeed % execId.getMaxPartition()).intValue());
			if (aer.isMonotonous()) {
				// A monotonous request is dropped silently when its partition has both a running
				// task and a queued one.
				if (isActiveCountFull(execId, partition) && isQueueSizeFull(execId, partition)) {
					return;
				}
			}
		}
		executeAsynchronously(aer, execId, partition, false, null);
	}

	/**
	 * The executor receives the request meta before submission so it is in place when the task
	 * starts; a dynamic switch is marked after the meta's reset, so the switched task carries it.
	 */
	private static <V> void executeAsynchronously(AsyncExecReq<V> aer, ThreadPoolExecutorModel execId, int partition, boolean isDynamicSwitch, String dynamicSwitchId) throws Exception {
		var executor = getTpe(execId, partition);
		executor.setAsyncReqMeta(aer);
		if (isDynamicSwitch) {
			aer.getArm().setIsDynamicSwitch(true, dynamicSwitchId);
		}
		LOGGER.log(Level.INFO, "setting env specific params");

		// The task handed to the executor is the RequestContract the factory returns for this
		// request.
		RequestContract<V> requestContract = DmFactoryProvider.getSingleImplClassInstance(DmFactoryKeys.AER_API)
				.setEnvSpecificParams(aer);
		LOGGER.log(Level.INFO, "env specific params are set");
		Future<V> future = executor.submit(requestContract);
		// Only dynamic-use requests keep their executor next to the future, since those executors
		// are not held in the shared map.
		aer.setFuture(future, execId.isDynamicUse() ? executor : null);
		executor.logCurrentlyProcessingAer(aer);
	}

	/**
	 * Meant to be called from a running task: the caller's meta comes from the thread-local, and
	 * without one isAlreadyFromDynamicSwitch stays true and the switch is refused. The partition
	 * is used as given, with no modulo.
	 */
	public static <V> void executeAsynchronouslyForSwitching(ThreadPoolExecutorModel baseTpe, AsyncExecReq<V> aer, int partition, String dynamicSwitchId) throws Exception {
		String curTopicLineage = null;
		boolean isAlreadyFromDynamicSwitch = true;
		var execId = aer.getArm().getTpeModel();
		// For a model that is not dynamic, this caches the target executor even when the switch is
		// then refused.
		var executor = getTpe(execId, partition);
		AsyncReqMeta tlArm = TopicLineageIdentifierTl.getTopicLineageIdentifierTl();
		if (tlArm != null) {
			curTopicLineage = tlArm.getTopicLineage();
			isAlreadyFromDynamicSwitch = tlArm.isDynamicSwitch();
		}

		var isMonotonous = aer.isMonotonous();
		boolean isQueueEmpty = executor.getQueue().isEmpty();
		boolean isNoActiveCount = executor.getActiveCount() == 0;
		// A null current lineage counts as different, because equals(null) returns false.
		boolean isSwitchNotToSelf = !executor.getTopicLineage().equals(curTopicLineage);
		boolean isSwitchBetweenSameModule = baseTpe.getTpeModuleName().equals(execId.getTpeModuleName());
		// Base rank 5 may switch to a target of rank 3 or 5 but not 6; the default rank
		// Integer.MAX_VALUE never passes, which leaves only the idle-target case.
		boolean isRankSwitchAcceptable = baseTpe.getModuleRank() >= execId.getModuleRank() && baseTpe.getModuleRank() < Integer.MAX_VALUE;

		LOGGER.log(Level.INFO,
				"isAlreadyFromDynamicSwitch:{0}, "
						+ "isMonotonous:{1}, "
						+ "isSwitchBetweenSameModule:{2}, "
						+ "isRankSwitchAcceptable:{3}, "
						+ "isSwitchNotToSelf:{4}",
				new Object[] { isAlreadyFromDynamicSwitch, isMonotonous,
						isSwitchBetweenSameModule,
						isRankSwitchAcceptable,
						isSwitchNotToSelf });

		// A refused request is not submitted, and nothing signals the refusal to the caller.
		if ((!isAlreadyFromDynamicSwitch) &&
				(!isMonotonous) &&
				(isSwitchBetweenSameModule) &&
				(isRankSwitchAcceptable || (isQueueEmpty && isNoActiveCount))
				&& (isSwitchNotToSelf)) {
			LOGGER.log(Level.INFO, "dynamic switch from:{0} is accepted to:{1}", new Object[] { aer.getArm(), tlArm });
			executeAsynchronously(aer, execId, partition, true, dynamicSwitchId);
		}
	}

	/**
	 * Only partitions already cached are scanned; the shortest queue wins, and ties keep the first
	 * key enumerated. Queues of 3 on partition 0 and 1 on partition 2 give 2; an unknown model or
	 * an empty map gives 0.
	 */
	private static Long getPartitionWithLeastLoad(ThreadPoolExecutorModel execId) {
		LOGGER.log(Level.INFO, "getting Partition With Least Load");
		Long partitionFeed = null;
		try {
			int partition = Integer.MAX_VALUE;
			int partitionLoad = Integer.MAX_VALUE;
			if (execId != null && EXECUTOR_MAP.containsKey(execId)) {
				ConcurrentHashMap<Integer, DmThreadPoolExecutor> execMap = EXECUTOR_MAP.get(execId);
				if (!execMap.isEmpty()) {
					Enumeration<Integer> itr = execMap.keys();
					if (itr != null) {
						int curPartitionLoad;
						while (itr.hasMoreElements()) {
							Integer curPartition = itr.nextElement();
							DmThreadPoolExecutor curTpe = execMap.get(curPartition);
							curPartitionLoad = curTpe.getQueue().size();
							if (curPartitionLoad < partitionLoad) {
								partitionLoad = curPartitionLoad;
								partition = curPartition;
							}
						}
					}
					partitionFeed = (long) partition;
				}
			}
		} finally {
			if (partitionFeed == null) {
				partitionFeed = 0L;
			}
			LOGGER.log(Level.INFO, "got Partition With Least Load as :{0}", new Object[] { String.valueOf(partitionFeed) });
		}
		return partitionFeed;
	}

	/**
	 * For models that allow core thread timeout, getTpe supplies the executor of each partition
	 * below maxPartition and creates missing ones for models that are not dynamic. An executor
	 * marked terminated, shut down or terminating is given a trivial logging task. A single
	 * exception is logged and ends the whole loop, so later models are skipped.
	 */
	public static void wakeUpThreadPoolsWithCoreTimeOutAllowed(ThreadPoolExecutorModel[] execIds) {
		try {
			if (execIds != null) {
				for (ThreadPoolExecutorModel execId : execIds) {
					if (execId.isAllowCoreThreadTimeOut()) {
						int maxPartitions = execId.getMaxPartition();
						for (int i = 0; i < maxPartitions; i++) {
							DmThreadPoolExecutor tpe = ExecutionService.getTpe(execId, i);
							if (tpe.isTerminated() || tpe.isShutdown() || tpe.isTerminating()) {
								int finalI = i;
								tpe.execute(
										() -> DmThreadPoolExecutor.LOGGER.log(Level.FINEST, "waking up {0} {1}", new Object[] { execId, finalI }));
							}
						}
					}
				}
			}
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, null, e);
		}
	}

	/**
	 * Ties keep the earlier request, and the name joins the request trace and the thread meta
	 * identifier with no separator. With only null requests or null durations it logs a null name
	 * and Long.MIN_VALUE; a null or empty array logs nothing.
	 */
	public static void printSlowestTaskDetails(Logger logger, AsyncExecReq... aers) {
		String taskName = null;
		long maxTimeTaken = Long.MIN_VALUE;
		if (aers != null && aers.length > 0) {
			for (var aer : aers) {
				if (aer != null) {
					Long curDuration = aer.getArm().getTotalDuration();
					if (curDuration != null && curDuration > maxTimeTaken) {
						maxTimeTaken = curDuration;
						taskName = aer.getRequestTrace();
						AsyncReqMeta arm = aer.getArm();
						if (arm != null) {
							String threadMetaIdentifier = arm.getThreadMetaIdentifier();
							if (taskName == null) {
								taskName = threadMetaIdentifier;
							} else {
								taskName += threadMetaIdentifier;
							}
						}
					}
				}
			}

			logger.log(Level.INFO, "slowest is {0} with duration as {1}", new Object[] { taskName, maxTimeTaken });
		}
	}
}

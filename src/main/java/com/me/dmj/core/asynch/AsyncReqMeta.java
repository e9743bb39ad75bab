/*
 * Records the identity and timing of one asynchronous request, from the thread that submits it to
 * the pool thread that runs it. Each value is mirrored into a single JSONObject that is built in
 * the constructor and kept. The request time, pool model, producer thread and origin are fixed at
 * construction. The per-run fields start at -1 or null, and each package-private setter accepts a
 * value only once, throwing otherwise, until reset clears them and their JSON keys. Setting the
 * lineage, offset or consumer thread rebuilds the meta identifiers.
 */
package com.me.dmj.core.asynch;

import com.me.dmj.core.factory.DmFactoryKeys;
import com.me.dmj.core.factory.DmFactoryProvider;
import com.me.dmj.core.serialize.JsonType;
import com.me.dmj.core.util.DmjUtil;

import java.text.MessageFormat;
import java.util.logging.Level;

import org.json.JSONObject;

public final class AsyncReqMeta implements JsonType {

    /**
     * -1 means unassigned; reset puts it back to -1, and setPartition rejects both -1 and a second
     * assignment.
     */
    private int partition;
    /**
     * configured either statically or dynamically
     */
    private final ThreadPoolExecutorModel tpeModel;

    /**
     * -1 until a pool worker claims the request in setConsumerThreadId.
     */
    private long consumerThreadId;

    /**
     * thread where this object was instantiated
     */
    private final long producerThreadId;
    private final AsyncOriginMeta asyncOriginMeta;

    /**
     * Wall-clock millis taken at construction; both totalDuration and lagDuration are measured
     * from it.
     */
    private final long requestedAt;
    private long processingStartedAt;
    private long processingFinishedAt;

    /**
     * Null until setProcessingFinishedAt runs; getters expose that null.
     */
    private Long totalDuration;

    /**
     * synonymous to moduleName_tpeName_partition<br>
     * allowed to be manually populated
     */
    private String topicLineage;
    /**
     * allowed to be manually populated<br>
     */
    private long producedOffsetId;
    /**
     * Built by regenerateMetaIdentifier with plain string concatenation, so a missing part shows
     * as "null" or -1, e.g. lineage set but offset still -1 gives "m_t_0_-1".
     */
    private String metaIdentifier;
    private String threadMetaIdentifier;
    /**
     * Meta of the task whose thread submitted this one; it may be this object itself, which toJson
     * writes as "self" to stop the recursion.
     */
    private AsyncReqMeta producerMeta;
    /**
     * Boolean so null can mean not yet decided; isDynamicSwitch reads null as false.
     */
    private Boolean isDynamicSwitch;
    private String dynamicSwitchId;

    /**
     * One object mutated for the whole life of this meta: setters add keys, reset(true) removes
     * them, and toJson refreshes producerMeta and lag before returning it.
     */
    private final JSONObject toJson;

    /**
     * Origin meta comes from the AerApi factory implementation applied to the producer's stack
     * trace; a null result just leaves the key out. reset(false) only sets the sentinels, since no
     * per-run JSON keys exist yet.
     */
    AsyncReqMeta(ThreadPoolExecutorModel tpeModel, long producerThreadId, StackTraceElement[] producerOrigin) {
        DmThreadPoolExecutor.LOGGER.log(Level.INFO, "generating AsyncReqMeta");
        AerApi aerApi = DmFactoryProvider.getSingleImplClassInstance(DmFactoryKeys.AER_API);
        this.tpeModel = tpeModel;
        this.requestedAt = System.currentTimeMillis();
        this.producerThreadId = producerThreadId;
        this.asyncOriginMeta = aerApi.generateAsyncOriginMeta(producerOrigin);

        this.toJson = new JSONObject();
        this.toJson.put("requestedAt", this.requestedAt);
        this.toJson.put("tpeModel", tpeModel.getTpeName());

        this.toJson.put("producerThreadId", this.producerThreadId);

        this.toJson.put("requestedAtStr", DmjUtil.longDateToString(this.requestedAt));

        if (asyncOriginMeta != null) {
            this.toJson.put("asyncOriginMeta", this.asyncOriginMeta.toJson());
        }

        reset(false);
        DmThreadPoolExecutor.LOGGER.log(Level.INFO, "generated AsyncReqMeta");
    }

    public int getPartition() {
        return partition;
    }

    /**
     * Allowed once per reset: the current value must still be -1 and the new one must not be -1.
     */
    void setPartition(int partition) {
        if (this.partition != -1 || partition == -1) {
            throw new RuntimeException("partition cannot be changed");
        }
        this.partition = partition;
        this.toJson.put("partition", partition);
    }

    /**
     * Puts every per-run field back to its unset value so the once-only setters accept new values;
     * removeKeys also drops the matching JSON keys, including the lag keys added by toJson.
     */
    private void reset(boolean removeKeys) {
        this.partition = -1;
        this.topicLineage = null;
        this.producerMeta = null;
        this.metaIdentifier = null;

        this.producedOffsetId = -1;
        this.consumerThreadId = -1;
        this.dynamicSwitchId = null;
        this.isDynamicSwitch = null;
        this.processingStartedAt = -1;
        this.processingFinishedAt = -1;
        this.totalDuration = null;
        this.threadMetaIdentifier = null;

        if (removeKeys) {
            this.toJson.remove("consumerThreadId");
            this.toJson.remove("metaIdentifier");
            this.toJson.remove("threadMetaIdentifier");
            this.toJson.remove("processingStartedAt");
            this.toJson.remove("processingStartedAtStr");
            this.toJson.remove("processingFinishedAt");
            this.toJson.remove("totalDuration");
            this.toJson.remove("processingDuration");
            this.toJson.remove("totalDurationStr");
            this.toJson.remove("processingDurationStr");
            this.toJson.remove("isDynamicSwitch");
            this.toJson.remove("dynamicSwitchId");
            this.toJson.remove("producerMeta");

            this.toJson.remove("lagDuration");
            this.toJson.remove("lagDurationStr");
        }
    }

    /**
     * Called before each submission so a reused meta can pass through the once-only setters again.
     */
    void reset() {
        reset(true);
    }

    /**
     * Needs a positive id and an unset field; the identifiers are rebuilt so threadMetaIdentifier
     * ends with this id.
     */
    void setConsumerThreadId(long consumerThreadId) {
        if (this.consumerThreadId != -1 || consumerThreadId <= 0) {
            throw new RuntimeException("consumerThreadId cannot be changed");
        }
        this.consumerThreadId = consumerThreadId;
        this.toJson.put("consumerThreadId", consumerThreadId);
        regenerateMetaIdentifier();
    }

    public long getRequestedAt() {
        return requestedAt;
    }

    public String getTopicLineage() {
        return topicLineage;
    }

    /**
     * Rejects a null or empty argument and any change after a non-empty lineage is stored.
     */
    void setTopicLineage(String topicLineage) {
        if (!DmjUtil.isStringEmpty(this.topicLineage) || DmjUtil.isStringEmpty(topicLineage)) {
            throw new RuntimeException("topicLineage cannot be changed");
        }

        this.topicLineage = topicLineage;

        this.toJson.put("topicLineage", topicLineage);
        regenerateMetaIdentifier();
    }

    public AsyncReqMeta getProducerMeta() {
        return producerMeta;
    }

    /**
     * The producer's consumer thread must be the thread that created this meta, i.e. the
     * submitting thread was running that producer task. Unlike other setters it may be called
     * again, and JSON gets it only in toJson.
     */
    void setProducerMeta(AsyncReqMeta producerMeta) {
        if (producerMeta.consumerThreadId != this.producerThreadId) {
            throw new RuntimeException(MessageFormat.format("producerMeta.consumerThreadId => {0}, is not equal to this.producerThreadId {1}", producerMeta.consumerThreadId, this.producerThreadId));
        }
        this.producerMeta = producerMeta;
    }

    public long getProducedOffsetId() {
        return producedOffsetId;
    }

    /**
     * Offsets must be positive and set once; the pool's counter starts at 1 to satisfy this.
     */
    void setProducedOffsetId(long producedOffsetId) {
        if (this.producedOffsetId != -1 || producedOffsetId <= 0) {
            throw new RuntimeException("producedOffsetId cannot be changed");
        }
        this.producedOffsetId = producedOffsetId;
        this.toJson.put("producedOffsetId", producedOffsetId);
        regenerateMetaIdentifier();
    }

    public long getProcessingStartedAt() {
        return processingStartedAt;
    }

    /**
     * Same once-only rule as the other timestamps; also stores a formatted copy for reading.
     */
    void setProcessingStartedAt(long processingStartedAt) {
        if (this.processingStartedAt != -1 || processingStartedAt <= 0) {
            throw new RuntimeException("processingStartedAt cannot be changed");
        }
        this.processingStartedAt = processingStartedAt;
        this.toJson.put("processingStartedAt", this.processingStartedAt);
        this.toJson.put("processingStartedAtStr", DmjUtil.longDateToString(this.processingStartedAt));
    }

    public long getProcessingFinishedAt() {
        return processingFinishedAt;
    }

    public Long getTotalDuration() {
        return totalDuration;
    }

    /**
     * Derives both durations, e.g. requested 1000, started 1200, finished 1500 gives totalDuration
     * 500 and processingDuration 300.
     */
    void setProcessingFinishedAt(long processingFinishedAt) {
        if (this.processingFinishedAt != -1 || processingFinishedAt <= 0) {
            throw new RuntimeException("processingFinishedAt cannot be changed");
        }
        this.processingFinishedAt = processingFinishedAt;
        this.toJson.put("processingFinishedAt", processingFinishedAt);

        this.totalDuration = this.processingFinishedAt - this.requestedAt;
        long processingDuration = this.processingFinishedAt - this.processingStartedAt;

        this.toJson.put("totalDuration", totalDuration);
        this.toJson.put("processingDuration", processingDuration);

        this.toJson.put("totalDurationStr", DmjUtil.formatDurationMS(totalDuration));
        this.toJson.put("processingDurationStr", DmjUtil.formatDurationMS(processingDuration));
    }

    public AsyncOriginMeta getAsyncOriginMeta() {
        return asyncOriginMeta;
    }

    @Override
    public JSONObject toJson() {
        // Nests the producer's JSON, which in turn nests its own producer, so the output holds the
        // whole submission chain.
        if (this.producerMeta != null) {
            if (this.producerMeta == this) {
                this.toJson.put("producerMeta", "self");
            } else {
                this.toJson.put("producerMeta", this.producerMeta.toJson());
            }
        }

        // Before processing starts, lag runs up to now, e.g. requested at 1000 and called at 1800
        // gives 800; after start it stays fixed at start minus request.
        long effectiveLagProcStarted = this.processingStartedAt > 0 ? this.processingStartedAt : System.currentTimeMillis();
        long lagDuration = effectiveLagProcStarted - this.requestedAt;
        this.toJson.put("lagDuration", lagDuration);
        this.toJson.put("lagDurationStr", DmjUtil.formatDurationMS(lagDuration));

        return this.toJson;
    }

    @Override
    public String toString() {
        return DmjUtil.getPrettyJSON(toJson());
    }

    private void regenerateMetaIdentifier() {
        this.metaIdentifier = topicLineage + "_" + producedOffsetId;
        this.threadMetaIdentifier = metaIdentifier + "_" + consumerThreadId;

        this.toJson.put("metaIdentifier", this.metaIdentifier);
        this.toJson.put("threadMetaIdentifier", this.threadMetaIdentifier);
    }

    /**
     * @return topicLineage + "_" + producedOffsetId
     */
    public String getMetaIdentifier() {
        getThreadMetaIdentifier(); // ensure metaIdentifier is populated
        return metaIdentifier;
    }

    /**
     * @return metaIdentifier + "_" + consumerThreadId
     */
    public String getThreadMetaIdentifier() {
        // Rebuilds only when a lineage exists and the offset is positive; otherwise returns
        // whatever is stored, which may be null.
        if ((metaIdentifier == null || threadMetaIdentifier == null) && topicLineage != null && producedOffsetId > 0) {
            regenerateMetaIdentifier();
        }
        return threadMetaIdentifier;
    }

    public ThreadPoolExecutorModel getTpeModel() {
        return tpeModel;
    }

    public  boolean isDynamicSwitch() {
        return isDynamicSwitch != null && isDynamicSwitch;
    }

    /**
     * One call per reset; the id is stored as given, null included.
     */
    void setIsDynamicSwitch(boolean isDynamicSwitch, String dynamicSwitchId) {
        if (this.isDynamicSwitch != null || this.dynamicSwitchId != null) {
            throw new RuntimeException("isDynamicSwitch cannot be changed");
        }
        this.isDynamicSwitch = isDynamicSwitch;
        this.dynamicSwitchId = dynamicSwitchId;

        this.toJson.put("isDynamicSwitch", this.isDynamicSwitch);
        this.toJson.put("dynamicSwitchId", this.dynamicSwitchId);
    }

}

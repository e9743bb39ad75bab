/*
 * Holds the immutable settings of one executor pool and creates its executors on request.
 * Instances come only from a Builder, seeded either with the default settings by newBuilder or
 * with an existing model's settings by toBuilder. build lets the factory adjust the builder before
 * its fields are copied. The text and JSON forms are computed at construction and refreshed each
 * time getExecutor creates an executor.
 */
package com.me.dmj.core.asynch;

import com.me.dmj.core.factory.DmFactoryKeys;
import com.me.dmj.core.factory.DmFactoryProvider;
import com.me.dmj.core.serialize.JsonType;
import com.me.dmj.core.util.DmjUtil;

import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.json.JSONObject;

public final class ThreadPoolExecutorModel implements JsonType 
{
	@Getter
	private final TimeUnit unit;
	@Getter
	private final String tpeName;
	@Getter
	private final int moduleRank;
	@Getter
	private final int maxPartition;
	@Getter
	private final int corePoolSize;
	@Getter
	private final long keepAliveTime;
	@Getter
	private final int maximumPoolSize;
	/**
	 * Shared source for toString and toJson, and moduleRank is never written to it. toJson returns
	 * this same object, so later getExecutor calls change what a caller already holds.
	 */
	private final JSONObject toStrJson;
	@Getter
	private final String tpeModuleName;
	/**
	 * The latest executor created by getExecutor; only its text is used, in the JSON form.
	 */
	private DmThreadPoolExecutor dmTpe = null;
	@Getter
	private final boolean isDynamicUse;
	@Getter
	private final boolean allowCoreThreadTimeOut;
	private String toStr = null;

	/**
	 * Settings of the default template: rank Integer.MAX_VALUE, one partition, one core and one
	 * maximum thread, a one-second keep-alive, not dynamic, and core timeout allowed. Its JSON
	 * stays empty and its toString returns null.
	 */
	private ThreadPoolExecutorModel() 
	{
		tpeName = null;
		moduleRank = Integer.MAX_VALUE;
		corePoolSize = 1;
		maxPartition = 1;
		keepAliveTime = 1;
		maximumPoolSize = 1;
		tpeModuleName = null;
		unit = TimeUnit.SECONDS;
		toStrJson = new JSONObject();
		isDynamicUse = false;
		allowCoreThreadTimeOut = true;
	}
	
	private ThreadPoolExecutorModel(TimeUnit unit, String tpeName, int moduleRank, int maxPartition, int corePoolSize, long keepAliveTime, int maximumPoolSize, String tpeModuleName, boolean isDynamicUse, boolean allowCoreThreadTimeOut) 
	{
		this.unit = unit;
		this.tpeName = tpeName;
		this.moduleRank = moduleRank;
		this.corePoolSize = corePoolSize;
		this.maxPartition = maxPartition;
		this.keepAliveTime = keepAliveTime;
		this.tpeModuleName = tpeModuleName;
		this.maximumPoolSize = maximumPoolSize;
		this.isDynamicUse = isDynamicUse;
		this.allowCoreThreadTimeOut = allowCoreThreadTimeOut;
		
		toStrJson = new JSONObject();
		toStrJson.put("tpeName", this.tpeName);
		toStrJson.put("unit", this.unit.name());
		toStrJson.put("corePoolSize", this.corePoolSize);
		toStrJson.put("maxPartition", this.maxPartition);
		toStrJson.put("tpeModuleName", this.tpeModuleName);
		toStrJson.put("keepAliveTime", this.keepAliveTime);
		toStrJson.put("maximumPoolSize", this.maximumPoolSize);
		toStrJson.put("isDynamicUse", this.isDynamicUse);
		toStrJson.put("allowCoreThreadTimeOut", this.allowCoreThreadTimeOut);
		toStr = (DmjUtil.getPrettyJSON(toStrJson));
	}

	/**
	 * Creates a new executor for the partition on every call: ExecutionService keeps the one of
	 * each partition of a model that is not dynamic, and a dynamic-use model gets a new one for
	 * each task, shut down after it. The text form shows the latest one.
	 */
	public DmThreadPoolExecutor getExecutor(int mappedPartition) 
	{
		dmTpe = (DmFactoryProvider.getSingleImplClassInstance(DmFactoryKeys.AER_API)).getExecutor(this, mappedPartition);
		// The text is refreshed before this model is logged, so the log line shows the new
		// executor.
		toStrJson.put("dmTpe", dmTpe != null ? dmTpe.toString() : "null");
		toStr = (DmjUtil.getPrettyJSON(toStrJson));
		DmThreadPoolExecutor.LOGGER
				.log(Level.INFO, "created TPE Model : {0}", this);
		toStrJson.put("dmTpe", dmTpe.toString());
		toStr = (DmjUtil.getPrettyJSON(toStrJson));
		return dmTpe;
	}

	/**
	 * Used only as the template for newBuilder and never handed out itself.
	 */
	private static final ThreadPoolExecutorModel DEFAULT_INSTANCE = new ThreadPoolExecutorModel();
	
	public static Builder newBuilder() {
		return DEFAULT_INSTANCE.toBuilder();
	}

	/**
	 * Copies every setting into a new builder, so variants can be derived without affecting this
	 * model.
	 */
	public Builder toBuilder() {
		return new Builder(unit, tpeName, moduleRank, maxPartition, corePoolSize, keepAliveTime, maximumPoolSize, tpeModuleName, isDynamicUse, allowCoreThreadTimeOut);
	}

	/**
	 * Setters return the builder for chaining; only unit, tpeName, maxPartition and tpeModuleName
	 * have getters.
	 */
	@Accessors(chain = true)
	public static final class Builder {

		@Setter
		@Getter
		private TimeUnit unit;

		@Setter
		@Getter
		private String tpeName;
		
		@Setter
		private int moduleRank;

		@Setter
		@Getter
		private int maxPartition;

		@Setter
		private int corePoolSize;

		@Setter
		private long keepAliveTime;

		@Setter
		private int maximumPoolSize;
		
		@Setter
		@Getter
		private String tpeModuleName;
		
		@Setter
		private boolean isDynamicUse;
		
		@Setter
		private boolean allowCoreThreadTimeOut;

		private Builder(TimeUnit unit, String tpeName, int moduleRank, int maxPartition, int corePoolSize, long keepAliveTime, int maximumPoolSize, String tpeModuleName, boolean isDynamicUse, boolean allowCoreThreadTimeOut) 
		{
			this.unit = unit;
			this.tpeName = tpeName;
			this.moduleRank = moduleRank;
			this.maxPartition = maxPartition;
			this.corePoolSize = corePoolSize;
			this.keepAliveTime = keepAliveTime;
			this.maximumPoolSize = maximumPoolSize;
			this.tpeModuleName = tpeModuleName;
			this.isDynamicUse = isDynamicUse;
			this.allowCoreThreadTimeOut = allowCoreThreadTimeOut;
		}
		
		/**
		 * The builder returned by the factory's preProcessTpeBuilder, which may be this one or
		 * another, supplies every field of the new model.
		 */
		public ThreadPoolExecutorModel build() 
		{
			var tpeb = DmFactoryProvider.getSingleImplClassInstance(DmFactoryKeys.AER_API).preProcessTpeBuilder(this);
			
			return new ThreadPoolExecutorModel(
					tpeb.unit, 
					tpeb.tpeName, 
					tpeb.moduleRank,
					tpeb.maxPartition, 
					tpeb.corePoolSize, 
					tpeb.keepAliveTime, 
					tpeb.maximumPoolSize, 
					tpeb.tpeModuleName, 
					tpeb.isDynamicUse, 
					tpeb.allowCoreThreadTimeOut);
		}
	}

	@Override
	public String toString() 
	{
		return toStr;
	}

	@Override
	public JSONObject toJson() 
	{
		return toStrJson;
	}
}

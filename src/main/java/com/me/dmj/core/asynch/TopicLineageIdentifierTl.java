/*
 * Keeps the AsyncReqMeta of the task running on the current thread;
 * executeAsynchronouslyForSwitching reads it to learn the caller's lineage and switch flag, and
 * code in the package sets or clears it.
 */
package com.me.dmj.core.asynch;

import java.util.logging.Level;

public final class TopicLineageIdentifierTl 
{
	static ThreadLocal<AsyncReqMeta> topicLineageIdentifierTl = new ThreadLocal<>();
	
	static void clearTopicLineageIdentifierTl() 
	{
		topicLineageIdentifierTl.remove();
	}
	
	public static AsyncReqMeta getTopicLineageIdentifierTl() 
	{
		return topicLineageIdentifierTl.get();
	}
	
	static void setTopicLineageIdentifierTl(AsyncReqMeta arm) 
	{
		topicLineageIdentifierTl.set(arm);
		DmThreadPoolExecutor.LOGGER.log(Level.INFO, "setTopicLineageIdentifierTl:{0}", arm);
	}
}

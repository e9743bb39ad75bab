/*
 * Registers this module's implementation of the async API with the core factory. Each method
 * marked with the registration annotation returns a pair of factory key and implementing class.
 */
package com.me.dmj.op.factory;

import com.me.dmj.core.asynch.AerApi;
import com.me.dmj.core.factory.DmFactoryKey;
import com.me.dmj.core.factory.DmFactoryKeys;
import com.me.dmj.core.factory.DmFactoryRegApi;
import com.me.dmj.core.factory.DmFactoryRegIdentifier;
import com.me.dmj.op.asynch.AerOpImpl;

import java.util.AbstractMap;
import java.util.Map;

/**
 * Registers this module's implementations with the factory.
 */

public class DmjOpFactoryRegImpl implements DmFactoryRegApi {

	@DmFactoryRegIdentifier
	public Map.Entry<DmFactoryKey<AerApi>, Class<? extends AerOpImpl>> getAerAPi(){
		// Pairs the AER_API key with the AerOpImpl class itself, not with an instance.
		return new AbstractMap.SimpleEntry<>(DmFactoryKeys.AER_API, AerOpImpl.class);
	}
}

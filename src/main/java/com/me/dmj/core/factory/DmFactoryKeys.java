/*
 * Defines two shared factory keys, both single-value and non-overridable, built once when the
 * class initializes.
 */
package com.me.dmj.core.factory;

import com.me.dmj.core.asynch.AerApi;
import com.me.dmj.core.util.DmjUtilApi;

public final class DmFactoryKeys {
    
    public static final DmFactoryKey<AerApi> AER_API = DmFactoryKey.newBuilder(AerApi.class).setKeyName("AER_API").build();
    
    public static final DmFactoryKey<DmjUtilApi> UTIL_API = DmFactoryKey.newBuilder(DmjUtilApi.class).setKeyName("UTIL_API").build();
    
}

package com.me.dmj.core.factory;

/**
 * Implementations expose methods annotated with {@link DmFactoryRegIdentifier} that return a
 * {@code Map.Entry} of factory key and implementation class; these are invoked via reflection
 * by {@link DmFactoryImplRegistrar}.
 */
public interface DmFactoryRegApi {
    
    /**
     * No-op default; registration is driven by the annotated methods, not by this call.
     */
    default void register() {
        
    }
    
}

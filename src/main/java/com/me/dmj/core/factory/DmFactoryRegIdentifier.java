/*
 * Runtime method marker that DmFactoryImplRegistrar looks for to choose which registration methods
 * it invokes.
 */
package com.me.dmj.core.factory;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface DmFactoryRegIdentifier {
    
}

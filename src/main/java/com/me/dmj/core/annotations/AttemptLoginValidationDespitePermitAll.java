/*
 * Runtime marker annotation with no members, usable on classes or methods. Its effect depends only
 * on code that checks for it.
 */
package com.me.dmj.core.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface AttemptLoginValidationDespitePermitAll {

}

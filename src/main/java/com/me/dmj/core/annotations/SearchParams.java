/*
 * Runtime container annotation holding the SearchParam annotations repeated on a single field.
 */
package com.me.dmj.core.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface SearchParams {
    SearchParam[] value();
}

/*
 * Runtime annotation for fields that names a table and column to search, with an integer
 * comparator defaulting to 8.
 */
package com.me.dmj.core.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface AllCustomerSearchParam {

    public String tableName();

    String columnName();

    int comparator() default 8;
}

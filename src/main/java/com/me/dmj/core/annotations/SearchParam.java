package com.me.dmj.core.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Maps a query parameter to a table column; it may repeat on one field, and comparator defaults to
 * 12.
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
@Repeatable(SearchParams.class)
public @interface SearchParam {
    /**
     * To define the name of the query param in the GET request
     * @return name of the query param
     */
    String value();

    String tableName();

    String columnName();
    
    int comparator() default 12;
   
}

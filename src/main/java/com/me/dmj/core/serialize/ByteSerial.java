/*
 * Runtime field annotation giving a field a numeric id for byte serialization, plus unsigned and
 * one-byte integer flags.
 */
package com.me.dmj.core.serialize;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface ByteSerial {

    int id();

    boolean unsigned()default false;

    /**
     * 整型值是否由一个字节表示，如需要节省空间，可启用此项
     */
    boolean oneByteInt()default false;

}

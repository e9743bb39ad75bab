/*
 * Runtime annotation for classes or methods whose one required member names a RestResponseApi
 * implementation class.
 */
package com.me.dmj.core.annotations;

import com.me.dmj.core.RestResponseApi;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.METHOD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface RestResponseHandler {

    Class<? extends RestResponseApi> restResponseImpl();

}

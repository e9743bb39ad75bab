package com.me.dmj.core.annotations;

import com.me.dmj.core.IdAuthorizer;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Used to mention validator for the snippet. The authorizer class must validate
 at least one id & can have any number of additional ids. However, all additional
IDs must be validated within the authorizer only.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Validator {

    // path parameter for which restricting user validation must be done
    String pathParam();

    // class of the IdAuthorizer implementation
    Class<? extends IdAuthorizer> authorizerClass();

}

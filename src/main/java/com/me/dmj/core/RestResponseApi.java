/*
 * Hook for handling a REST response, given the JAX-RS request and response contexts, the matched
 * resource info and the servlet request.
 */
package com.me.dmj.core;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ResourceInfo;

public interface RestResponseApi {

    void handleResponse(ContainerRequestContext requestContext, ContainerResponseContext responseContext,
            ResourceInfo resourceInfo, HttpServletRequest httpServReq);
}

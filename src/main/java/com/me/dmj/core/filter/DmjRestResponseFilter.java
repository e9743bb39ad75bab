/*
 * Lets a resource class plug in its own post-processing, then logs and cleans up every response.
 * If the matched resource class carries RestResponseHandler, a new instance of its
 * restResponseImpl class receives the request, the response, the resource info and the servlet
 * request. Failures there are logged and swallowed, so the response still goes out. It then logs
 * the status, method and absolute URL and flushes credentials, as DmjExceptionMapper does on
 * errors.
 */
package com.me.dmj.core.filter;

import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.dmj.core.RestResponseApi;
import com.me.dmj.core.annotations.RestResponseHandler;

import java.io.IOException;
import java.net.URI;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ContainerResponseFilter;
import javax.ws.rs.container.ResourceInfo;
import javax.ws.rs.core.Context;
import javax.ws.rs.ext.Provider;

@Provider
public class DmjRestResponseFilter implements ContainerResponseFilter {

    @Context
    private ResourceInfo resourceInfo;

    @Context
    private HttpServletRequest httpRequest;

    Logger apiLogger = Logger.getLogger("MDMApiLogger");

    public void filter(ContainerRequestContext containerRequestContext, ContainerResponseContext containerResponseContext) throws IOException {
        try {
            Class<?> resourceClass = resourceInfo.getResourceClass();
            // Only the resource class is checked, not the resource method.
            if (resourceClass.isAnnotationPresent(RestResponseHandler.class)) {
                RestResponseHandler restResponseHandler = resourceClass.getAnnotation(RestResponseHandler.class);
                if (restResponseHandler != null) {
                    Class<? extends RestResponseApi> restResponsehandlerClazz = restResponseHandler.restResponseImpl();
                    RestResponseApi restResponseImpl = restResponsehandlerClazz.newInstance();
                    restResponseImpl.handleResponse(containerRequestContext, containerResponseContext, resourceInfo, httpRequest);
                }
            }
        } catch (Exception e) {
            apiLogger.log(Level.SEVERE, null, e);
        }
        // Read after the handler runs, so any status the handler set is what gets logged.
        int statusCode = containerResponseContext.getStatus();
        URI urlInfo = containerRequestContext.getUriInfo().getAbsolutePath();
        String requestMethod = containerRequestContext.getMethod();
        String seperator = " | ";
        apiLogger.log(Level.INFO, "{0}{1}{2}{3}{4}{5}", new Object[]{statusCode, seperator, requestMethod, seperator, urlInfo, seperator});
        // Runs even when the handler threw, because the catch above does not return.
        ApiFactoryProvider.getAuthUtilAccessAPI().flushCredentials();
    }

}

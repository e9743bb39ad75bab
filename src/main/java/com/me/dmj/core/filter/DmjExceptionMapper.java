/*
 * Turns any throwable that escapes a resource into an HTTP response, logging it with the request
 * method and absolute URL and flushing credentials first on every path. A WebApplicationException
 * keeps its own response, wrapped by APIResponse.errorResponse. A DmjAPIException is answered with
 * its own status and toString body. Anything else, or a DmjAPIException with status 0, gets a 500
 * whose body is an INTERNAL_SERVER_ERROR DmjAPIException.
 */
package com.me.dmj.core.filter;

import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.dmj.core.error.DmjAPIException;
import com.me.dmj.core.error.DmjCoreErr;
import com.me.ems.framework.common.api.response.APIResponse;

import java.net.URI;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

@Provider
public class DmjExceptionMapper implements ExceptionMapper<Throwable> {

    @Context
    protected ContainerRequestContext containerRequestContext;
    protected static Logger logger = Logger.getLogger("MDMApiLogger");

    public Response toResponse(Throwable ex) {
        // Never reassigned, which keeps it effectively final for the log lambdas, so each log line
        // below starts with -1.
        int statusCode = -1;
        URI urlInfo = containerRequestContext.getUriInfo().getAbsolutePath();
        String requestMethod = containerRequestContext.getMethod();
        String seperator = " | ";
        ApiFactoryProvider.getAuthUtilAccessAPI().flushCredentials();
        if (ex instanceof javax.ws.rs.WebApplicationException) {
            javax.ws.rs.WebApplicationException exception = (javax.ws.rs.WebApplicationException) ex;
            Response errorResponse = exception.getResponse();
            logger.log(Level.SEVERE, null, ex);
            logger.log(Level.SEVERE, "{0}|{1}|{2}|{3}", new Object[]{statusCode, requestMethod, urlInfo, errorResponse.getStatusInfo().getReasonPhrase()});
            return APIResponse.errorResponse(errorResponse);
        } else if (ex instanceof DmjAPIException) {
            // The supplier builds the message only when SEVERE is loggable.
            logger.log(Level.SEVERE, ex, () -> {
                return statusCode + seperator + requestMethod + seperator + urlInfo;
            });
            // Zero is outside the HTTP status range that Response.status accepts, so the generic
            // 500 body is sent instead.
            if (((DmjAPIException) ex).getStatusCode() == 0) {
                return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(new DmjAPIException(DmjCoreErr.INTERNAL_SERVER_ERROR).toString()).build();
            }
            return Response.status(((DmjAPIException) ex).getStatusCode()).entity(ex.toString()).build();
        } else {
            logger.log(Level.SEVERE, ex, () -> {
                return statusCode + seperator + requestMethod + seperator + urlInfo;
            });
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(new DmjAPIException(DmjCoreErr.INTERNAL_SERVER_ERROR).toString()).build();
        }
    }
}

/*
 * Runs at AUTHENTICATION priority and decides, per resource method, whether to run the inherited
 * RestAuthenticationFilter logic, only set auth details, or skip. A @PermitAll method whose path
 * has no '..' and that also carries AttemptLoginValidationDespitePermitAll gets setAuthDetails and
 * nothing more. A request with an encapiKey parameter returns with no further checks. Other
 * requests fall through to the superclass filter, and any exception goes to the inherited
 * handleAuthFilterErr instead of propagating.
 */
package com.me.dmj.core.filter;

import com.adventnet.iam.security.SecurityUtil;
import com.me.dmj.core.annotations.AttemptLoginValidationDespitePermitAll;
import com.me.ems.framework.common.api.filters.RestAuthenticationFilter;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Priority;
import javax.annotation.security.PermitAll;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Priorities;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ResourceInfo;
import javax.ws.rs.core.Context;
import javax.ws.rs.ext.Provider;

@Provider
@Priority(Priorities.AUTHENTICATION)
public class DmjRestAuthenticationFilter extends RestAuthenticationFilter {

    @Context
    private ResourceInfo resourceInfo;
    @Context
    private HttpServletRequest request;

    private static final Logger LOGGER = Logger.getLogger(DmjRestAuthenticationFilter.class.getName());

    @Override
    public void filter(ContainerRequestContext containerRequestContext) throws IOException {
        try {
            Method resourceMethod = resourceInfo.getResourceMethod();
            String path = ((org.glassfish.jersey.server.ContainerRequest) containerRequestContext).getRequestUri().getPath();
            // A PermitAll method without the attempt annotation, or any path containing '..', is
            // not skipped here and continues to the checks below.
            if (resourceMethod.isAnnotationPresent(PermitAll.class) && (!(path.contains("..")))) {
                boolean attemptLoginValidation = resourceMethod.isAnnotationPresent(AttemptLoginValidationDespitePermitAll.class);
                LOGGER.log(Level.INFO, "PermitAll DmjRestAuthenticationFilter -> path:{0},attemptLoginValidation:{1}", new Object[]{path, attemptLoginValidation});
                if (attemptLoginValidation) {
                    super.setAuthDetails(containerRequestContext);
                    return;
                }
            }
            // Only the parameter's presence is tested; its value is not examined in this filter.
            if (request.getParameter("encapiKey") != null) {
                LOGGER.log(Level.INFO, "authentication RequestURI : {0}; Query String has encapiKey", SecurityUtil.getNormalizedURI(request.getRequestURI()));
                return;
            }
            super.filter(containerRequestContext);
        } catch (Exception ex) {
            handleAuthFilterErr(containerRequestContext, ex);
        }
    }
}

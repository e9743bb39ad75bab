package com.me.ems.framework.common.api.filters;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.me.ems.framework.common.api.response.APIResponse;
import com.me.ems.framework.uac.api.v1.model.User;

import java.io.IOException;
import java.security.Principal;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.security.PermitAll;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.ResourceInfo;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

/**
 * Stand-in for the platform's sign-in filter; sign-in itself is not rebuilt. A request names its
 * user id in the X-User-Id header, and may add its roles, comma separated, in X-User-Roles and
 * its login id in X-Login-Id.
 */
public class RestAuthenticationFilter implements ContainerRequestFilter {

    public static final String USER_HEADER = "X-User-Id";
    public static final String ROLES_HEADER = "X-User-Roles";
    public static final String LOGIN_HEADER = "X-Login-Id";

    private static final Logger LOGGER = Logger.getLogger(RestAuthenticationFilter.class.getName());

    @Context
    private ResourceInfo resourceInfo;

    /**
     * Lets a @PermitAll resource method through; any other needs a user.
     */
    @Override
    public void filter(ContainerRequestContext requestContext) throws IOException {
        if (resourceInfo.getResourceMethod().isAnnotationPresent(PermitAll.class)) {
            return;
        }
        try {
            if (!setAuthDetails(requestContext)) {
                throw new IllegalStateException("the request names no user");
            }
        } catch (Exception e) {
            handleAuthFilterErr(requestContext, e);
        }
    }

    /**
     * Signs in the user the request names, if any: a SecurityContext with that User and roles, and
     * the user's Credential on this thread. Returns whether a user was signed in.
     */
    public boolean setAuthDetails(ContainerRequestContext requestContext) {
        String userHeader = requestContext.getHeaderString(USER_HEADER);
        if (userHeader == null) {
            return false;
        }
        Long userId = Long.valueOf(userHeader.trim());
        String loginHeader = requestContext.getHeaderString(LOGIN_HEADER);
        String rolesHeader = requestContext.getHeaderString(ROLES_HEADER);
        Set<String> roles = new HashSet<>(Arrays.asList(rolesHeader == null ? new String[0] : rolesHeader.split("\\s*,\\s*")));
        Principal user = new User(userId);
        boolean secure = requestContext.getSecurityContext().isSecure();
        requestContext.setSecurityContext(new SecurityContext() {
            @Override
            public Principal getUserPrincipal() {
                return user;
            }

            @Override
            public boolean isUserInRole(String role) {
                return roles.contains(role);
            }

            @Override
            public boolean isSecure() {
                return secure;
            }

            @Override
            public String getAuthenticationScheme() {
                return USER_HEADER;
            }
        });
        AuthUtil.setUserCredential(new Credential(userId, loginHeader == null ? null : Long.valueOf(loginHeader.trim())));
        return true;
    }

    public void handleAuthFilterErr(ContainerRequestContext requestContext, Exception e) {
        LOGGER.log(Level.WARNING, "authentication refused", e);
        requestContext.abortWith(APIResponse.errorResponse(Response.status(Response.Status.UNAUTHORIZED).build()));
    }
}

/*
 * Authenticates JAX-RS requests at authentication priority: resource classes annotated with
 * MTDIntegSync skip the inherited check and instead need both customer and user id request
 * attributes, or the request is aborted with an error response. Every other resource goes through
 * the parent filter's authentication.
 */
package com.me.dmj.mdm.filter;

import com.me.dmj.core.filter.DmjRestAuthenticationFilter;
import com.me.ems.framework.common.api.response.APIResponse;
import com.me.mdm.server.mtd.api.annotations.MTDIntegSync;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Priority;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Priorities;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ResourceInfo;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.Provider;

@Provider
@Priority(Priorities.AUTHENTICATION)
public class MDMRestAuthenticationFilter extends DmjRestAuthenticationFilter {

	@Context
	private ResourceInfo resourceInfo;
	
	@Context
	private HttpServletRequest request;
	
	/**
	 * Named after the parent class, so these messages go to the parent filter's logger.
	 */
	private static final Logger LOGGER = Logger.getLogger(DmjRestAuthenticationFilter.class.getName());
	
	@Override
	public void filter(ContainerRequestContext containerRequestContext) throws IOException {		
		// The class is taken from the matched resource, so only a class-level annotation counts
		// here.
		Class<?> resourceClass = resourceInfo.getResourceClass();
		if (resourceClass.isAnnotationPresent(MTDIntegSync.class)) {
			// MTD integration resources skip the regular authentication and rely on the
			// customer and user ids that the WAF filter puts on the request
			if (request.getAttribute("CUSTOMER_ID") == null || request.getAttribute("USER_ID") == null) {
				LOGGER.log(Level.SEVERE, "MTD integration api Unauthorised due to user id and customer id is not mapped over waf filter");
				Response unAuthenticated = APIResponse.errorResponse("USER0001");
				// Aborting ends the request with this response without throwing.
				containerRequestContext.abortWith(unAuthenticated);
			}
		} else {
			super.filter(containerRequestContext);
		}
	}
}

/*
 * Runs at AUTHORIZATION priority, after authentication. It resolves the request's customer, checks
 * that the user may act for it, runs any per-method ID authorizer and can replace the request
 * body. In MSP mode the customer comes from the X-Customer header, or else the dc_customerid
 * cookie, and is stored in CustomerInfoThreadLocal; the chosen value is also set as the X-Customer
 * request property. DmjAPIException passes through unchanged, and any other exception becomes
 * UNAUTHORIZED, which DmjExceptionMapper turns into a response.
 */
package com.me.dmj.core.filter;

import com.adventnet.iam.security.SecurityUtil;
import com.me.devicemanagement.framework.server.customer.CustomerInfoThreadLocal;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.webclient.customer.MSPWebClientUtil;
import com.me.dmj.core.IdAuthorizer;
import com.me.dmj.core.annotations.AttemptLoginValidationDespitePermitAll;
import com.me.dmj.core.annotations.Validator;
import com.me.dmj.core.error.DmjAPIException;
import com.me.dmj.core.error.DmjCoreErr;
import com.me.dmj.core.util.DmjUtil;
import com.me.ems.framework.common.api.annotations.CustomerSegmented;
import com.me.ems.framework.uac.api.v1.model.User;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Priority;
import javax.annotation.security.PermitAll;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Priorities;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.ResourceInfo;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Cookie;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.SecurityContext;
import javax.ws.rs.ext.Provider;

@Provider
@Priority(Priorities.AUTHORIZATION)
public class DmjRestAuthorizationFilter implements ContainerRequestFilter {

    protected static final Logger LOGGER = Logger.getLogger("MDMApiLogger");

    @Context
    private ResourceInfo resourceInfo;
    /**
     * Both request and servletRequest receive the injected servlet request; request serves the
     * encapiKey check and servletRequest the body-override parameter.
     */
    @Context
    private HttpServletRequest request;
    /**
     * Supplies the principal left by authentication and answers the role check in
     * isCustomerAccessibileByUser.
     */
    @Context
    private SecurityContext securityContext;
    @Context
    private HttpServletRequest servletRequest;

    @Override
    public void filter(ContainerRequestContext containerRequestContext) throws DmjAPIException {

        Method resourceMethod = resourceInfo.getResourceMethod();
        try {
            Principal principal = securityContext.getUserPrincipal();
            org.glassfish.jersey.server.ContainerRequest containerRequest = (org.glassfish.jersey.server.ContainerRequest) containerRequestContext;
            String path = containerRequest.getRequestUri().getPath();
            if (resourceMethod.isAnnotationPresent(PermitAll.class) && (!(path.contains("..")))) {
                boolean attemptLoginValidation = resourceMethod.isAnnotationPresent(AttemptLoginValidationDespitePermitAll.class);
                LOGGER.log(Level.INFO, "PermitAll DmjRestAuthorizationFilter -> User:{0}, path:{1},attemptLoginValidation:{2}", new Object[]{String.valueOf(principal), path, attemptLoginValidation});
                // Without the attempt annotation the method is open to anyone. With it, an
                // anonymous caller (null principal) is still let through, and only a logged-in
                // caller continues to the customer and ID checks.
                if (!attemptLoginValidation) {
                    LOGGER.log(Level.INFO, "PermitAll DmjRestAuthorizationFilter -> Filter By Pass 2");
                    return;
                }
                if (principal == null) {
                    LOGGER.log(Level.INFO, "PermitAll DmjRestAuthorizationFilter -> Filter By Pass 1");
                    return;
                }
            }

            // Both stay null on the encapiKey path, so an IdAuthorizer then receives a null
            // customer and user.
            Long userID = null;
            String customerIDStr = null;
            if (request.getParameter("encapiKey") != null) {
                LOGGER.log(Level.INFO, "authorization RequestURI : {0}; Query String has encapiKey", SecurityUtil.getNormalizedURI(request.getRequestURI()));
            } else {
                // A null principal or one that is not a User throws here and ends as UNAUTHORIZED
                // in the generic catch.
                User dcUser = (User) principal;
                userID = dcUser.getUserID();
                LOGGER.log(Level.INFO, "MSP User Id {0}", userID);
                CustomerInfoUtil customerInfoUtil = CustomerInfoUtil.getInstance();
                // Non-MSP setups always use the default customer, while MSP setups take whatever
                // the X-Customer header carries, possibly null.
                customerIDStr = customerInfoUtil.isMSP() ? containerRequestContext.getHeaderString("X-Customer") :String.valueOf(customerInfoUtil.getDefaultCustomer());
                
                if(customerInfoUtil.isMSP() && DmjUtil.isStringEmpty(customerIDStr)){
                     LOGGER.log(Level.WARNING, "isMSP and header customerId is not present for path:{0}, method:{1}", new Object[]{path,containerRequestContext.getMethod()});
                    
                     // If no dc_customerid cookie is sent, get returns null and getValue throws,
                     // which the generic catch maps to UNAUTHORIZED.
                     Map<String, Cookie> cookieMap = containerRequestContext.getCookies();
                     Cookie cookie = cookieMap.get("dc_customerid");
                     customerIDStr = cookie.getValue();
                     LOGGER.log(Level.WARNING, "got customerId:{0} from cookie", customerIDStr);
                }
                
                if (customerInfoUtil.isMSP()) {
                    if (customerIDStr == null) {
                        throw new DmjAPIException(DmjCoreErr.INVALID_MISSING_CUSTOMERID);
                    }
                    // Stored only in MSP mode, so later code on this thread can read the request's
                    // customer.
                    CustomerInfoThreadLocal.setCustomerId(customerIDStr);
                }

                // Only CustomerSegmented methods get the access check; other methods accept any
                // customer ID.
                if (resourceMethod.isAnnotationPresent(CustomerSegmented.class)) {
                    if (isCustomerAccessibileByUser(userID, customerIDStr) == false) {
                        throw new DmjAPIException(DmjCoreErr.UNAUTHORIZED);
                    }
                }
                
                // Also set in non-MSP mode, where it holds the default customer as a string.
                containerRequestContext.setProperty("X-Customer", customerIDStr);//Customer Id for header
            }

            // With pathParam "ALL", every path parameter goes to the authorizer, and each returned
            // entry with a non-empty key and non-null value becomes a request property. Otherwise
            // only the first value of the named parameter is checked and the result is ignored, so
            // that branch can reject only by throwing. If the named parameter is absent, no check
            // runs.
            if (resourceMethod.isAnnotationPresent(Validator.class)) {
                Validator validator = resourceMethod.getAnnotation(Validator.class);
                if (validator != null) {
                    String pathParam = validator.pathParam();
                    Class<? extends IdAuthorizer> authClazz = validator.authorizerClass();
                    // A new authorizer is built per request through its no-argument constructor;
                    // any failure here becomes UNAUTHORIZED.
                    IdAuthorizer idAuthorizer = authClazz.newInstance();
                    MultivaluedMap<String, String> pathParameters = containerRequestContext.getUriInfo().getPathParameters();
                    if (pathParam.equals("ALL")) {
                        HashMap<String, Object> authorizedData = idAuthorizer.authorize(customerIDStr, userID, path, pathParameters);
                        if (authorizedData != null) {
                            Set<Map.Entry<String, Object>> entrySet = authorizedData.entrySet();
                            for (Map.Entry<String, Object> entry : entrySet) {
                                String key = entry.getKey();
                                Object value = entry.getValue();
                                if (!DmjUtil.isStringEmpty(key) && value != null) {
                                    containerRequestContext.setProperty(key, value);
                                }
                            }
                        }
                    } else if (pathParameters.containsKey(validator.pathParam())) {
                        Object id = pathParameters.get(validator.pathParam()).toArray()[0];
                        idAuthorizer.authorize(customerIDStr, userID, validator.pathParam(), Collections.singletonList(id));
                    }

                }
            }
            // A non-blank parameter replaces the entity stream, so the resource reads this text,
            // encoded as UTF-8, as its body instead of the original payload.
            String inputStream = servletRequest.getParameter("zoho-inputstream");
            if(inputStream != null && !inputStream.trim().isEmpty()) {
                containerRequestContext.setEntityStream(new ByteArrayInputStream(inputStream.getBytes(StandardCharsets.UTF_8)));
            }

        } catch (DmjAPIException ex) {
            throw ex;
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception In Dmj rest Authorization filter", ex);
            throw new DmjAPIException(DmjCoreErr.UNAUTHORIZED);
        }

    }

    /**
     * Access is granted in non-MSP mode, for the customer ID "all" in any case, or when the user
     * has the Common_Write role. Otherwise the ID must appear in the user's customer list.
     * Example: an MSP user without Common_Write asking for customer 7 passes only if 7 is among
     * getCustomersForLoginUser(userID).
     */
    private boolean isCustomerAccessibileByUser(Long userID, String customerID) throws Exception {
        boolean isMSP = CustomerInfoUtil.getInstance().isMSP();
        if (!isMSP) {
            return true;
        }
        if (isMSP && customerID != null && customerID.equalsIgnoreCase("all")) {
            return true;
        }
        boolean isCustomerAccessible = securityContext.isUserInRole("Common_Write");
        if (!isCustomerAccessible) {
            List<Map<Long, String>> customerInfo = CustomerInfoUtil.getInstance().getCustomersForLoginUser(userID);
            isCustomerAccessible = MSPWebClientUtil.isCustomerIDAvailableInCustomerList(customerID, customerInfo);
        }
        return isCustomerAccessible;
    }

}

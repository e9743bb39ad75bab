/*
 * Serves three operations under the sample path: an open ping, a device lookup and an echo of the
 * request body. DeviceAuthorizer checks the device lookup first, since the Validator annotation
 * ties it to the deviceId path parameter. The lookup is then answered by a task on DEVICE_POOL
 * while the request thread waits for its result. CustomerHeaderHandler, named in the
 * RestResponseHandler annotation, copies the request's X-Customer property into the response.
 */
package com.me.dmj.example;

import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.dmj.core.BaseController;
import com.me.dmj.core.IdAuthorizer;
import com.me.dmj.core.RestResponseApi;
import com.me.dmj.core.annotations.RestResponseHandler;
import com.me.dmj.core.annotations.Validator;
import com.me.dmj.core.asynch.AsyncExecReq;
import com.me.dmj.core.asynch.ExecutionService;
import com.me.dmj.core.asynch.ThreadPoolExecutorModel;
import com.me.dmj.core.error.DmjAPIException;
import com.me.dmj.core.error.DmjCoreErr;
import com.me.ems.framework.common.api.annotations.CustomerSegmented;

import java.util.List;
import java.util.Map;

import javax.annotation.security.PermitAll;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ResourceInfo;

import org.json.JSONObject;

/**
 * A controller as a product would write it, guarded by the module's filters.
 */
@Path("sample")
@RestResponseHandler(restResponseImpl = SampleController.CustomerHeaderHandler.class)
public class SampleController extends BaseController {

    /**
     * The sample's devices, by id, with the customer each belongs to.
     */
    private static final Map<Long, Long> DEVICE_CUSTOMERS = Map.of(101L, 1L, 102L, 1L, 201L, 2L);

    /**
     * One pool model, named by its module name and pool name, shared by every getDevice call.
     */
    private static final ThreadPoolExecutorModel DEVICE_POOL = ThreadPoolExecutorModel.newBuilder()
            .setTpeModuleName("example")
            .setTpeName("device")
            .build();

    /**
     * PermitAll marks this operation as open to every caller, unlike the other two methods.
     */
    @GET
    @Path("ping")
    @PermitAll
    public String ping() {
        // Always answers a JSON object whose status is ok, whatever the request holds.
        return new JSONObject().put("status", "ok").toString();
    }

    /**
     * Answered by a task on the device pool, which runs for the request's customer.
     */
    @GET
    @Path("devices/{deviceId}")
    @CustomerSegmented
    @Validator(pathParam = "deviceId", authorizerClass = DeviceAuthorizer.class)
    public String getDevice(@PathParam("deviceId") long deviceId) throws Exception {
        // true asks for a result; a request built with false keeps none, and getResult then throws
        // NullPointerException, as the tests show.
        AsyncExecReq<String> lookup = new AsyncExecReq<>(DEVICE_POOL, true) {
            @Override
            public Object isSetOrg() {
                // Returning true carries the producer's origin, its customer and user, to the
                // worker thread, so the customer id read below is the request's customer.
                return true;
            }

            @Override
            public Object processData() {
                // deviceId is captured from the request; device 101 asked for by customer 1 gives
                // an object holding deviceId 101 and customerId 1.
                return new JSONObject().put("deviceId", deviceId)
                        .put("customerId", CustomerInfoUtil.getInstance().getCustomerId()).toString();
            }
        };
        ExecutionService.executeAsynchronously(lookup);
        // getResult waits for the pool task to finish and hands back its string.
        return lookup.getResult();
    }

    @POST
    @Path("echo")
    public String echo(String body) {
        // Returns the body as received; unlike getDevice, no Validator guards this method.
        return body;
    }

    /**
     * Refuses a device that does not belong to the request's customer.
     */
    public static class DeviceAuthorizer implements IdAuthorizer {

        @Override
        public void authorize(String customerIdStr, Long userId, String path, List<Object> pathParameterList) throws Exception {
            // Each path id must map to the caller's customer. With customer 1, device 102 passes
            // and device 201, which belongs to customer 2, fails. An unknown id such as 999 also
            // fails, because the map gives null, which never equals a Long.
            for (Long deviceId : convertStringListToLongAr(pathParameterList)) {
                // A customer id string that is not a number makes Long.valueOf throw
                // NumberFormatException instead of the API error.
                if (!Long.valueOf(customerIdStr).equals(DEVICE_CUSTOMERS.get(deviceId))) {
                    // The first failing id ends the loop, so later ids are not checked.
                    throw new DmjAPIException(DmjCoreErr.UNKNOWN_ID);
                }
            }
        }
    }

    /**
     * Names the request's customer in the X-Customer response header.
     */
    public static class CustomerHeaderHandler implements RestResponseApi {

        @Override
        public void handleResponse(ContainerRequestContext requestContext, ContainerResponseContext responseContext,
                ResourceInfo resourceInfo, HttpServletRequest httpServReq) {
            // The property is set elsewhere on the request; when it is absent, the response gets
            // no X-Customer header.
            Object customerId = requestContext.getProperty("X-Customer");
            if (customerId != null) {
                responseContext.getHeaders().putSingle("X-Customer", customerId);
            }
        }
    }
}

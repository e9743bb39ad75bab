/*
 * Runs the example REST module end to end. ExampleMain starts a Grizzly server on port 0 with its
 * resource config plus this class's filters and resources. Each test sends HTTP/1.1 requests
 * through a shared client and checks the status, the headers and the error_code of JSON error
 * bodies. Sign-in rides on the X-User-Id and X-User-Roles headers, read by the authentication
 * filter. MSP mode and each user's customers come from system properties, so the MSP test sets and
 * clears them itself. The server and base URL are static, set up once before all tests and shut
 * down after them.
 */
package com.me.dmj.example;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.authentication.util.AuthUtil;
import com.me.dmj.core.IdAuthorizer;
import com.me.dmj.core.annotations.AttemptLoginValidationDespitePermitAll;
import com.me.dmj.core.annotations.Validator;
import com.me.mdm.server.mtd.api.annotations.MTDIntegSync;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.HashMap;
import java.util.List;

import javax.annotation.Priority;
import javax.annotation.security.PermitAll;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ContainerResponseFilter;
import javax.ws.rs.container.PreMatching;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.SecurityContext;

import org.glassfish.grizzly.http.server.HttpServer;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class RestPipelineTest {

    /**
     * Puts the ids that the platform's WAF filter would set on the request, taken from headers.
     */
    @PreMatching
    public static class WafIds implements ContainerRequestFilter {
        @Override
        public void filter(ContainerRequestContext requestContext) {
            // An absent header sets no property; with neither set, the mtd test expects 401
            // USER0001 even though that resource is @PermitAll.
            for (String name : List.of("CUSTOMER_ID", "USER_ID")) {
                if (requestContext.getHeaderString(name) != null) {
                    requestContext.setProperty(name, requestContext.getHeaderString(name));
                }
            }
        }
    }

    /**
     * Runs after the module's response filter and tells whether a credential is left on the thread.
     */
    @Priority(1)
    public static class CredentialLeft implements ContainerResponseFilter {
        @Override
        public void filter(ContainerRequestContext requestContext, ContainerResponseContext responseContext) {
            // The first test expects this Boolean to arrive as "false", meaning the credential set
            // during sign-in is gone from the thread by then.
            responseContext.getHeaders().putSingle("X-Credential-Left", AuthUtil.getUserCredential() != null);
        }
    }

    @Path("mtd")
    @MTDIntegSync
    public static class MtdResource {
        @GET
        @PermitAll
        public String get() {
            return "mtd";
        }
    }

    /**
     * The groups test expects group() to find this map's allowedGroup among the request
     * properties.
     */
    public static class GroupAuthorizer implements IdAuthorizer {
        @Override
        public HashMap<String, Object> authorize(String customerIdStr, Long userId, String path, MultivaluedMap<String, String> pathParameters) {
            HashMap<String, Object> allowed = new HashMap<>();
            // For probe/groups/7 under the default customer 1, this gives "7@1".
            allowed.put("allowedGroup", pathParameters.getFirst("groupId") + "@" + customerIdStr);
            return allowed;
        }

        @Override
        public void authorize(String customerIdStr, Long userId, String path, List<Object> pathParameterList) {
        }
    }

    @Path("probe")
    public static class ProbeResource {
        @GET
        @Path("whoami")
        @PermitAll
        @AttemptLoginValidationDespitePermitAll
        public String whoami(@Context SecurityContext securityContext) {
            return securityContext.getUserPrincipal() == null ? "nobody" : securityContext.getUserPrincipal().getName();
        }

        @GET
        @Path("groups/{groupId}")
        @Validator(pathParam = "ALL", authorizerClass = GroupAuthorizer.class)
        public String group(@Context ContainerRequestContext requestContext) {
            return String.valueOf(requestContext.getProperty("allowedGroup"));
        }

        @GET
        @Path("fail")
        @PermitAll
        public String fail() {
            // The test expects this to come back as 500 with error code COM0004.
            throw new IllegalStateException("fails");
        }
    }

    private static HttpServer server;
    private static String base;
    private static final HttpClient CLIENT = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

    @BeforeAll
    static void startExample() throws Exception {
        // Port 0 lets the server take a port, and getPort reads the one it got to build base.
        server = ExampleMain.start(ExampleMain.resourceConfig()
                .register(WafIds.class).register(CredentialLeft.class).register(MtdResource.class).register(ProbeResource.class), 0);
        base = "http://localhost:" + ExampleMain.getPort(server) + "/api/";
    }

    @AfterAll
    static void stopExample() {
        server.shutdownNow();
    }

    /**
     * headers holds name, value pairs; with none, the headers call is skipped.
     */
    private static HttpResponse<String> send(String method, String path, String body, String... headers) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + path))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        if (headers.length > 0) {
            request.headers(headers);
        }
        return CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    private static HttpResponse<String> get(String path, String... headers) throws Exception {
        return send("GET", path, null, headers);
    }

    private static String errorCode(HttpResponse<String> response) {
        // JSONObject throws if the body is not JSON or has no error_code.
        return new JSONObject(response.body()).getString("error_code");
    }

    @Test
    void signedInUserReachesTheDeviceOfTheDefaultCustomer() throws Exception {
        // There is no X-Customer header and MSP is off, so the default customer 1 applies, and it
        // owns device 101. The response also reports that customer in X-Customer.
        HttpResponse<String> response = get("sample/devices/101", "X-User-Id", "5");

        assertEquals(200, response.statusCode());
        JSONObject device = new JSONObject(response.body());
        assertEquals(101, device.getLong("deviceId"));
        assertEquals(1, device.getLong("customerId"));
        assertEquals("application/dmj.v1+json", response.headers().firstValue("Content-Type").orElse(null));
        assertEquals("1", response.headers().firstValue("X-Customer").orElse(null));
        assertEquals("false", response.headers().firstValue("X-Credential-Left").orElse(null));
    }

    @Test
    void authenticationNeedsAUserUnlessPermitted() throws Exception {
        // Without X-User-Id, a plain resource gives 401, while ping, the whoami probe and echo
        // with an encapiKey parameter are served.
        assertEquals(401, get("sample/devices/101").statusCode());
        assertEquals(200, get("sample/ping").statusCode());
        assertEquals("nobody", get("probe/whoami").body());
        assertEquals("5", get("probe/whoami", "X-User-Id", "5").body());
        assertEquals("{\"a\":2}", send("POST", "sample/echo?encapiKey=k", "{\"a\":2}", "Content-Type", "application/json").body());
    }

    @Test
    void mtdIntegrationNeedsTheWafIds() throws Exception {
        HttpResponse<String> refused = get("mtd");
        assertEquals(401, refused.statusCode());
        assertEquals("USER0001", errorCode(refused));
        assertEquals("mtd", get("mtd", "CUSTOMER_ID", "1", "USER_ID", "5").body());
    }

    @Test
    void mspCustomerComesFromHeaderOrCookieAndMustBeReachable() throws Exception {
        // MSP is on and user 5 is given only customer 2, named Beta. Both properties are JVM-wide
        // and are cleared in finally for the other tests.
        System.setProperty("dmj.msp", "true");
        System.setProperty("dmj.customers.5", "2:Beta");
        try {
            assertEquals(2, new JSONObject(get("sample/devices/201", "X-User-Id", "5", "X-Customer", "2").body()).getLong("customerId"));
            // The customer may also come from the dc_customerid cookie.
            assertEquals(2, new JSONObject(get("sample/devices/201", "X-User-Id", "5", "Cookie", "dc_customerid=2").body()).getLong("customerId"));

            // Customer 1 is not in user 5's list, so the request gets 401 COM0013, unless the user
            // holds the Common_Write role as in the next request.
            HttpResponse<String> refused = get("sample/devices/101", "X-User-Id", "5", "X-Customer", "1");
            assertEquals(401, refused.statusCode());
            assertEquals("COM0013", errorCode(refused));
            assertEquals(200, get("sample/devices/101", "X-User-Id", "5", "X-Customer", "1", "X-User-Roles", "Common_Write").statusCode());
        } finally {
            System.clearProperty("dmj.msp");
            System.clearProperty("dmj.customers.5");
        }
    }

    @Test
    void validatorAsksTheIdAuthorizer() throws Exception {
        // Device 201 is reached under customer 2 in the MSP test, but under the default customer 1
        // it gives 404 COM0008.
        HttpResponse<String> refused = get("sample/devices/201", "X-User-Id", "5");
        assertEquals(404, refused.statusCode());
        assertEquals("COM0008", errorCode(refused));
        assertEquals("7@1", get("probe/groups/7", "X-User-Id", "5").body());
    }

    @Test
    void exceptionsBecomeJsonErrors() throws Exception {
        // An unmatched path becomes a JSON error whose code is the status itself, as
        // APIResponse.errorResponse(Response) builds it.
        HttpResponse<String> unknown = get("nowhere");
        assertEquals(404, unknown.statusCode());
        assertEquals("404", errorCode(unknown));

        HttpResponse<String> failed = get("probe/fail");
        assertEquals(500, failed.statusCode());
        assertEquals("COM0004", errorCode(failed));
    }
}

package com.me.ems.framework.common.api.response;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.json.JSONObject;

/**
 * Stand-in for the platform's APIResponse: JSON error responses.
 */
public final class APIResponse {

    private APIResponse() {
    }

    /**
     * An error the caller is not signed in for: 401 with the code.
     */
    public static Response errorResponse(String errorCode) {
        return json(Response.Status.UNAUTHORIZED.getStatusCode(), new JSONObject().put("error_code", errorCode));
    }

    /**
     * Keeps the status of the given response, with its reason as the description.
     */
    public static Response errorResponse(Response response) {
        JSONObject error = new JSONObject()
                .put("error_code", String.valueOf(response.getStatus()))
                .put("error_description", response.getStatusInfo().getReasonPhrase());
        return json(response.getStatus(), error);
    }

    private static Response json(int status, JSONObject error) {
        return Response.status(status).type(MediaType.APPLICATION_JSON_TYPE).entity(error.toString()).build();
    }
}

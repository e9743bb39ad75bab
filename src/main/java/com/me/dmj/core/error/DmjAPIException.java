package com.me.dmj.core.error;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletResponse;
import javax.xml.ws.http.HTTPException;

import org.json.JSONObject;

/**
 * DMJ Exception class for MDM API
 *
 *
 */
public class DmjAPIException extends HTTPException {

    /**
     * Generated Serial Version UID
     */
    private static final long serialVersionUID = -1926263763525659439L;
    /**
     * Error object to keep track of the error response codes, description, etc.
     */
    protected DmjApiError dmjApiError = null;

    /**
     * Constructor
     *
     * @param statusCode
     */
    protected DmjAPIException(int statusCode) {
        super(statusCode);
    }

    public DmjAPIException(DmjApiError error, Object... args) {
        super(error.getHttpStatus());
        // A call with no varargs passes an empty array, not null, so this branch still rebuilds
        // the error and re-reads its messages; only an explicit null array keeps the given
        // instance.
        if (args != null) {
            this.dmjApiError = error.toBuilder().setArgs(args).build();
        } else {
            this.dmjApiError = error;
        }
    }

    /**
     * Creates error JSON response structure for API errors
     *
     * @param response
     * @throws IOException
     */
    public void setErrorResponse(HttpServletResponse response) throws IOException {
        
        // The status is set even when no error object is present, so the client always gets the
        // exception's code, possibly with an empty body.
        response.setStatus(this.getStatusCode());
        if (dmjApiError != null) {
            try {
                response.setHeader("Content-Type", "application/json;charset=UTF-8");
                response.setCharacterEncoding("UTF-8");
                PrintWriter pout = response.getWriter();
                // Prints toString(), the JSON form of the error; a failure while writing is logged
                // and not rethrown.
                pout.print(this);
            } catch (Exception ex) {
                Logger.getLogger(DmjAPIException.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    /**
     * Returns the error object describing this exception
     *
     * @return dmjApiError
     */
    public DmjApiError getDmjApiError() {
        return dmjApiError;
    }

    /**
     * Sets the error object describing this exception
     *
     * @param dmjApiError
     */
    public void setDmjApiError(DmjApiError dmjApiError) {
        this.dmjApiError = dmjApiError;
    }

    /**
     * Returns the error as a JSON object
     *
     * @return error
     */
    public JSONObject toJSONObject() {
        // Throws NullPointerException when no error object is set, as with the status-only
        // constructor.
        return dmjApiError.toJSONObject();
    }

    /**
     * Converts this object to a json string
     */
    @Override
    public final String toString() {
        // Final, so setErrorResponse always writes this JSON; also throws when the error object is
        // null, and prints "null" if toJSONObject returned null.
        return dmjApiError.toJSONObject().toString();
    }
}

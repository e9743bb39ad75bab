package com.me.dmj.core;

import com.me.dmj.core.error.DmjAPIException;
import com.me.dmj.core.error.DmjCoreErr;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.ws.rs.core.MultivaluedMap;

/**
 * Checks that the caller may reach the resource ids taken from a REST path; implementations throw
 * to refuse access.
 */
public interface IdAuthorizer {

    /**
     * To validate user's access to the requested resources given via
     * <code>pathParameters</code>. Usually applicable to cases in which resource
     * identifier (Id path parameter in rest url) has to be verified to be present in
     * DB either as a resource ID or another id or owned by requesting user.
     * The default implementation always rejects the request as unauthorized.
     * @param customerIdStr        customerID
     * @param userId               logged-in userID
     * @param path                 relative REST path
     * @param pathParameters       MAP of all resource identifiers -> path param name
     *                             vs param value (<code>ex.key:dmId,value {1001}</code>)
     * @return HashMap of customerID , userID , allowedResourceIds
     */
    default HashMap<String, Object> authorize(String customerIdStr, Long userId, String path, MultivaluedMap<String, String> pathParameters) throws Exception {
        // Deny by default, so an implementation that does not override this overload refuses every
        // request.
        throw new DmjAPIException(DmjCoreErr.UNAUTHORIZED);
    }

    /**
     * To validate user's access to the requested resources given via
     * <code>pathParameters</code>. Usually applicable to cases in which resource
     * identifier (Id path parameter in rest url) has to be verified to be present in
     * DB either as a resource ID or another id or owned by requesting user.
     *
     * @param customerIdStr        customerID
     * @param userId               logged-in userID
     * @param path                 relative REST path
     * @param pathParameterList    List of all resource identifiers (dmId,Value {1001})
     *                             to be validated
     */
    void authorize(String customerIdStr, Long userId, String path, List<Object> pathParameterList) throws Exception;

    /**
     * Turns each id to a Long through its string form, so numbers and numeric strings are both
     * accepted; a null or non-numeric entry throws NumberFormatException.
     */
    default Long[] convertStringListToLongAr(List<Object> idList) {
        List<Long> lList = new ArrayList<>();
        for (Object obj : idList) {
            lList.add(Long.parseLong(String.valueOf(obj)));
        }
        // An empty list gives an empty array.
        return lList.toArray(new Long[lList.size()]);
    }
}

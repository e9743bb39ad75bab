/*
 * Snapshot of who started an asynchronous task. The constructor reads the current user id, login
 * id and customer id from the framework's auth and customer utilities on the calling thread. It
 * stores null for any lookup that throws. The values go into a JSON object through
 * DmjUtil.safeAddToJson, and that object's pretty-printed text is computed once and cached for
 * toString. Subclasses supply setUserCredential.
 */
package com.me.dmj.core.asynch;

import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.dmj.core.serialize.JsonType;
import com.me.dmj.core.util.DmjUtil;

import java.util.logging.Level;

import org.json.JSONObject;

public abstract class AsyncOriginMeta implements JsonType {

    private final Long userId;
    private final Long loginID;
    private final Long customerId;
    private final JSONObject asyncOriginMeta;
    private final String asyncOriginMetaStr;

    protected AsyncOriginMeta(StackTraceElement[] producerOrigin) {
        DmThreadPoolExecutor.LOGGER.log(Level.INFO, "generating AsyncOriginMeta");

        Long tempUserId;

        // Each lookup has its own try, so one failing lookup leaves the other two values intact.
        try {
            tempUserId = ApiFactoryProvider.getAuthUtilAccessAPI().getUserID();
        } catch (Exception e) {
            tempUserId = null;
        }

        this.userId = tempUserId;

        Long tempLoginId;

        try {
            tempLoginId = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
        } catch (Exception e) {
            tempLoginId = null;
        }

        this.loginID = tempLoginId;

        Long tempCustId;

        try {
            tempCustId = CustomerInfoUtil.getInstance().getCustomerId();
        } catch (Exception e) {
            tempCustId = null;
        }

        this.customerId = tempCustId;

        this.asyncOriginMeta = new JSONObject();

        DmjUtil.getInstance().safeAddToJson(this.asyncOriginMeta, "userId", this.userId);
        DmjUtil.getInstance().safeAddToJson(this.asyncOriginMeta, "loginId", this.loginID);
        DmjUtil.getInstance().safeAddToJson(this.asyncOriginMeta, "customerId", this.customerId);

        this.asyncOriginMetaStr = DmjUtil.getPrettyJSON(this.asyncOriginMeta);

        DmThreadPoolExecutor.LOGGER.log(Level.INFO, "generated AsyncOriginMeta");
    }

    public Long getUserId() {
        return this.userId;
    }

    public Long getLoginID() {
        return this.loginID;
    }

    public Long getCustomerId() {
        return this.customerId;
    }

    public abstract void setUserCredential();

    @Override
    public JSONObject toJson() {
        // Returns the internal JSONObject itself. Changes made by a caller show up in later toJson
        // calls but not in the text cached for toString.
        return this.asyncOriginMeta;
    }

    @Override
    public String toString() {
        return this.asyncOriginMetaStr;
    }

}

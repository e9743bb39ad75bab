/*
 * Records where an asynchronous operation was produced along with the current user's credential.
 * It builds the JSON form and its pretty-printed string once, in the constructor. Later,
 * setUserCredential() lets the thread that runs the work put that credential back in place.
 */
package com.me.dmj.op.asynch;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.me.dmj.core.asynch.AsyncOriginMeta;
import com.me.dmj.core.util.DmjUtil;

import org.json.JSONObject;

public class AsyncOpOriginMeta extends AsyncOriginMeta {

    // credential of the thread that created this meta, restored later via setUserCredential()
    private final Credential credential;
    private final JSONObject asyncOpOriginMeta;
    private final String asyncOpOriginMetaStr;



    AsyncOpOriginMeta(StackTraceElement[] producerOrigin) {
        super(producerOrigin);
        this.credential = AuthUtil.getUserCredential();
        // This must call super.toJson(), because the override below returns this field, which is
        // still null at this point.
        this.asyncOpOriginMeta = super.toJson();

        DmjUtil.getInstance().safeAddToJson(this.asyncOpOriginMeta, "credential", this.credential);
        // The string is built after the credential is added, so toString() includes it, but later
        // edits to the returned JSON do not change it.
        this.asyncOpOriginMetaStr = DmjUtil.getPrettyJSON(this.asyncOpOriginMeta);
    }

    @Override
    public void setUserCredential() {
        AuthUtil.setUserCredential(this.credential);
    }

    @Override
    public JSONObject toJson() {
        return this.asyncOpOriginMeta;
    }

    @Override
    public final String toString() {
        return this.asyncOpOriginMetaStr;
    }
}

/*
 * Provides the core async API with origin metadata that also records the current user's
 * credential.
 */
package com.me.dmj.op.asynch;

import com.me.dmj.core.asynch.AerApi;

public class AerOpImpl extends AerApi{

    @Override
    public AsyncOpOriginMeta generateAsyncOriginMeta(StackTraceElement[] producerOrigin) {
        return new AsyncOpOriginMeta(producerOrigin);
    }
}

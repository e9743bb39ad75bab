/*
 * Lets an implementing object write itself to a Byter or a JSONObject and be rebuilt from a byte
 * array or stream, with every conversion handed to SerializationUtil.
 */
package com.me.dmj.core.serialize;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

public interface ByteAble extends JsonType{

    default Byter byteObj()throws IOException{
        // Passes a null parent class, so serialization runs with no base class given.
        return byteObj(null);
    }

    default Byter byteObj(Class<? extends ByteAble> parentClass)throws IOException{
        return SerializationUtil.serialize(this,parentClass);
    }

    default byte getStrictnessConfig(Class<? extends ByteAble> baseClass){
        // Zero for every base class unless an implementer overrides it.
        return 0;
    }

    static <T extends ByteAble> T deByteObj(final byte[]data,Class<T> byteAbleClass)throws Exception{
        ByteArrayInputStream bis = null;
        try {
            bis = new ByteArrayInputStream(data);
            return deByteObj(bis,byteAbleClass);
        }finally {
            // Closing in finally releases the stream even when deserialization throws.
            Byter.safeClose(bis);
        }
    }

    static <T extends ByteAble> T deByteObj(final InputStream inputStream, Class<T> byteAbleClass)throws Exception{
        return SerializationUtil.deSerialize(inputStream,byteAbleClass);
    }

    @Override
    default JSONObject toJson(){
        return SerializationUtil.serializeToJson(this);
    }

}

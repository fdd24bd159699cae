/*
 * Decoding helpers: reading a whole stream as UTF-8 text, and turning a flat JSON object back into
 * a string map.
 */
package com.cyvenor.data.aphone.core.util;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;

public class ParamParser {

    public static String readString(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len;
        // Reads in 1 KB chunks until end of stream, then closes the stream.
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
        in.close();
        // The whole byte array is decoded at once, so a multi-byte UTF-8 character split across
        // two reads still decodes correctly.
        return out.toString("UTF-8");
    }

    /**
     * 将入库的GET参数JSON还原为参数表
     */
    public static HashMap<String, String> parse(String json) throws JSONException {
        HashMap<String, String> params = new HashMap<String, String>();
        // Text that is not a JSON object throws JSONException.
        JSONObject object = new JSONObject(json);
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // getString turns non-string values into text; for example, {"a":5} gives a mapped to
            // 5, and a nested object becomes its JSON text.
            params.put(key, object.getString(key));
        }
        return params;
    }
}

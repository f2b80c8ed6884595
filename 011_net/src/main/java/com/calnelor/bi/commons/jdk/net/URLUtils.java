/*
 * Splits the query string of a URL into a map of names to values, without decoding them.
 */
package com.calnelor.bi.commons.jdk.net;

import com.google.common.collect.Maps;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

public abstract class URLUtils {

    public static Map<String, String> params(final String urlStr)
            throws MalformedURLException {

        // Null or empty input returns an empty map before any URL is built.
        if (StringUtils.isEmpty(urlStr)) {
            return Maps.newHashMap();
        }

        // Throws MalformedURLException for text with no known protocol.
        final URL url = new URL(urlStr);

        if (StringUtils.isEmpty(url.getQuery())) {
            return Maps.newHashMap();
        }

        final String[] params = url.getQuery().split("[&]");

        if (ArrayUtils.isEmpty(params)) {
            return Maps.newHashMap();
        }

        final Map<String, String> paramMap = Maps.newHashMap();
        for (String param : params) {
            // For example, "a=1" gives a mapped to "1", and "flag" gives flag mapped to "".
            final String[] kv = param.split("[=]");
            // A repeated name keeps the value from its last occurrence.
            paramMap.put(kv[0],
                    kv.length > 1 ? kv[1] : "");
        }

        return paramMap;
    }
}

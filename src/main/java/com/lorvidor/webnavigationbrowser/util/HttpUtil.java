package com.lorvidor.webnavigationbrowser.util;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

public class HttpUtil {

    /**
     * GETs the url and returns the body as UTF-8 text, or null when the request fails or the
     * answer is not 200.
     */
    public static String get(String url) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (!app.download.HttpUtil.downloadToStream(out, url, 5000)) {
            return null;
        }
        try {
            return out.toString("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}

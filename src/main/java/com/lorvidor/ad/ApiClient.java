package com.lorvidor.ad;

import com.lorvidor.webnavigationbrowser.util.HttpUtil;

/** The news API. */
public class ApiClient {

    public static final String BASE_URL = "http://news.example/api/";

    /** GETs the API's base URL plus the path; the body, or null when the request fails. */
    public static String get(String path) {
        return HttpUtil.get(BASE_URL + path);
    }
}

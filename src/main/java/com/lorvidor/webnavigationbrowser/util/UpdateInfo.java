package com.lorvidor.webnavigationbrowser.util;

/**
 * The update server's answer: where the new APK is, what changed, its version code and name, and
 * whether the update is forced (1).
 */
public class UpdateInfo {
    public String url;
    public String content;
    public int version;
    public String versionName;
    public int isForce;
}

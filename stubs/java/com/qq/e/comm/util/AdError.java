package com.qq.e.comm.util;

/** Stand-in for the GDT ad SDK's error, which the stand-in loader hands to onNoAD. */
public class AdError {

    public AdError(int errorCode, String errorMsg) {
    }
}

// A small stand-in for the iFlytek speech recognition SDK (com.iflytek.cloud), written from this app's callers.
package com.iflytek.cloud;

/** Told once a recogniser is ready; code 0 means success. */
public interface InitListener {
    void onInit(int code);
}

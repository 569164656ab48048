/*
 * Result callback for initialize; in SdkManager's flow it runs on the background loader thread.
 */
package com.mireto.sdk;

/**
 * Told how SDK initialization ended.
 */
public interface InitializationListener {
    void onInitializationSuccess();

    void onInitializationFailure(InitializationFailure failure);
}

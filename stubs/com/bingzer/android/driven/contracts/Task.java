/*
 * Stand-in for com.bingzer.android.driven.contracts.Task (the Driven Google Drive client), which
 * no registry here serves: the callback of the stand-in's Async calls.
 */
package com.bingzer.android.driven.contracts;

/**
 * Receives the result of an Async call, on the main thread.
 */
public interface Task<T> {

    void onCompleted(T result);
}

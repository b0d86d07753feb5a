/*
 * Interface through which OK302 hands the finished request's Oknet back to the caller.
 */
package com.dalretia.jdqd;

/**
 * Receives the result of an OK302 request.
 */
public interface Callback {
    void callBack(Oknet oknet);
}

package com.tapsdk.tapad;

/** Turns an answer's body into a result. */
public interface ResponseParser<T> {
    T parse(String body) throws Exception;
}

/*
 * Generic callback whose call method receives one value of type T.
 */
package com.teltevik.service.utils;

public interface TeltevikAction<T> {

    public void call(T t);
}

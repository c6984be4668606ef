/*
 * Produces a T from a float fraction and start and end values.
 */
package com.teltevik.nineoldandroids.animation;

public interface TypeEvaluator<T> {
    public T evaluate(float fraction, T startValue, T endValue);
}

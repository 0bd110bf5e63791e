/*
 * Provides one static method that takes any value and has no effect.
 */
package com.calsatix.util;

/**
 * 接收任意对象并忽略，不做任何处理
 */
public class Discard {
    /**
     * Null is accepted too, since the empty body never reads it.
     */
    public static void discard(Object value) {}
}

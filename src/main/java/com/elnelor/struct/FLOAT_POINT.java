/*
 * Holds a two-dimensional point as float x and y, both zero by default.
 */
package com.elnelor.struct;

public class FLOAT_POINT {
    public float x;
    public float y;
}

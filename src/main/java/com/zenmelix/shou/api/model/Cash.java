/*
 * Holds one virtual cash count, set directly or through the int constructor.
 */
package com.zenmelix.shou.api.model;

/**
 * Shou应用内  virtual cash
 */
public class Cash {
    public int count;

    public Cash() {
    }

    public Cash(int value) {
        count = value;
    }
}

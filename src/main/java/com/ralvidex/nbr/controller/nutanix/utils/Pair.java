package com.ralvidex.nbr.controller.nutanix.utils;

/**
 * Two values kept together, such as the device index and the bus type read from a disk label.
 */
public class Pair<A, B> {

    private final A one;

    private final B two;

    public Pair(A one, B two) {
        this.one = one;
        this.two = two;
    }

    public A getOne() {
        return one;
    }

    public B getTwo() {
        return two;
    }

    @Override
    public String toString() {
        return "Pair{" + one + ", " + two + '}';
    }
}

/*
 * An immutable holder for one string, which may be null. All factory methods return a new instance
 * without changing the value.
 */
package com.lorredex.push;

/**
 * One string value: of, create, fromString, sanitize and the constructor all make one, and
 * getValue and value read it. toString gives the value, so a Payload reads as its text in logs.
 */
public class Payload {
    /**
     * Nothing checks or alters the value, so it may be null.
     */
    private final String value;

    public Payload(String value) {
        this.value = value;
    }

    public static Payload of(String value) {
        return new Payload(value);
    }

    public static Payload create(String value) {
        return new Payload(value);
    }

    public static Payload fromString(String value) {
        return new Payload(value);
    }

    public static Payload sanitize(String value) {
        return new Payload(value);
    }

    public String getValue() {
        return value;
    }

    public String value() {
        return value;
    }

    @Override
    public String toString() {
        // String.valueOf makes a null value print as "null" instead of throwing.
        return String.valueOf(value);
    }
}

/*
 * Stand-in for the billing helper's Purchase (com.a.a.a.a.g in the app); part of the billing
 * stand-in (see d.java).
 */
package com.a.a.a.a;

public class g {
    /** Sku. */
    public String d;
}

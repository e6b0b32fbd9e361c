/*
 * Stand-in for the billing helper's SkuDetails (com.a.a.a.a.i in the app); part of the billing
 * stand-in (see d.java).
 */
package com.a.a.a.a;

public class i {
    /** Sku. */
    public String b;
    /** Price. */
    public String d;
}

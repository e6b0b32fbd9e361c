/*
 * Stand-in for the billing helper's Inventory (com.a.a.a.a.f in the app); part of the billing
 * stand-in (see d.java).
 */
package com.a.a.a.a;

import java.util.HashMap;
import java.util.Map;

public class f {
    /** Product details by sku. */
    public Map<String, i> a = new HashMap<String, i>();
    /** Purchases by sku. */
    public Map<String, g> b = new HashMap<String, g>();
}

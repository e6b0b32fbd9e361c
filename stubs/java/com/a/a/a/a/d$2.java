/*
 * Stand-in for the billing helper's inventory query (the Runnable of
 * IabHelper.queryInventoryAsync, com.a.a.a.a.d$2 in the app). Part of the billing stand-in (see
 * d.java): every requested product is listed with a placeholder price, and only products in
 * d.Service.owned come back as purchases. The result is posted to the caller's handler.
 */
package com.a.a.a.a;

import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

public final class d$2 implements Runnable {
    private final d helper;
    private final List<String> skus;
    private final d.c listener;
    private final Handler handler;

    public d$2(d helper, List<String> skus, d.c listener, Handler handler) {
        this.helper = helper;
        this.skus = new ArrayList<String>(skus);
        this.listener = listener;
        this.handler = handler;
    }

    @Override
    public void run() {
        final e result = new e(0, "Inventory refresh successful.");
        final f inventory = new f();
        for (String sku : skus) {
            i details = new i();
            details.b = sku;
            // Every sku gets this fixed price, even one the store would not list; real queries
            // fill details from the store's answer.
            details.d = "\u20ac 0,01";
            inventory.a.put(sku, details);
            if (d.Service.owned.contains(sku)) {
                g purchase = new g();
                purchase.d = sku;
                inventory.b.put(sku, purchase);
            }
        }
        helper.b();
        if (listener != null) {
            handler.post(() -> listener.a(result, inventory));
        }
    }
}

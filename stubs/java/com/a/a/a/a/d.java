/*
 * Stand-in for the Google Play in-app billing helper (IabHelper of Google's billing v3 sample,
 * shipped in the app under the obfuscated name com.a.a.a.a.d), which no registry serves.
 * It has exactly the members PlayStore calls, under the names PlayStore uses. It answers unpaid:
 * setup completes once the Play billing service is bound, inventory queries report no purchases,
 * and a purchase request ends unpaid. Only a test's own call may mark a product owned
 * (Service.owned).
 */
package com.a.a.a.a;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.RemoteException;

import java.util.HashSet;
import java.util.Set;

public class d {
    /** Debug logging switch. */
    public boolean a;
    /** Setup done. */
    public boolean c;
    /** Subscriptions supported. */
    public boolean e;
    public Context h_3;
    /** The bound billing service. */
    public Service i;
    public ServiceConnection j;
    /** Request code, item type and listener of the purchase in progress. */
    public int k;
    public String l;
    public a_2 n;

    private boolean asyncInProgress;
    private String asyncOperation = "";

    private static final String[] RESPONSES = ("0:OK/1:User Canceled/2:Unknown/3:Billing Unavailable/"
            + "4:Item unavailable/5:Developer Error/6:Error/7:Item Already Owned/8:Item not owned").split("/");

    /** Purchase finished listener. */
    public interface a_2 {
        void a(e result, g purchase);
    }

    /** Setup finished listener. */
    public interface b {
        void a(e result);
    }

    /** Inventory query finished listener. */
    public interface c {
        void a(e result, f inventory);
    }

    /**
     * Stand-in for the Play billing service (IInAppBillingService). It takes no payment: a buy
     * request for a product that is not owned answers USER_CANCELED.
     */
    public static final class Service {
        /** Products owned on the account; empty unless a test adds one. */
        public static final Set<String> owned = new HashSet<String>();

        /** getBuyIntent */
        public Bundle a(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException {
            Bundle bundle = new Bundle();
            bundle.putInt("RESPONSE_CODE", owned.contains(sku) ? 7 : 1);
            return bundle;
        }
    }

    public d(Context ctx, String base64PublicKey) {
        // The public key is ignored, so no purchase signature is ever checked; IabHelper keeps it
        // to verify purchases.
        h_3 = ctx.getApplicationContext();
    }

    /** checkNotDisposed: the helper is never disposed. */
    public void a() {
    }

    /** checkSetupDone */
    public void a(String operation) {
        if (!c) {
            throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
        }
    }

    /** flagStartAsync */
    public void b(String operation) {
        if (asyncInProgress) {
            throw new IllegalStateException("Can't start async operation (" + operation + ") because another async operation(" + asyncOperation + ") is in progress.");
        }
        asyncOperation = operation;
        asyncInProgress = true;
    }

    /** flagEndAsync */
    public void b() {
        asyncOperation = "";
        asyncInProgress = false;
    }

    /** getResponseCodeFromBundle */
    public static int a(Bundle bundle) {
        return bundle.getInt("RESPONSE_CODE", 0);
    }

    /** getResponseDesc */
    public static String a(int code) {
        // Every negative helper code, such as -1005, comes out as unknown here; IabHelper gives
        // each its own description.
        return code >= 0 && code < RESPONSES.length ? RESPONSES[code] : code + ":Unknown IAB Helper Error";
    }

    /** handleActivityResult: no purchase is ever paid here, so a result for our request fails. */
    public boolean a(int requestCode, int resultCode, Intent data) {
        if (requestCode != k) {
            return false;
        }
        a();
        a("handleActivityResult");
        b();
        if (n != null) {
            n.a(new e(-1005, "User canceled."), null);
        }
        return true;
    }
}

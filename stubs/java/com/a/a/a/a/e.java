/*
 * Stand-in for the billing helper's IabResult (com.a.a.a.a.e in the app); part of the billing
 * stand-in (see d.java).
 */
package com.a.a.a.a;

public class e {
    /** Response code. */
    public int a;
    private final String message;

    public e(int response, String message) {
        this.a = response;
        // Unlike IabResult, an empty message is not replaced by the description alone.
        this.message = message + " (response: " + d.a(response) + ")";
    }

    /** isSuccess */
    public boolean a() {
        return a == 0;
    }

    /** isFailure */
    public boolean b() {
        return !a();
    }

    @Override
    public String toString() {
        return "IabResult: " + message;
    }
}

/*
 * Declares an empty interface in the enginelink package, with no methods.
 */
package com.soltarix.android.enginelink;

public interface IEngineLink {

}

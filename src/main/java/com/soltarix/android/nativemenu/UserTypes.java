/*
 * Two string constants, typed as Object, for existing and new users.
 */
package com.soltarix.android.nativemenu;

public final class UserTypes {
	public static final Object EXISTING_USER = "EXISTINGUSER", NEW_USER = "NEWUSER";
}

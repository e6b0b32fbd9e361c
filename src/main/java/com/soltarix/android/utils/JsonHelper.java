/*
 * Converts between JSON text and objects with a new Gson per call; parse failures print a stack
 * trace and return null, while serialization is unguarded.
 */
package com.soltarix.android.utils;

import com.google.gson.Gson;

public final class JsonHelper {
	
	public static <T> T fromJson(String json, Class<T> classType){
		try{
			Gson gson = new Gson();
			return gson.fromJson(json, classType);
		} catch(Exception e) {
				e.printStackTrace();
			}
			return null;
		}
	
	public static String toJson(Object obj){
		Gson gson = new Gson();
		return gson.toJson(obj);
	}

}

/*
 * Reads the permissions declared in the app's manifest once, at construction, and later checks
 * whether each of them in a small sensitive set is granted to the current process. The sensitive
 * set covers external storage read and write, audio recording and camera. Only requiredPermissions
 * and requestedPermissions are filled here; optionalPermissions, pending and listener are left for
 * callers to set.
 */
package com.soltarix.android.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;

public final class PermissionChecker {
    public final ArrayList<String> requestedPermissions;
    public String[] requiredPermissions;
    public String[] optionalPermissions;
    public String[] pending;
    public PermissionListener listener;

    public PermissionChecker(Context c) {
        // hasAllPermissions does not read this array; it checks the manifest list gathered below.
        this.requiredPermissions = new String[]{"android.permission.READ_PHONE_STATE", "android.permission.RECORD_AUDIO", "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE", "android.permission.ACCESS_FINE_LOCATION", "android.permission.CAMERA"};
        this.requestedPermissions = new ArrayList<>();

        PackageManager pm = c.getPackageManager();
        PackageInfo pi;
        try {
            // GET_PERMISSIONS is needed for requestedPermissions to be
            // filled. If the lookup fails the list stays empty, and hasAllPermissions then returns
            // true.
            pi = pm.getPackageInfo(c.getPackageName(), PackageManager.GET_PERMISSIONS);
            String[] arr = pi.requestedPermissions;
            if (arr != null)
                for (int i = 0; i < arr.length; i++)
                    this.requestedPermissions.add(arr[i]);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * @return True se tutti i permessi richiesti sono stati accettati
     */
    public final boolean hasAllPermissions(Context context) {
        boolean isAllow = true;

        // Permissions outside the sensitive set are skipped even when not granted, and the loop
        // stops at the first denied sensitive one. Example: a manifest with INTERNET and CAMERA
        // where only CAMERA is denied gives false; where only INTERNET is denied it gives true.
        for (String permission : this.requestedPermissions) {
            if (!isSensitivePermission(permission)) continue;
            // Passing this process's own pid and uid makes checkPermission report the grant state
            // of the running app.
            if (context.checkPermission(permission, android.os.Process.myPid(), android.os.Process.myUid()) != PackageManager.PERMISSION_GRANTED) {
                isAllow = false;
                break;
            }
        }

        return isAllow;
    }

    private static boolean isSensitivePermission(String permission) {

        // Each match ignores case, so "android.permission.camera" also counts as sensitive.
        if (permission.equalsIgnoreCase("android.permission.READ_EXTERNAL_STORAGE"))
            return true;
        if (permission.equalsIgnoreCase("android.permission.WRITE_EXTERNAL_STORAGE"))
            return true;
        if (permission.equalsIgnoreCase("android.permission.RECORD_AUDIO"))
            return true;
        if (permission.equalsIgnoreCase("android.permission.CAMERA"))
            return true;

        return false;
    }

    public interface PermissionListener {
        void onGranted();

        void onDenied();
    }
}

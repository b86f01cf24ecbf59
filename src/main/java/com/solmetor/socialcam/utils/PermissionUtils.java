/*
 * Checks through Context.checkCallingOrSelfPermission whether the app holds camera, location,
 * contacts and external-storage write permission, and reports the missing ones as short labels.
 * hasAllPermission and getUnApprovedPermissionsList call the same four checks, so for the same
 * context they agree.
 */
package com.solmetor.socialcam.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

public class PermissionUtils {
    public static boolean isCameraPermissionGranted(Context context){
        return context.checkCallingOrSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isContactsPermissionGranted(Context context){
        return context.checkCallingOrSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Location counts as granted only when both fine and coarse location are granted; either one
     * alone returns false.
     */
    public static boolean isLocationPermissionGranted(Context context){
        int fineLocationResult = context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
        int coarseLocationResult = context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
        return fineLocationResult == PackageManager.PERMISSION_GRANTED && coarseLocationResult == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isWriteExternalPermissionGranted(Context context){
        return context.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Stops at the first permission that is not granted.
     */
    public static boolean hasAllPermission(Context context){
        return isCameraPermissionGranted(context) && isLocationPermissionGranted(context) && isContactsPermissionGranted(context) && isWriteExternalPermissionGranted(context);
    }

    /**
     * Returns a new list in the fixed order camera, location, contacts, storage. An empty list
     * means all four are granted. For example, with only contacts denied the result is
     * ["contacts"].
     */
    public static List<String> getUnApprovedPermissionsList(Context context){
        List<String> unApprovedPermissionList = new ArrayList<>();
        if(!isCameraPermissionGranted(context)){
            unApprovedPermissionList.add("camera");
        }
        if(!isLocationPermissionGranted(context)){
            unApprovedPermissionList.add("location");
        }
        if(!isContactsPermissionGranted(context)){
            unApprovedPermissionList.add("contacts");
        }
        if(!isWriteExternalPermissionGranted(context)){
            unApprovedPermissionList.add("storage");
        }

        return unApprovedPermissionList;
    }
}

/*
 * Holds named arrays of runtime permissions, a helper that joins two of them into one request, and
 * the receiver type PluginBase uses to wait for a permission answer matched by request code.
 */
package com.garvalio.fm.core;

import android.Manifest;

import java.util.Arrays;

/**
 * Sets of runtime permissions that the plugins ask for.
 */
public final class Permission {

    public static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    public static final String[] CAMERA = {Manifest.permission.CAMERA};
    public static final String[] MICROPHONE = {Manifest.permission.RECORD_AUDIO};

    /**
     * Returns a new array with a's entries first and then b's. Duplicates are kept, so STORAGE
     * merged with itself has four entries.
     */
    public static String[] merge(String[] a, String[] b) {
        String[] all = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }

    /**
     * Hears whether all the permissions of one request were granted.
     */
    public abstract static class PermissionReceiver {

        String[] permissions;
        int requestCode;

        /**
         * Leaves permissions null and requestCode 0, which suits the requestPermissions overload
         * that supplies both.
         */
        public PermissionReceiver() {
        }

        public PermissionReceiver(String[] permissions, int requestCode) {
            this.permissions = permissions;
            this.requestCode = requestCode;
        }

        protected abstract void onRequestPermissionsResult(boolean all);
    }
}

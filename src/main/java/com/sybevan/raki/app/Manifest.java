/*
 * Holds an app-scoped permission name as a string constant for code to reference.
 */
package com.sybevan.raki.app;

public final class Manifest {
    public static final class permission {
        public static final String DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION = "com.sybevan.raki.app.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION";
    }
}

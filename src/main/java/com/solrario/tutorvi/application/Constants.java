package com.solrario.tutorvi.application;

/**
 * The values of Constants.kt that callers reach as Constants.X (a Kotlin file facade can't be named from Kotlin).
 */
public final class Constants {
    public static final String UPLOAD_PROGRESS = ConstantsKt.getUPLOAD_PROGRESS();
    public static final int REQUEST_PERMISSIONS = ConstantsKt.getREQUEST_PERMISSIONS();
    public static final String[] ESSENTIAL_PERMISSIONS = ConstantsKt.getESSENTIAL_PERMISSIONS();
    public static final String[] ESSENTIAL_PERMISSIONS2 = ConstantsKt.getESSENTIAL_PERMISSIONS2();
    public static final String[] ESSENTIAL_PERMISSIONS_FILE = ConstantsKt.getESSENTIAL_PERMISSIONS_FILE();

    private Constants() { }

    public static int getREQUEST_PERMISSIONS() {
        return REQUEST_PERMISSIONS;
    }

    public static String[] getESSENTIAL_PERMISSIONS2() {
        return ESSENTIAL_PERMISSIONS2;
    }
}

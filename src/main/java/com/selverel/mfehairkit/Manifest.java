package com.selverel.mfehairkit;

public final class Manifest {

    /**
     * Contains definitions for the permissions available in this app.
     */
    public static final class permission {

        private static final String PACKAGE_NAME = "com.selverel.haircolorstudio.free";

        /**
         * Full name is the package name followed by ".permission.C2D_MESSAGE".
         */
        public static final String C2D_MESSAGE = PACKAGE_NAME + ".permission.C2D_MESSAGE";
    }

}

package com.brivorix;

@SuppressWarnings("all")
public final class Manifest {
    public static final class permission {
        /**
         * Permission name string for the push service, scoped to this package.
         */
        public static final String brivorix="getui.permission.GetuiService.com.brivorix";
    }
}

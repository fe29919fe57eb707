package io.ionic.authconnect.android;

public final class R {

    private R() {
    }

    public static final class anim {
        public static int slide_in_right = 2130772004;
        public static int slide_out_left = 2130772005;

        private anim() {
        }
    }
}

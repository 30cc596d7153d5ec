package cn.uc.android.library.easyipc;

public final class R {
    /**
     * String contents
     */
    public static final class string {
        /**
         * The application's name.
         *
         * <p>Type: string
         *
         */
        public static final int app_name = 2131689532;

        private string() {}
    }
}

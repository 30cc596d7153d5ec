package cn.uc.android.library.easylog;

public final class R {

    public static final class string {

        public static final int app_name = 2131689532;

        private string() {
        }
    }

}

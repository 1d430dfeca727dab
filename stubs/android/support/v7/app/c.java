// Stand-in for the support library's alert dialog under its other name: AlertDialog does the work.
package android.support.v7.app;

import android.content.Context;

public class c extends AlertDialog {

    c(Context context, int theme) {
        super(context, theme);
    }

    public static class a_2 extends AlertDialog.Builder {
        public a_2(Context context) {
            this(context, 0);
        }

        public a_2(Context context, int theme) {
            super(context, theme);
        }

        @Override
        c newDialog(Context context, int theme) {
            return new c(context, theme);
        }

        @Override
        public c b() {
            return (c) super.b();
        }
    }
}

// Stand-in for the Android support library's alert dialog (not to be had under these names):
// it hands the work on to android.app.AlertDialog. Builder keeps every call the app chains.
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class AlertDialog extends android.app.AlertDialog {

    protected AlertDialog(Context context, int theme) {
        super(context, theme);
    }

    public static class Builder {
        private final Context context;
        private final int theme;
        private CharSequence title;
        private CharSequence message;
        private View view;
        private final int[] buttons = {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL};
        private final CharSequence[] texts = new CharSequence[3];
        private final DialogInterface.OnClickListener[] listeners = new DialogInterface.OnClickListener[3];

        public Builder(Context context, int theme) {
            this.context = context;
            this.theme = theme;
        }

        /** Title. */
        public Builder a(int titleId) {
            title = context.getText(titleId);
            return this;
        }

        /** Message. */
        public Builder b(int messageId) {
            message = context.getText(messageId);
            return this;
        }

        /** Positive button. */
        public Builder a(int textId, DialogInterface.OnClickListener listener) {
            return button(0, textId, listener);
        }

        /** Negative button. */
        public Builder b(int textId, DialogInterface.OnClickListener listener) {
            return button(1, textId, listener);
        }

        /** Neutral button. */
        public Builder c(int textId, DialogInterface.OnClickListener listener) {
            return button(2, textId, listener);
        }

        /** Content view. */
        public Builder b(View view) {
            this.view = view;
            return this;
        }

        private Builder button(int which, int textId, DialogInterface.OnClickListener listener) {
            texts[which] = context.getText(textId);
            listeners[which] = listener;
            return this;
        }

        AlertDialog newDialog(Context context, int theme) {
            return new AlertDialog(context, theme);
        }

        /** Creates the dialog. */
        public AlertDialog b() {
            AlertDialog dialog = newDialog(context, theme);
            if (title != null) dialog.setTitle(title);
            if (message != null) dialog.setMessage(message);
            if (view != null) dialog.setView(view);
            for (int i = 0; i < 3; i++) {
                if (texts[i] != null) dialog.setButton(buttons[i], texts[i], listeners[i]);
            }
            return dialog;
        }

        /** Creates and shows the dialog. */
        public AlertDialog c() {
            AlertDialog dialog = b();
            dialog.show();
            return dialog;
        }
    }
}

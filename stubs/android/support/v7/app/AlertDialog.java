// Stand-in for the Android support library's android.support.v7.app.AlertDialog (not served by this
// project's registries). Its Builder keeps the short names the app calls and builds the
// framework's AlertDialog: a(int) title, a(View) view, b(CharSequence) message, a(OnClickListener)
// positive button, b(OnClickListener) negative button, a(OnCancelListener) cancel listener,
// a() create.
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class AlertDialog {
    public static class Builder {
        private final android.app.AlertDialog.Builder builder;

        public Builder(Context context) {
            builder = new android.app.AlertDialog.Builder(context);
        }

        public Builder a(int titleId) {
            builder.setTitle(titleId);
            return this;
        }

        public Builder a(View view) {
            builder.setView(view);
            return this;
        }

        public Builder b(CharSequence message) {
            builder.setMessage(message);
            return this;
        }

        public Builder a(DialogInterface.OnClickListener listener) {
            builder.setPositiveButton(android.R.string.ok, listener);
            return this;
        }

        public Builder b(DialogInterface.OnClickListener listener) {
            builder.setNegativeButton(android.R.string.cancel, listener);
            return this;
        }

        public Builder a(DialogInterface.OnCancelListener listener) {
            builder.setOnCancelListener(listener);
            return this;
        }

        public android.app.AlertDialog a() {
            return builder.create();
        }
    }
}

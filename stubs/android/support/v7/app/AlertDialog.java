// Stand-in for the support library's AlertDialog: its Builder hands on to the framework
// android.app.AlertDialog.Builder. The one-letter method names are the ones the app calls.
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

		/** Makes the dialog cancelable (back key, touch outside). */
		public Builder a() {
			builder.setCancelable(true);
			return this;
		}

		/** Sets the dialog's content view. */
		public Builder a(View view) {
			builder.setView(view);
			return this;
		}

		/** Adds the positive (OK) button. */
		public Builder a(DialogInterface.OnClickListener listener) {
			builder.setPositiveButton(android.R.string.ok, listener);
			return this;
		}

		/** Adds the negative (Cancel) button. */
		public Builder b(DialogInterface.OnClickListener listener) {
			builder.setNegativeButton(android.R.string.cancel, listener);
			return this;
		}

		/** Sets the listener called when the dialog is cancelled. */
		public Builder a(DialogInterface.OnCancelListener listener) {
			builder.setOnCancelListener(listener);
			return this;
		}

		/** Sets the message. */
		public Builder b(CharSequence message) {
			builder.setMessage(message);
			return this;
		}

		/** Creates the dialog (not shown). */
		public android.app.AlertDialog b() {
			return builder.create();
		}
	}
}

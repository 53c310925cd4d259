package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * A small stand-in for the Android support library class android.support.v7.app.AlertDialog, built
 * on the framework class android.app.AlertDialog: only its Builder, over
 * android.app.AlertDialog.Builder, with the shrunk one-letter members that the screens call.
 */
public final class AlertDialog {

	private AlertDialog() {
	}

	public static class Builder {
		private final android.app.AlertDialog.Builder builder;

		public Builder(Context context) {
			builder = new android.app.AlertDialog.Builder(context);
		}

		/**
		 * The shrunk no-argument member. Its one use is on the track-info dialog, which also takes
		 * a cancel listener, so it keeps the dialog cancelable (back or a tap outside closes it).
		 */
		public Builder a() {
			builder.setCancelable(true);
			return this;
		}

		/**
		 * The dialog's content view.
		 */
		public Builder a(View view) {
			builder.setView(view);
			return this;
		}

		public Builder b(CharSequence message) {
			builder.setMessage(message);
			return this;
		}

		/**
		 * The positive (OK) button; a tap calls the listener with BUTTON_POSITIVE and closes the
		 * dialog.
		 */
		public Builder a(DialogInterface.OnClickListener listener) {
			// The label is always the framework's OK text; the library takes the label as an
			// argument.
			builder.setPositiveButton(android.R.string.ok, listener);
			return this;
		}

		/**
		 * The negative (Cancel) button; a tap calls the listener with BUTTON_NEGATIVE and closes
		 * the dialog.
		 */
		public Builder b(DialogInterface.OnClickListener listener) {
			builder.setNegativeButton(android.R.string.cancel, listener);
			return this;
		}

		public Builder a(DialogInterface.OnCancelListener listener) {
			builder.setOnCancelListener(listener);
			return this;
		}

		/**
		 * Creates the dialog without showing it.
		 */
		public android.app.AlertDialog b() {
			// Returns the framework dialog, not the library's own AlertDialog class.
			return builder.create();
		}
	}
}

// Stand-in for android.support.v7.app.c, the support library's AlertDialog under its obfuscated
// name, which no package serves. Only its builder c.a is used; it hands on to
// android.app.AlertDialog.Builder and makes a framework AlertDialog.
package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class c {

	/** The builder's parameters that callers read and set directly. */
	public static class Params {
		/** The context the dialog is built for. */
		public final Context a;
		/** The dialog's title. */
		public CharSequence f;

		Params(Context context) {
			a = context;
		}
	}

	public static class a {
		public final Params a;
		private final AlertDialog.Builder builder;

		public a(Context context) {
			this.a = new Params(context);
			builder = new AlertDialog.Builder(context);
		}

		/** The message. */
		public a b(CharSequence message) {
			builder.setMessage(message);
			return this;
		}

		/** The positive (OK) button. */
		public a a(DialogInterface.OnClickListener listener) {
			builder.setPositiveButton(android.R.string.ok, listener);
			return this;
		}

		/** The negative (Cancel) button. */
		public a b(DialogInterface.OnClickListener listener) {
			builder.setNegativeButton(android.R.string.cancel, listener);
			return this;
		}

		public a a(DialogInterface.OnCancelListener listener) {
			builder.setOnCancelListener(listener);
			return this;
		}

		/** The dialog's content view. */
		public a a(View view) {
			builder.setView(view);
			return this;
		}

		/** Creates the dialog. */
		public AlertDialog a() {
			return builder.setTitle(this.a.f).create();
		}
	}
}

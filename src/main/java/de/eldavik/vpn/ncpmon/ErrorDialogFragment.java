/*
 * Dialog fragment that shows a configuration error alert chosen by a numeric code stored in its
 * arguments. newInstance puts the code in the arguments bundle so it survives fragment recreation.
 * onCreateDialog maps codes 1 to 8 to message strings under a common title, with an OK button that
 * only closes the dialog.
 */
package de.eldavik.vpn.ncpmon;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import de.eldavik.vpn.R;

public class ErrorDialogFragment extends androidx.fragment.app.DialogFragment {

	/** Factory method for creating a new ErrorDialogFragment. */
	public static ErrorDialogFragment newInstance(final int errId) {
		ErrorDialogFragment dialogFragment = new ErrorDialogFragment();
		Bundle bundle = new Bundle();
		// The code is stored under the key title, which onCreateDialog reads back.
		bundle.putInt("title", errId);
		dialogFragment.setArguments(bundle);
		return dialogFragment;
	}

	/** Returns an alert dialog for the current configuration error. */
	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {
		int errId = getArguments().getInt("title");

		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
		// Not cancelable, so the dialog closes only through the OK button.
		dialogBuilder.setCancelable(false);
		dialogBuilder.setTitle(R.string.confErrTitle);

		DialogInterface.OnClickListener okListener =
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface di, final int id) {

				}
			};

		dialogBuilder.setPositiveButton("OK", okListener);
		// Example: code 3 shows the empty-name message; any code outside 1 to 8 falls through to
		// the base class's default dialog.
		switch (errId) {
		case 1:
			dialogBuilder.setMessage(R.string.confErrMaxLength39);
			return dialogBuilder.create();
		case 2:
			dialogBuilder.setMessage(R.string.confErrMaxLength255);
			return dialogBuilder.create();
		case 3:
			dialogBuilder.setMessage(R.string.confErrEmptyName);
			return dialogBuilder.create();
		case 4:
			dialogBuilder.setMessage(R.string.confErrUniqueName);
			return dialogBuilder.create();
		case 5:
			dialogBuilder.setMessage(R.string.confErrIpAddress);
			return dialogBuilder.create();
		case 6:
			dialogBuilder.setMessage(R.string.confErrVpnNet);
			return dialogBuilder.create();
		case 7:
			dialogBuilder.setMessage(R.string.confErrTimeoutRange);
			return dialogBuilder.create();
		case 8:
			dialogBuilder.setMessage(R.string.confErrDnsAddr);
			return dialogBuilder.create();
		}
		return super.onCreateDialog(savedInstanceState);
	}
}

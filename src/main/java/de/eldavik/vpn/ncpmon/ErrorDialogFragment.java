package de.eldavik.vpn.ncpmon;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import de.eldavik.vpn.AppResources;

public class ErrorDialogFragment extends androidx.fragment.app.DialogFragment {

	/** Factory method for creating a new ErrorDialogFragment. */
	public static ErrorDialogFragment newInstance(final int errId) {
		ErrorDialogFragment dialogFragment = new ErrorDialogFragment();
		Bundle bundle = new Bundle();
		bundle.putInt("title", errId);
		dialogFragment.setArguments(bundle);
		return dialogFragment;
	}

	/** Returns an alert dialog for the current configuration error. */
	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {
		int errId = getArguments().getInt("title");

		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
		dialogBuilder.setCancelable(false);
		dialogBuilder.setTitle(AppResources.StringIds.confErrTitle);

		DialogInterface.OnClickListener okListener =
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface di, final int id) {

				}
			};

		dialogBuilder.setPositiveButton("OK", okListener);
		switch (errId) {
		case 1:
			dialogBuilder.setMessage(AppResources.StringIds.confErrMaxLength39);
			return dialogBuilder.create();
		case 2:
			dialogBuilder.setMessage(AppResources.StringIds.confErrMaxLength255);
			return dialogBuilder.create();
		case 3:
			dialogBuilder.setMessage(AppResources.StringIds.confErrEmptyName);
			return dialogBuilder.create();
		case 4:
			dialogBuilder.setMessage(AppResources.StringIds.confErrUniqueName);
			return dialogBuilder.create();
		case 5:
			dialogBuilder.setMessage(AppResources.StringIds.confErrIpAddress);
			return dialogBuilder.create();
		case 6:
			dialogBuilder.setMessage(AppResources.StringIds.confErrVpnNet);
			return dialogBuilder.create();
		case 7:
			dialogBuilder.setMessage(AppResources.StringIds.confErrTimeoutRange);
			return dialogBuilder.create();
		case 8:
			dialogBuilder.setMessage(AppResources.StringIds.confErrDnsAddr);
			return dialogBuilder.create();
		}
		return super.onCreateDialog(savedInstanceState);
	}
}

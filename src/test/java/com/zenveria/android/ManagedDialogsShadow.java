package com.zenveria.android;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

/**
 * The host's part: an activity's managed dialogs as Android runs them. Android prepares a dialog
 * (onPrepareDialog) every time showDialog shows it, and removeDialog dismisses it; Robolectric's
 * ShadowActivity prepares it only when it creates it, and leaves a removed dialog on screen. A
 * destroyed activity has no managed dialogs left, so dismissDialog throws there, as on Android.
 */
@Implements(Activity.class)
public class ManagedDialogsShadow extends ShadowActivity {
	@Override
	@Implementation
	protected boolean showDialog(int id, Bundle args) {
		Dialog dialog = getDialogById(id);
		if (dialog != null)
			ReflectionHelpers.callInstanceMethod(Activity.class, realActivity, "onPrepareDialog", ClassParameter.from(int.class, id),
					ClassParameter.from(Dialog.class, dialog), ClassParameter.from(Bundle.class, args));
		return super.showDialog(id, args);
	}

	@Override
	@Implementation
	protected void dismissDialog(int id) {
		if (realActivity.isDestroyed())
			throw new IllegalArgumentException("no dialog with id " + id + " was ever shown via Activity#showDialog");
		super.dismissDialog(id);
	}

	@Override
	@Implementation
	protected void removeDialog(int id) {
		Dialog dialog = getDialogById(id);
		if (dialog != null)
			dialog.dismiss();
		super.removeDialog(id);
	}
}

/*
 * Removes dialog 3 and shows a long unable_to_get_track_info toast, leaving the owner's trackInfo
 * fields and showingTrackInfo unchanged.
 */
package com.ixlerel.dev921865.app1029735;

import android.widget.Toast;

final class Audioplayer_1605909976_c921b316c3$19 implements Runnable {
	final Audioplayer_1605909976_c921b316c3 owner;

	Audioplayer_1605909976_c921b316c3$19(
			Audioplayer_1605909976_c921b316c3 activity) {
		owner = activity;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

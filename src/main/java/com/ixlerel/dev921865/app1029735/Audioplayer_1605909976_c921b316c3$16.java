/*
 * Passes a stream info result to the owner's showTrackInfo with the captured item; on error it
 * keeps the html only for the two codes checked below.
 */
package com.ixlerel.dev921865.app1029735;

final class Audioplayer_1605909976_c921b316c3$16 implements
		StreamInfoTask.Listener {
	final Audioplayer_1605909976_c921b316c3 owner;
	final AudioItem item;

	Audioplayer_1605909976_c921b316c3$16(
			Audioplayer_1605909976_c921b316c3 activity,
			AudioItem audioItem) {
		owner = activity;
		item = audioItem;
	}

	@Override
	public final void onResult(ShoutcastInfo result) {
		owner.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String html, int errorCode) {
		// Any other error code is ignored.
		if (errorCode == StreamInfoTask.NO_STATUS_PAGE || errorCode == StreamInfoTask.NOT_A_STATUS_PAGE) {
			owner.lastBadHtml = html;
		}
	}
}

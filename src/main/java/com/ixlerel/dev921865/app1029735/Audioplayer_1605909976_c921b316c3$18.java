/*
 * Shows track info for one item without metadata, in the same steps as
 * Audioplayer_1605909976_c921b316c3$17 except that artist, album, year and Shoutcast text are all
 * set to empty strings.
 */
package com.ixlerel.dev921865.app1029735;

final class Audioplayer_1605909976_c921b316c3$18 implements Runnable {
	final Audioplayer_1605909976_c921b316c3 owner;
	final AudioItem item;

	Audioplayer_1605909976_c921b316c3$18(
			Audioplayer_1605909976_c921b316c3 activity,
			AudioItem audioItem) {
		owner = activity;
		item = audioItem;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		// The lookup is over, so nothing is pending any more.
		owner.trackInfoTask = null;
		owner.trackInfoItem = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}

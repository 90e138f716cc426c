/*
 * On a metadata result it removes dialog 3, clears the pending lookup, copies the item's title and
 * description and the found artist, album and year into the owner, then sets showingTrackInfo and
 * shows dialog 2.
 */
package com.ixlerel.dev921865.app1029735;

final class Audioplayer_1605909976_c921b316c3$17 implements
		MetadataCallback {
	final Audioplayer_1605909976_c921b316c3 owner;
	final AudioItem item;

	Audioplayer_1605909976_c921b316c3$17(
			Audioplayer_1605909976_c921b316c3 activity,
			AudioItem audioItem) {
		owner = activity;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		owner.removeDialog(3);
		// The lookup is over, so nothing is pending any more.
		owner.trackInfoTask = null;
		owner.trackInfoItem = null;
		owner.trackInfoTitle = item.title;
		// A null result leaves artist, album and year as empty strings, not null.
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// The Shoutcast text is always empty on this path.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}

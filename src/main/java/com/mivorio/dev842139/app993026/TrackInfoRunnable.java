/*
 * Shows track info for one item without metadata: removes dialog 3, takes the title and
 * description from the item, empties the other fields, sets showingTrackInfo and shows dialog 2.
 */
package com.mivorio.dev842139.app993026;

final class TrackInfoRunnable implements Runnable {
	final Audio550684 audio;
	final AudioItem item;
	
	TrackInfoRunnable(Audio550684 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
	    audio.removeDialog(3);
	    
	    audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
    	audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		
		audio.showingTrackInfo = true;
	    
	    audio.showDialog(2);
	}
}

/*
 * Fills audio's track-info fields for one item from the metadata it receives, or sets artist,
 * album and year to empty strings when the metadata is null. It always clears the shoutcast field,
 * removes dialog 3 and then shows dialog 2.
 */
package com.mivorio.dev842139.app993026;

final class TrackInfoCallback implements TrackInfoListener {
	final Audio550684 audio;
	final AudioItem item;
	
	TrackInfoCallback(Audio550684 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackMetadata metadata) {
		
	    audio.removeDialog(3);
	    
	    audio.trackInfoTitle = item.title;
	    if (metadata != null) {
	    	audio.trackInfoArtist = metadata.artist;
	    	audio.trackInfoAlbum = metadata.album;
	    	audio.trackInfoYear = metadata.year;
	    	
	    } else {
	    	audio.trackInfoArtist = "";
	    	audio.trackInfoAlbum = "";
	    	audio.trackInfoYear = "";
	    }
		audio.trackInfoShoutcast = "";
	   
		audio.trackInfoDescription = item.description;

		audio.showingTrackInfo = true;
	    
	    audio.showDialog(2);
	}
}

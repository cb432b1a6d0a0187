/*
 * A metadata listener that fills the activity's track-info fields and opens dialog 2. It removes
 * dialog 3 and clears the pending request, copies the item's title and description along with the
 * result's artist, album and year, resets the scroll, and marks track info as showing. It then
 * cancels the info task and shows dialog 2.
 */
package com.mivorio.dev614087.app989456;

final class Audio547607$17
    implements MetadataTask.Listener
{

    final Audio547816 audio;
    final AudioItem item;

    @Override
    public final void onMetadataLoaded(Object result)
    {
        // Any result that is not a TrackInfo, null included, counts as missing.
        TrackInfo trackinfo = result instanceof TrackInfo ? (TrackInfo) result : null;
        audio.removeDialog(3);
        audio.clearPendingRequest();
        audio.trackInfoTitle = item.title;
        // A null trackinfo blanks artist, album and year, so values from an earlier track are not
        // shown.
        if (trackinfo != null)
        {
            audio.trackInfoArtist = trackinfo.artist;
            audio.trackInfoAlbum = trackinfo.album;
            audio.trackInfoYear = trackinfo.year;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.resetTrackInfoScroll();
        audio.showingTrackInfo = true;
        audio.cancelInfoTask();
        audio.showDialog(2);
    }

    Audio547607$17(Audio547816 audio547816, AudioItem audioitem)
    {
        audio = audio547816;
        item = audioitem;
    }
}

/*
 * Closes dialog 3, clears the pending request and cancels the info task, then shows dialog 2 for
 * the item with empty artist, album, year and shoutcast fields.
 */
package com.mivorio.dev614087.app989456;

final class Audio547804$18
    implements Runnable
{
    final Audio547816 activity;
    final AudioItem item;

    Audio547804$18(Audio547816 audio, AudioItem audioitem)
    {
        activity = audio;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.clearPendingRequest();
        activity.cancelInfoTask();
        // The title and description come from the item. All other details are left blank.
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.resetTrackInfoScroll();
        // The flag is set after every field is filled and before dialog 2 is shown.
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}

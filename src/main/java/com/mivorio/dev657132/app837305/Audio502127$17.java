package com.mivorio.dev657132.app837305;

final class Audio502127$17
    implements LoadCallback
{

    final Audio502127 this$0;
    final AudioItem val$item;

    Audio502127$17(Audio502127 audio, AudioItem item)
    {
        this$0 = audio;
        val$item = item;
    }

    @Override
    public final void onLoaded(TrackInfo trackinfo)
    {
        // Dialog 3 is the pending dialog, dismissed before dialog 2 with the track details is
        // shown.
        this$0.removeDialog(3);
        Audio502127.access$4500(this$0);
        this$0.trackInfoTitle = val$item.title;
        if(trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else
        {
            // Empty strings rather than null, so a previous item's artist, album and year never
            // carry over when no track info was found.
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Audio502127.access$4300(this$0);
        this$0.showingTrackInfo = true;
        Audio502127.access$4700(this$0);
        this$0.showDialog(2);
    }
}

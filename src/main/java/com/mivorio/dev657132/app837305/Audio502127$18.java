package com.mivorio.dev657132.app837305;

final class Audio502127$18
    implements Runnable
{

    final Audio502127 this$0;
    final AudioItem val$item;

    Audio502127$18(Audio502127 audio, AudioItem item)
    {
        this$0 = audio;
        val$item = item;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Audio502127.access$4500(this$0);
        Audio502127.access$4700(this$0);
        // Fallback path showing only the item's own title and description, with every looked-up
        // field cleared.
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Audio502127.access$4300(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}

package com.mivorio.dev657132.app837305;

final class Audio502127$16
    implements MetadataTask.PlaylistListener
{

    final Audio502127 this$0;
    final AudioItem val$item;

    Audio502127$16(Audio502127 audio, AudioItem item)
    {
        this$0 = audio;
        val$item = item;
    }

    @Override
    public final void onResult(DownloadResult downloadresult)
    {
        Audio502127.access$2900(this$0, val$item, downloadresult);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only error codes -3 and -1 keep the returned text; other codes are ignored.
        if(i == -3 || i == -1)
            this$0.lastBadHtml = s;
    }
}

package com.mivorio.dev130378.app230055;

final class Radio31536ResolveListener implements ShoutcastInfoTask.ResolveListener
{
	final Radio31536 radio;
	final AudioItem item;

	Radio31536ResolveListener(Radio31536 activity, AudioItem audioItem)
	{
		radio = activity;
		item = audioItem;
	}
	@Override
	public final void onResolved(ListenerStats stats)
	{
		radio.showTrackInfo(item, stats);
	}
	@Override
	public final void onError(String streamUrl, int errorCode)
	{
		// Only error codes -3 and -1 keep the stream URL. Other codes are ignored.
		if(errorCode == -3 || errorCode == -1)
			radio.lastBadHtml = streamUrl;
	}
}

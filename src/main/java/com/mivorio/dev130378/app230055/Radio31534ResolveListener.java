package com.mivorio.dev130378.app230055;

final class Radio31534ResolveListener
	implements ShoutcastInfoTask.ResolveListener
{
	Radio31534ResolveListener(Radio31534 radio, AudioItem item)
	{
		super();
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResolved(ListenerStats stats)
	{
		radio.showTrackInfo(item, stats);
	}

	@Override
	public final void onError(String streamUrl, int code)
	{
		// Only codes -3 and -1 keep the stream URL in lastBadHtml. Other errors are dropped.
		switch (code)
		{
		default:
			return;

		case -3:
		case -1:
			radio.lastBadHtml = streamUrl;
			break;
		}
	}

	final Radio31534 radio;
	private final AudioItem item;
}

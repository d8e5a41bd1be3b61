/*
 * Passes a ShoutcastInfoTask result for one AudioItem to its Radio72639 screen, and on codes -3 or
 * -1, failures a retry would repeat, stores the stream URL in lastBadHtml.
 */
package com.mivorio.dev130378.app230055;

final class Radio72639ResolveListener
	implements ShoutcastInfoTask.ResolveListener
{

	@Override
	public final void onResolved(ListenerStats info)
	{
		radio.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String streamUrl, int code)
	{
		// Other error codes leave lastBadHtml unchanged.
		if (code == -3 || code == -1)
			radio.lastBadHtml = streamUrl;
	}

	final Radio72639 radio;
	final AudioItem item;

	Radio72639ResolveListener(Radio72639 radio, AudioItem item)
	{
		super();
		this.radio = radio;
		this.item = item;
	}
}

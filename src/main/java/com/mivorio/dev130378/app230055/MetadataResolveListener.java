package com.mivorio.dev130378.app230055;

final class MetadataResolveListener implements ShoutcastInfoTask.ResolveListener
{

	final Radio38710 owner;
	final AudioItem item;

	MetadataResolveListener(Radio38710 radio38710, AudioItem item)
	{
		owner = radio38710;
		this.item = item;
	}

	@Override
	public void onResolved(ListenerStats listenerstats)
	{
		owner.showTrackInfo(item, listenerstats);
	}

	@Override
	public void onError(String streamUrl, int code)
	{
		// Only codes -1 and -3 store the stream URL in lastBadHtml. Code -2 and any other code
		// leave it unchanged.
		switch (code)
		{
			case -3:
				break;

			case -2:
			default:
				return;

			case -1:
				break;
		}
		owner.lastBadHtml = streamUrl;
	}
}

/*
 * Forwards ShoutcastInfoTask results to its Radio16242 owner: a resolved lookup shows track info
 * for the item, and error codes -3 and -1 store the returned HTML in lastBadHtml.
 */
package com.mivorio.dev130378.app230055;

final class Radio16242ResolveListener
	implements ShoutcastInfoTask.ResolveListener
{
	final AudioItem item;
	final Radio16242 owner;

	Radio16242ResolveListener(Radio16242 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResolved(ListenerStats stats)
	{
		owner.showTrackInfo(item, stats);
	}

	@Override
	public final void onError(String html, int err)
	{
		switch (err) {
		case -3:
		case -1:
			owner.lastBadHtml = html;
			break;
		default:
			break;
		}
	}

}

package com.mivorio.dev130378.app230055;

final class MetadataResultListener implements ShoutcastInfoTask.ResolveListener {
	final Radio72641 appRef;
	final AudioItem trackRef;

	MetadataResultListener(final Radio72641 app, final AudioItem track) {
		appRef = app;
		trackRef = track;
	}

	@Override
	public final void onResolved(final ListenerStats info) {
		appRef.showTrackInfo(trackRef, info);
	}

	@Override
	public final void onError(final String streamUrl, final int exitCode) {
		// Only exit codes -3 and -1 keep the stream URL; other errors are ignored.
		if (exitCode == -3 || exitCode == -1) {
			appRef.lastBadHtml = streamUrl;
		}
	}
}

package com.ixtavio.Dugem.Offline.Dj.Nonstop;

final class AudioDownloadListener
	implements MetadataFetchTask.Callback {
	
	private final Audio172361 outer;
	
	private final AudioItem item;
	
	AudioDownloadListener(Audio172361 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onResult(ShoutcastInfo downloadResult) {
		outer.showTrackInfo(item, downloadResult);		
	}

	/**
	 * Only error codes -3 and -1 keep the stream URL; other codes are dropped without
	 * effect.
	 */
	@Override
	public final void onError(String url, int errorCode) {
		// keep the failed URL for these error codes
		switch (errorCode) {
		case -3:
		case -1:
			outer.lastBadUrl = url;
			break;
		}
	}
}

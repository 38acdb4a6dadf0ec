package com.ixtavio.Dugem.Offline.Dj.Nonstop;

/**
 * Callback of a metadata fetch for one AudioItem; hands results back to the owning activity.
 */
final class Audio172360_MetadataCallback implements MetadataFetchTask.Callback
{
    final  Audio172360 audio;      
    final  AudioItem item;     
    
    Audio172360_MetadataCallback(Audio172360 audio, AudioItem item)
    {
		this.audio = audio;
		this.item = item;
    }
    
    @Override
    public final void onResult(ShoutcastInfo result)
    {
    	// Passes the item this callback was built for along with the result.
    	audio.showTrackInfo(item, result);
    }
    
    @Override
    public final void onError(String location, int type)
    {
    	switch (type)
    	{
	    	// Only codes -3 and -1 record the location as the bad address; all other codes are
	    	// ignored.
	    	case -3:
	    	case -1:
	    		// A later error overwrites the earlier address; the fetching dialog is not closed
	    		// here.
	    		audio.lastBadUrl = location;
	    		break;
	    	default:
	    		break;
	    }
    }
}

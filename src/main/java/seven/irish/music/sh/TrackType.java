package seven.irish.music.sh;

/**
 * Kind of a track: a file has an end and a length, a live stream has neither.
 */
public enum TrackType
{
	FILE,
	LIVE_STREAM;

	boolean isLiveStream()
	{
		return this == LIVE_STREAM;
	}

	/**
	 * Reads a type from the track types array ("file", "live_stream"); anything else is a file.
	 */
	static TrackType fromName(String name)
	{
		for (TrackType type : values())
		{
			// Case is ignored, so "live_stream" matches LIVE_STREAM; a null name matches nothing
			// and gives FILE.
			if (type.name().equalsIgnoreCase(name))
				return type;
		}
		return FILE;
	}
}

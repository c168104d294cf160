package seven.irish.music.sh;

/**
 * Hears the tags found for a track; a null TrackInfo means none were found.
 */
interface TrackInfoListener
{
	/**
	 * Implementations must accept null; ShowTrackInfoListener then blanks artist, album and year.
	 */
	void onTrackInfo(TrackInfo info);
}

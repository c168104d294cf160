package seven.irish.music.sh;

/**
 * The tags the track info dialog shows beside the playlist's own title and description.
 */
final class TrackInfo
{
	/**
	 * All fields start as null and are copied to the dialog exactly as set.
	 */
	String artist;
	String album;
	String year;
}

package seven.irish.music.sh;

/**
 * How the player gets its audio; this app streams or plays each track as it is.
 */
public enum PlayerType
{
	/**
	 * The only value.
	 */
	STREAM
}

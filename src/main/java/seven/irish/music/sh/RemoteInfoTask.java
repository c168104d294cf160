package seven.irish.music.sh;

/**
 * Loads a live stream's listener stats in the background and reports them on the main thread.
 */
final class RemoteInfoTask extends TrackInfoTask<String, ListenerStats>
{
	private final ListenerStatsLoader.LoadCallback callback;
	private final ListenerStatsLoader loader = new ListenerStatsLoader();
	private String streamUri;

	RemoteInfoTask(ListenerStatsLoader.LoadCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected ListenerStats doInBackground(String... uris)
	{
		// Kept in a field so onPostExecute, on the main thread, can say which stream the result is
		// for.
		streamUri = uris[0];
		return loader.load(streamUri);
	}

	/**
	 * Runs only when the task was not cancelled, so a cancelled lookup reports nothing.
	 */
	@Override
	protected void onPostExecute(ListenerStats stats)
	{
		// The result code goes out before the stats, and both are read from what load left behind.
		callback.onLoadResult(streamUri, loader.resultCode);
		callback.onStatsLoaded(stats);
	}
}

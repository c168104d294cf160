package seven.irish.music.sh;

import android.content.Context;
import android.graphics.Typeface;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

/**
 * One row per playlist item showing its title. Taps and long presses are passed on by position,
 * so the activity decides what a row means.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder>
{
	interface ItemClickListener
	{
		void onItemClick(int position);
	}

	interface ContextMenuListener
	{
		void onCreateItemContextMenu(ContextMenu menu, int position);
	}

	private final LayoutInflater inflater;
	private final ItemClickListener clicks;
	private final ContextMenuListener menus;
	/**
	 * May be null, which shows an empty list.
	 */
	Playlist playlist;

	PlaylistAdapter(Context context, ItemClickListener clicks, ContextMenuListener menus, Playlist playlist)
	{
		this.inflater = LayoutInflater.from(context);
		this.clicks = clicks;
		this.menus = menus;
		this.playlist = playlist;
	}

	void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
		// Rebinds every row, because the item count may change.
		notifyDataSetChanged();
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		// attachToRoot is false, because the RecyclerView adds the row itself.
		return new ViewHolder(inflater.inflate(R.layout.audio_list_item, parent, false));
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position)
	{
		// The current track is marked only while this playlist is playing or paused; a stopped
		// player keeps its index but marks nothing.
		boolean current = playlist.playerState != AudioService.PlaybackState.Stopped
				&& playlist.isCurrentIndex(position);
		// position is below getItemCount(), so getItem is not null here.
		holder.title.setText(playlist.getItem(position).title);
		holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
		holder.itemView.setActivated(current);
	}

	@Override
	public int getItemCount()
	{
		return playlist != null ? playlist.size() : 0;
	}

	class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
			View.OnCreateContextMenuListener
	{
		final TextView title;

		ViewHolder(View itemView)
		{
			super(itemView);
			title = (TextView)itemView.findViewById(R.id.list_item_title);
			itemView.setOnClickListener(this);
			// A long press builds the row's context menu; the chosen item then reaches the
			// activity's onContextItemSelected.
			itemView.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view)
		{
			// getAdapterPosition() is -1 (NO_POSITION) while a row is being removed, so the
			// listener must accept -1.
			clicks.onItemClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
		{
			// As with clicks, the position may be -1 (NO_POSITION).
			menus.onCreateItemContextMenu(menu, getAdapterPosition());
		}
	}
}

package seven.irish.music.sh;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

/**
 * One track of a playlist. Parcelable because the activity keeps one in its saved state and
 * hands one to the ringtone service in an intent.
 */
public class AudioItem implements Parcelable
{
	/**
	 * Blank fields with FILE type; it is shared, so callers must not change its public fields.
	 */
	private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.FILE);

	public String uri;
	public String title;
	public String description;
	/**
	 * The tags start empty; the constructor leaves uri, title and description exactly as given.
	 */
	public String artist = "";
	public String album = "";
	public String year = "";
	public TrackType trackType;

	AudioItem(String uri, String title, String description, TrackType trackType)
	{
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.trackType = trackType;
	}

	private AudioItem(Parcel in)
	{
		// Reads in writeToParcel's order; the track type travels as its enum name.
		this(in.readString(), in.readString(), in.readString(), TrackType.valueOf(in.readString()));
		artist = in.readString();
		album = in.readString();
		year = in.readString();
	}

	boolean isRemote()
	{
		return uri.regionMatches(true, 0, "http://", 0, 7) || uri.regionMatches(true, 0, "https://", 0, 8);
	}

	/**
	 * A plain relative name such as "a.mp3" is a file in the assets, under the playlist's folder.
	 */
	boolean isAsset()
	{
		return Uri.parse(uri).getScheme() == null && !uri.startsWith("/");
	}

	/**
	 * Only a web address means something to whoever receives the shared text.
	 */
	boolean isShareableUri()
	{
		return isRemote();
	}

	/**
	 * Makes "http://host/a/ " and "http://host/a" compare as the same track.
	 */
	static String normalizeUri(String uri)
	{
		String trimmed = uri.trim();
		return trimmed.endsWith("/") ? trimmed.substring(0, trimmed.length() - 1) : trimmed;
	}

	static boolean areSame(AudioItem a, AudioItem b)
	{
		if (a == null || b == null)
			return a == b;
		// Compares only the URIs, ignoring case, unlike equals, which compares every field
		// exactly.
		return normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
	}

	/**
	 * Stands for "no track" where a caller needs an item that matches nothing real.
	 */
	static AudioItem empty()
	{
		return EMPTY;
	}

	@Override
	public boolean equals(Object o)
	{
		if (!(o instanceof AudioItem))
			return false;
		AudioItem other = (AudioItem)o;
		return ObjectUtils.equal(uri, other.uri) && ObjectUtils.equal(title, other.title)
				&& ObjectUtils.equal(description, other.description) && ObjectUtils.equal(artist, other.artist)
				&& ObjectUtils.equal(album, other.album) && ObjectUtils.equal(year, other.year)
				&& trackType == other.trackType;
	}

	@Override
	public int hashCode()
	{
		// Hashes the same fields that equals compares.
		return Arrays.hashCode(new Object[] {uri, title, description, artist, album, year, trackType});
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		// The order matches the Parcel constructor.
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(trackType.name());
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
	{
		@Override
		public AudioItem createFromParcel(Parcel in)
		{
			return new AudioItem(in);
		}

		@Override
		public AudioItem[] newArray(int size)
		{
			return new AudioItem[size];
		}
	};
}

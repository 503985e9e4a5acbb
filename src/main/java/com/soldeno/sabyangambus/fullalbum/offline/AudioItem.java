/*
 * Describes one playlist track: where it lives (Type), its uri, and its texts. It can be sent in a
 * Parcel, and it can be compared two ways. equals covers every field, while isSameTrack compares
 * only normalised uris, which playback uses to tell whether the same track is meant.
 */
package com.soldeno.sabyangambus.fullalbum.offline;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

/**
 * One track of a playlist. Parcelable, since it travels in Bundles and Intent extras.
 */
public class AudioItem implements Parcelable {

	/** Where a track lives; the names are the strings of R.array.Audio321294_track_types. */
	public enum Type {
		/**
		 * The constant names are also the Parcel form of the type, so renaming one breaks items
		 * that are already parcelled.
		 */
		ASSET, FILE, REMOTE, STREAM;

		/** A live stream has no end and no length. */
		public boolean isStream() {
			return this == STREAM;
		}
	}

	public String uri;
	public String title;
	public String description;
	public String album;
	public String artist;
	public String year;
	public Type type;

	private AudioItem() {
	}

	private AudioItem(Parcel in) {
		uri = in.readString();
		title = in.readString();
		description = in.readString();
		album = in.readString();
		artist = in.readString();
		year = in.readString();
		String typeName = in.readString();
		// A null type round-trips as a null name.
		type = (typeName != null ? Type.valueOf(typeName) : null);
	}

	public boolean isRemote() {
		// STREAM counts as remote too, so both are looked up in the audio cache and played by uri.
		return type == Type.REMOTE || type == Type.STREAM;
	}

	public boolean isAsset() {
		return type == Type.ASSET;
	}

	public boolean hasWebUri() {
		// Only lower-case scheme prefixes match.
		return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
	}

	/** Both present and their uris the same once normalised, whatever the case. */
	public static boolean isSameTrack(AudioItem a, AudioItem b) {
		// False when either item or either uri is null, even when both are null.
		return a != null && b != null && a.uri != null && b.uri != null
			&& normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
	}

	/** Trims the uri and decodes its %-escapes, so "a%20b.wav" and " a b.wav" compare equal. */
	public static String normalizeUri(String pUri) {
		return Uri.decode(pUri.trim());
	}

	/** An item that matches no track: blank uri and texts. */
	public static AudioItem empty() {
		// The type is ASSET so that isRemote() is false; album, artist and year stay null.
		Builder builder = new Builder();
		builder.uri = "";
		builder.title = "";
		builder.description = "";
		builder.type = Type.ASSET;
		return builder.build();
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof AudioItem)) {
			return false;
		}
		AudioItem other = (AudioItem) o;
		// Unlike isSameTrack, every field must match exactly, and null equals only null.
		return ObjectUtils.equal(uri, other.uri) && ObjectUtils.equal(title, other.title)
			&& ObjectUtils.equal(description, other.description) && ObjectUtils.equal(album, other.album)
			&& ObjectUtils.equal(artist, other.artist) && ObjectUtils.equal(year, other.year)
			&& type == other.type;
	}

	@Override
	public int hashCode() {
		// The hash is built from the same seven fields as equals, which keeps the two consistent.
		return Arrays.hashCode(new Object[]{uri, title, description, album, artist, year, type});
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order must match the order the Parcel constructor reads in.
		dest.writeString(uri);
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(album);
		dest.writeString(artist);
		dest.writeString(year);
		dest.writeString(type != null ? type.name() : null);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			return new AudioItem(in);
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};

	/**
	 * Fills only uri, title, description and type; built items have a null album, artist and year.
	 */
	public static class Builder {
		public String uri;
		public String title;
		public String description;
		public Type type;

		public AudioItem build() {
			AudioItem item = new AudioItem();
			item.uri = uri;
			item.title = title;
			item.description = description;
			item.type = type;
			return item;
		}
	}
}

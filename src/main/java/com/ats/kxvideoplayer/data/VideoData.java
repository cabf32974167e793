/*
 * Carries one video's media-store fields and its list state (selection, thumbnails, orientation)
 * so it can travel in a Bundle as a Parcelable. The Parcel constructor and writeToParcel read and
 * write the same fields in the same order, and a round trip depends on that, so a new field must
 * go at the same position in both.
 */
package com.ats.kxvideoplayer.data;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

public class VideoData implements Parcelable {
	
	public long id;
	public String video_uri;
	public String name;
	public String video_thumb;
	public String video_added_date;
	public Long duration;
	public Bitmap thumb_bitmap, folder_thumb_bitmap;
    public String video_size;
	public int orientation;
	public boolean is_selected;
	
	public VideoData(Parcel in) {
		id = in.readLong();
		video_uri = in.readString();
		name = in.readString();
		video_thumb = in.readString();
		video_added_date = in.readString();
		duration = in.readLong();
		is_selected = in.readByte() != 0;
		thumb_bitmap = in.readParcelable(Bitmap.class.getClassLoader());
		folder_thumb_bitmap = in.readParcelable(Bitmap.class.getClassLoader());
		orientation = in.readInt();
        video_size = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The order must mirror the Parcel constructor exactly; the boolean is written as a single
		// byte, 1 or 0.
		dest.writeLong(id);
		dest.writeString(video_uri);
		dest.writeString(name);
		dest.writeString(video_thumb);
		dest.writeString(video_added_date);
		dest.writeLong(duration);
		dest.writeByte((byte) (is_selected ? 1 : 0));
		dest.writeParcelable(thumb_bitmap, flags);
		dest.writeParcelable(folder_thumb_bitmap, flags);
		dest.writeInt(orientation);
        dest.writeString(video_size);
		
	}
	
	/**
	 * Rebuilds instances and arrays when a Bundle or Intent reads these objects back from a
	 * Parcel.
	 */
	public static final Parcelable.Creator<VideoData> CREATOR
	= new Parcelable.Creator<VideoData>() {
		
		public VideoData createFromParcel(Parcel in) {
			return new VideoData(in);
		}
		public VideoData[] newArray(int size) {
			return new VideoData[size];
		}
	};
}

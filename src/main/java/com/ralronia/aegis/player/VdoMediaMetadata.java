/*
 * Optional title, description and poster URI shown for a video, carried inside VdoInitParams
 * through a Parcel. The setters change the fields in place, and the Parcel constructor reads the
 * fields in the same order writeToParcel writes them. equals and hashCode both use all three
 * fields.
 */
package com.ralronia.aegis.player;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

public class VdoMediaMetadata implements Parcelable {
  private String title;
  private String description;
  private Uri poster;

  /**
   * Mirrors writeToParcel: title, then description, then poster; the Uri class loader is needed to
   * rebuild the poster.
   */
  protected VdoMediaMetadata(Parcel source) {
    this.title = source.readString();
    this.description = source.readString();
    this.poster = source.readParcelable(Uri.class.getClassLoader());
  }

  public VdoMediaMetadata() {
  }

  public static final Creator<VdoMediaMetadata> CREATOR = new Creator<VdoMediaMetadata>() {
    @Override
    public VdoMediaMetadata createFromParcel(Parcel source) {
      return new VdoMediaMetadata(source);
    }

    @Override
    public VdoMediaMetadata[] newArray(int size) {
      return new VdoMediaMetadata[size];
    }
  };

  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public Uri getPoster() {
    return poster;
  }

  public void setPoster(Uri poster) {
    this.poster = poster;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    // Uses getClass, so a subclass instance never equals a base instance with the same fields.
    if (o == null || getClass() != o.getClass()) return false;

    VdoMediaMetadata that = (VdoMediaMetadata) o;

    if (!Objects.equals(title, that.title)) return false;
    if (!Objects.equals(description, that.description)) return false;
    return Objects.equals(poster, that.poster);
  }

  @Override
  public int hashCode() {
    return Objects.hash(title, description, poster);
  }

  /**
   * Order must match the Parcel constructor; a null poster is written as a null parcelable.
   */
  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(this.title);
    dest.writeString(this.description);
    dest.writeParcelable(this.poster, flags);
  }
}

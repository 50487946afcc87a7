/* Small replacement for Doodle (cn.hzw.doodle, not served): what DoodleActivity is to draw on and
 * where it saves the result. */
package cn.hzw.doodle;

import android.os.Parcel;
import android.os.Parcelable;

public class DoodleParams implements Parcelable {

    /** The image to draw on. */
    public String mImagePath;
    /** Where the result goes: a folder (a new file is named in it) or the file itself. */
    public String mSavePath;
    public boolean mSavePathIsDir;
    /** Stroke width in screen pixels. */
    public float mPaintPixelSize = -1;

    public DoodleParams() {
    }

    protected DoodleParams(Parcel in) {
        mImagePath = in.readString();
        mSavePath = in.readString();
        mSavePathIsDir = in.readInt() != 0;
        mPaintPixelSize = in.readFloat();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mImagePath);
        dest.writeString(mSavePath);
        dest.writeInt(mSavePathIsDir ? 1 : 0);
        dest.writeFloat(mPaintPixelSize);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<DoodleParams> CREATOR = new Creator<DoodleParams>() {
        @Override
        public DoodleParams createFromParcel(Parcel in) {
            return new DoodleParams(in);
        }

        @Override
        public DoodleParams[] newArray(int size) {
            return new DoodleParams[size];
        }
    };
}

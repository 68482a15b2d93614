/*
 * Carries four jitter figures as a Parcelable. Its only constructor reads them from a Parcel, and
 * writeToParcel writes them back in the same order: min, mean, max, last. Changing either order
 * without the other mixes the fields up.
 */
package app.sip.call;

import android.os.Parcel;
import android.os.Parcelable;

/** Jitter figures of a media stream (milliseconds), carried inside StreamStats. */
public final class JitterStats implements Parcelable {
    private int min;
    private int mean;
    private int max;
    private int last;

    /**
     * Android finds the creator through this static CREATOR field, as the Parcelable contract
     * requires. The private Creator constructor keeps this the only instance.
     */
    public static final Creator CREATOR = new Creator();

    public static final class Creator implements Parcelable.Creator<JitterStats> {
        private Creator() {
        }

        @Override
        public JitterStats createFromParcel(Parcel source) {
            return new JitterStats(source);
        }

        @Override
        public JitterStats[] newArray(int size) {
            return new JitterStats[size];
        }
    }

    public JitterStats(Parcel parcel) {
        this.min = parcel.readInt();
        this.mean = parcel.readInt();
        this.max = parcel.readInt();
        this.last = parcel.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        // Figures 1, 4, 9 and 3 print as "min 1 / mean 4 / max 9 / last 3".
        return "min " + this.min + " / mean " + this.mean + " / max " + this.max + " / last " + this.last;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.min);
        dest.writeInt(this.mean);
        dest.writeInt(this.max);
        dest.writeInt(this.last);
    }
}

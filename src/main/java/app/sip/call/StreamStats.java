/*
 * Parcelable holder for one stream's packet counters (received, discarded, lost, reordered,
 * duplicated) plus a nested JitterStats. writeToParcel and the Parcel constructor must read and
 * write the fields in the same order. The public CREATOR rebuilds instances through that
 * constructor. toString renders one labelled line per field.
 */
package app.sip.call;

import android.os.Parcel;
import android.os.Parcelable;

public final class StreamStats implements Parcelable {
    private int packets;
    private int discarded;
    private int lost;
    private int reordered;
    private int duplicated;
    private JitterStats jitter;

    /**
     * Android finds the creator through this public static field named CREATOR, so the name must
     * stay.
     */
    public static final Creator CREATOR = new Creator();

    public static final class Creator implements Parcelable.Creator<StreamStats> {
        private Creator() {
        }

        @Override
        public StreamStats createFromParcel(Parcel source) {
            return new StreamStats(source);
        }

        @Override
        public StreamStats[] newArray(int size) {
            return new StreamStats[size];
        }
    }

    public StreamStats() {
    }

    /**
     * Reads five ints in the order writeToParcel wrote them, then the jitter object; reordering
     * one side without the other would mix up the counters.
     */
    public StreamStats(Parcel parcel) {
        this();
        this.packets = parcel.readInt();
        this.discarded = parcel.readInt();
        this.lost = parcel.readInt();
        this.reordered = parcel.readInt();
        this.duplicated = parcel.readInt();
        // A null jitter written by writeParcelable comes back as null here.
        this.jitter = parcel.readParcelable(JitterStats.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        // With all counters 0 and no jitter, this gives "Pkts: 0", "Discard: 0", "Loss: 0",
        // "Reorder: 0", "Duplicate: 0" and "Jitter: null", each followed by a newline.
        return "Pkts: " + this.packets + "\n" +
            "Discard: " + this.discarded + "\n" +
            "Loss: " + this.lost + "\n" +
            "Reorder: " + this.reordered + "\n" +
            "Duplicate: " + this.duplicated + "\n" +
            "Jitter: " + this.jitter + "\n";
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.packets);
        dest.writeInt(this.discarded);
        dest.writeInt(this.lost);
        dest.writeInt(this.reordered);
        dest.writeInt(this.duplicated);
        // The nested object is written with flags 0 rather than the incoming flags.
        dest.writeParcelable(this.jitter, 0);
    }
}

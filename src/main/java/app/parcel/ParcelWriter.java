/*
 * Lays out tagged entries in an Android Parcel and finds them again by tag. Each entry is a size
 * int, a tag int and then its payload. startTag writes an entry header and back-fills the size of
 * the entry before it. seekToTag skips forward one entry at a time inside the window from
 * startPosition to endPosition. createChild opens a nested window that shares the same three
 * ParcelState objects. Tags must be written in ascending order within a window, because seeking
 * stops at the first tag larger than the one it wants.
 */
package app.parcel;

import store.ParcelState;

import android.os.Parcel;
import android.util.SparseIntArray;

public final class ParcelWriter extends ParcelWriterBase {
    public final Parcel parcel;
    public final int startPosition;
    public int position;
    public final int endPosition;
    public final String indent;
    /**
     * openKey is -1 until the first startTag call, so that call has no earlier size to patch.
     */
    public int openKey;
    /**
     * currentTag starts at -1, so the first seekToTag for any non-negative tag reads at least one
     * header when the window is not empty.
     */
    public int currentTag = -1;
    public final SparseIntArray offsets = new SparseIntArray();

    public ParcelWriter(Parcel parcel) {
        this(parcel, parcel.dataPosition(), parcel.dataSize(), "", new ParcelState(), new ParcelState(), new ParcelState());
    }

    public ParcelWriter(Parcel parcel, int startPosition, int endPosition, String indent, ParcelState tagState, ParcelState keyState, ParcelState valueState) {
        super(tagState, keyState, valueState);

        this.openKey = -1;

        this.parcel = parcel;
        this.startPosition = startPosition;
        this.endPosition = endPosition;
        this.position = startPosition;
        this.indent = indent;
    }

    @Override
    public final boolean seekToTag(int fieldId) {
        while (this.position < this.endPosition) {
            int tag = this.currentTag;
            if (tag == fieldId) {
                return true;
            } else if (tag > fieldId) {
                // A larger tag ends the search, on the assumption that tags ascend, because the
                // wanted tag would have come earlier.
                return false;
            }
            // each entry starts with its total size followed by its tag
            this.parcel.setDataPosition(this.position);
            int size = this.parcel.readInt();
            this.currentTag = this.parcel.readInt();
            // The size is counted from the start of the size int, so position moves to the next
            // header. The data position stays just after this entry's tag, so if the entry
            // matches, the caller can read its payload from there.
            this.position += size;
        }
        return this.currentTag == fieldId;
    }

    @Override
    public final ParcelWriter createChild() {
        Parcel parcel = this.parcel;
        int pos = parcel.dataPosition();
        int endPos = this.position;
        // If position still equals startPosition, no entry has been skipped yet, so the child
        // window keeps the parent's end.
        if (endPos == this.startPosition) {
            endPos = this.endPosition;
        }
        return new ParcelWriter(parcel, pos, endPos, this.indent + "  ", this.tagState, this.keyState, this.valueState);
    }

    @Override
    public final void startTag(int fieldId) {
        int previousKey = this.openKey;
        SparseIntArray offsets = this.offsets;
        Parcel parcel = this.parcel;
        if (previousKey >= 0) {
            // Example: startTag(3) at data position 100 writes 0 and 3. After a 12-byte payload
            // the position is 120, so startTag(5) writes 20 at offset 100 and returns to 120. An
            // entry's size stays 0 until the next startTag call patches it.
            int offset = offsets.get(previousKey);
            int pos = parcel.dataPosition();
            parcel.setDataPosition(offset);
            parcel.writeInt(pos - offset);
            parcel.setDataPosition(pos);
        }
        this.openKey = fieldId;
        offsets.put(fieldId, parcel.dataPosition());
        parcel.writeInt(0);
        parcel.writeInt(fieldId);
    }
}

/*
 * Abstract base for writers that mark parcel fields with integer tags: it keeps three ParcelState
 * values fixed at construction and leaves seeking to a tag, starting a tag and creating a child
 * writer to subclasses.
 */
package app.parcel;

import store.ParcelState;

public abstract class ParcelWriterBase {
    public final ParcelState tagState;
    public final ParcelState keyState;
    public final ParcelState valueState;

    public ParcelWriterBase(ParcelState tagState, ParcelState keyState, ParcelState valueState) {
        this.tagState = tagState;
        this.keyState = keyState;
        this.valueState = valueState;
    }

    public abstract boolean seekToTag(int fieldId);

    public abstract ParcelWriterBase createChild();

    public abstract void startTag(int fieldId);
}

/*
 * Empty marker type with no fields; ParcelWriterBase keeps three instances of it.
 */
package store;

public final class ParcelState {
}

/*
 * Walks an IndexedMap by position and serves as the Map.Entry for the current position, so next()
 * returns this same object each time. entryValid is true only from next() until remove(). At any
 * other time the entry methods call ErrorUtils.unsupported. After a removal, index and endIndex
 * are adjusted so iteration carries on over the elements that shifted down.
 */
package unnamed;

import java.util.Iterator;
import java.util.Map;

public final class MapEntryIterator implements Iterator, Map.Entry {
    public boolean entryValid;
    public final IndexedMap container;
    public int endIndex;
    public int index;

    public MapEntryIterator(IndexedMap indexedMap) {
        this.container = indexedMap;
        // endIndex is the last valid position. An empty map gives -1, and since -1 < -1 is false,
        // hasNext is false from the start.
        this.endIndex = indexedMap.size - 1;
        this.index = -1;
    }

    @Override
    public final boolean equals(Object obj) {
        boolean keyEqual;
        boolean valueEqual;
        if (this.entryValid) {
            if (obj instanceof Map.Entry) {
                keyEqual = LanguageUtils.isEqual(((Map.Entry) obj).getKey(), this.container.keyAt(this.index));
            } else {
                keyEqual = false;
            }
            if (keyEqual) {
                if (obj instanceof Map.Entry) {
                    valueEqual = LanguageUtils.isEqual(((Map.Entry) obj).getValue(), this.container.valueAt(this.index));
                } else {
                    valueEqual = false;
                }
                if (valueEqual) {
                    return true;
                }
            }
            return false;
        }
        ErrorUtils.unsupported("This container does not support retaining Map.Entry objects");
        return false;
    }

    @Override
    public final Object getKey() {
        if (this.entryValid) {
            return this.container.keyAt(this.index);
        }
        ErrorUtils.unsupported("This container does not support retaining Map.Entry objects");
        return null;
    }

    @Override
    public final Object getValue() {
        if (this.entryValid) {
            return this.container.valueAt(this.index);
        }
        ErrorUtils.unsupported("This container does not support retaining Map.Entry objects");
        return null;
    }

    @Override // java.util.Iterator
    public final boolean hasNext() {
        // Example: a size of 3 gives endIndex 2, so index steps through 0, 1 and 2, after which
        // hasNext turns false.
        return this.index < this.endIndex;
    }

    @Override
    public final int hashCode() {
        int keyHash;
        if (this.entryValid) {
            Object keyAt = this.container.keyAt(this.index);
            int valueHash = 0;
            if (keyAt == null) {
                keyHash = 0;
            } else {
                keyHash = keyAt.hashCode();
            }
            Object valueAt = this.container.valueAt(this.index);
            if (valueAt != null) {
                valueHash = valueAt.hashCode();
            }
            // Follows the Map.Entry hash rule: key hash XOR value hash, with null counted as 0.
            return keyHash ^ valueHash;
        }
        ErrorUtils.unsupported("This container does not support retaining Map.Entry objects");
        return 0;
    }

    @Override // java.util.Iterator
    public final Object next() {
        if (hasNext()) {
            this.index++;
            this.entryValid = true;
            return this;
        }
        IteratorUtils.throwNoSuchElement();
        return null;
    }

    @Override // java.util.Iterator
    public final void remove() {
        if (this.entryValid) {
            this.container.removeAt(this.index);
            // After removeAt, the next element moves into this slot, so stepping back makes next()
            // return it. Example: size 3, removing at 1 leaves index 0 and endIndex 1, and the
            // next call yields the former third element.
            this.index--;
            this.endIndex--;
            // A second remove, or any entry access, now fails until next() is called again.
            this.entryValid = false;
            return;
        }
        ErrorUtils.illegalState();
    }

    @Override
    public final Object setValue(Object obj) {
        if (this.entryValid) {
            return this.container.setAt(this.index, obj);
        }
        ErrorUtils.unsupported("This container does not support retaining Map.Entry objects");
        return null;
    }

    @Override
    public final String toString() {
        // Goes through getKey and getValue, so it fails the same way when no entry is current.
        return "" + getKey() + "=" + getValue();
    }
}

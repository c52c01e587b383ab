// Stand-in for Minecraft's ListTag: only what the mod calls.
package net.minecraft.nbt;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

/** A list of NBT values, all of one type. */
public class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> list = new ArrayList<>();
    private byte type = TAG_END;

    @Override
    public byte getId() {
        return TAG_LIST;
    }

    /** The type of the elements; TAG_END while empty. */
    int getElementType() {
        return type;
    }

    @Override
    public ListTag copy() {
        ListTag l = new ListTag();
        for (Tag t : list) l.add(t.copy());
        return l;
    }

    @Override
    public int size() {
        return list.size();
    }

    @Override
    public Tag get(int i) {
        return list.get(i);
    }

    @Override
    public Tag set(int i, Tag t) {
        accept(t);
        return list.set(i, t);
    }

    @Override
    public void add(int i, Tag t) {
        accept(t);
        list.add(i, t);
    }

    @Override
    public Tag remove(int i) {
        Tag t = list.remove(i);
        if (list.isEmpty()) type = TAG_END;
        return t;
    }

    private void accept(Tag t) {
        if (t.getId() == TAG_END) throw new UnsupportedOperationException("Can't add end tag");
        if (type == TAG_END) type = t.getId();
        else if (type != t.getId()) throw new UnsupportedOperationException("Trying to add tag of type " + t.getId() + " to list of " + type);
    }

    /** The element at i if it is a compound, else a new empty compound. */
    public CompoundTag getCompound(int i) {
        return i >= 0 && i < list.size() && list.get(i) instanceof CompoundTag c ? c : new CompoundTag();
    }

    @Override
    public String getAsString() {
        StringBuilder sb = new StringBuilder("[");
        for (Tag t : list) {
            if (sb.length() > 1) sb.append(',');
            sb.append(t instanceof CompoundTag.Value v ? v.toString() : t.getAsString());
        }
        return sb.append(']').toString();
    }

    @Override
    public String toString() {
        return getAsString();
    }
}

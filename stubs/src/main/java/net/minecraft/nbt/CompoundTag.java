// Stand-in for Minecraft's CompoundTag: only what the mod calls.
package net.minecraft.nbt;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/** Named NBT values. The get* readers return 0 / false / "" / an empty tag when a key is missing or of another type. */
public class CompoundTag implements Tag {
    private final Map<String, Tag> tags;

    /**
     * Backed by a LinkedHashMap, so keys keep their insertion order when iterated, printed or
     * written; Minecraft's CompoundTag uses a HashMap with no set order.
     */
    public CompoundTag() {
        this(new LinkedHashMap<>());
    }

    private CompoundTag(Map<String, Tag> tags) {
        this.tags = tags;
    }

    @Override
    public byte getId() {
        return TAG_COMPOUND;
    }

    @Override
    public CompoundTag copy() {
        Map<String, Tag> m = new LinkedHashMap<>();
        tags.forEach((k, v) -> m.put(k, v.copy()));
        return new CompoundTag(m);
    }

    public Set<String> getAllKeys() {
        return tags.keySet();
    }

    public boolean isEmpty() {
        return tags.isEmpty();
    }

    public Tag put(String key, Tag value) {
        if (value == null) throw new NullPointerException("Invalid null NBT value with key " + key);
        return tags.put(key, value);
    }

    public Tag get(String key) {
        return tags.get(key);
    }

    public byte getTagType(String key) {
        Tag t = tags.get(key);
        return t == null ? TAG_END : t.getId();
    }

    public boolean contains(String key) {
        return tags.containsKey(key);
    }

    public boolean contains(String key, int type) {
        byte id = getTagType(key);
        if (id == type) return true;
        return type == TAG_ANY_NUMERIC && id >= TAG_BYTE && id <= TAG_DOUBLE;
    }

    public void remove(String key) {
        tags.remove(key);
    }

    public void putByte(String key, byte v) { tags.put(key, new Value(TAG_BYTE, v)); }
    public void putInt(String key, int v) { tags.put(key, new Value(TAG_INT, v)); }
    public void putLong(String key, long v) { tags.put(key, new Value(TAG_LONG, v)); }
    public void putFloat(String key, float v) { tags.put(key, new Value(TAG_FLOAT, v)); }
    public void putDouble(String key, double v) { tags.put(key, new Value(TAG_DOUBLE, v)); }
    public void putBoolean(String key, boolean v) { putByte(key, (byte) (v ? 1 : 0)); }

    public void putString(String key, String v) {
        tags.put(key, new Value(TAG_STRING, Objects.requireNonNull(v)));
    }

    /**
     * The array is cloned here; Minecraft's IntArrayTag keeps the given array, so later writes to
     * it show in the tag there but not in this stub.
     */
    public void putIntArray(String key, int[] v) {
        tags.put(key, new Value(TAG_INT_ARRAY, v.clone()));
    }

    /** Stored as an int array of four ints, most significant first. */
    public void putUUID(String key, UUID id) {
        long hi = id.getMostSignificantBits(), lo = id.getLeastSignificantBits();
        putIntArray(key, new int[]{(int) (hi >> 32), (int) hi, (int) (lo >> 32), (int) lo});
    }

    private Number number(String key) {
        return tags.get(key) instanceof Value v && v.value instanceof Number n ? n : null;
    }

    public byte getByte(String key) {
        Number n = number(key);
        return n == null ? 0 : n.byteValue();
    }

    public int getInt(String key) {
        Number n = number(key);
        return n == null ? 0 : n.intValue();
    }

    public long getLong(String key) {
        Number n = number(key);
        return n == null ? 0L : n.longValue();
    }

    public float getFloat(String key) {
        Number n = number(key);
        return n == null ? 0f : n.floatValue();
    }

    public double getDouble(String key) {
        Number n = number(key);
        return n == null ? 0.0 : n.doubleValue();
    }

    public boolean getBoolean(String key) {
        return getByte(key) != 0;
    }

    public String getString(String key) {
        return tags.get(key) instanceof Value v && v.value instanceof String s ? s : "";
    }

    public int[] getIntArray(String key) {
        return tags.get(key) instanceof Value v && v.value instanceof int[] a ? a : new int[0];
    }

    public boolean hasUUID(String key) {
        return tags.get(key) instanceof Value v && v.value instanceof int[] a && a.length == 4;
    }

    public UUID getUUID(String key) {
        int[] a = getIntArray(key);
        if (a.length != 4) throw new IllegalArgumentException("Expected UUID-Array to be of length 4, but found " + a.length);
        return new UUID((long) a[0] << 32 | (a[1] & 0xFFFFFFFFL), (long) a[2] << 32 | (a[3] & 0xFFFFFFFFL));
    }

    /** The stored compound (not a copy), or a new empty one that is not stored. */
    public CompoundTag getCompound(String key) {
        return tags.get(key) instanceof CompoundTag c ? c : new CompoundTag();
    }

    /** The stored list if its elements are of the given type (or it is empty); otherwise a new empty list. */
    public ListTag getList(String key, int elementType) {
        if (tags.get(key) instanceof ListTag l && (l.isEmpty() || l.getElementType() == elementType)) return l;
        return new ListTag();
    }

    /** Copies the other's entries in; compounds under the same key are merged recursively. */
    public CompoundTag merge(CompoundTag other) {
        for (Map.Entry<String, Tag> e : other.tags.entrySet()) {
            Tag v = e.getValue();
            if (v instanceof CompoundTag oc && tags.get(e.getKey()) instanceof CompoundTag mine) {
                mine.merge(oc);
            } else {
                tags.put(e.getKey(), v.copy());
            }
        }
        return this;
    }

    @Override
    public String getAsString() {
        // Keys come out in insertion order and unquoted; Minecraft's string form sorts the keys
        // and quotes any key that is not a plain name.
        StringBuilder sb = new StringBuilder("{");
        for (Map.Entry<String, Tag> e : tags.entrySet()) {
            if (sb.length() > 1) sb.append(',');
            sb.append(e.getKey()).append(':').append(e.getValue() instanceof Value v ? v.toString() : e.getValue().getAsString());
        }
        return sb.append('}').toString();
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof CompoundTag c && tags.equals(c.tags);
    }

    @Override
    public int hashCode() {
        return tags.hashCode();
    }

    @Override
    public String toString() {
        return getAsString();
    }

    /** A number, string, or byte/int/long array value. */
    static final class Value implements Tag {
        final byte id;
        final Object value;

        Value(byte id, Object value) {
            this.id = id;
            this.value = value;
        }

        @Override
        public byte getId() {
            return id;
        }

        @Override
        public Tag copy() {
            if (value instanceof int[] a) return new Value(id, a.clone());
            if (value instanceof byte[] a) return new Value(id, a.clone());
            if (value instanceof long[] a) return new Value(id, a.clone());
            return this;
        }

        @Override
        public String getAsString() {
            return Arrays.deepToString(new Object[]{value}).replaceAll("^\\[|\\]$", "");
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Value v && id == v.id && Objects.deepEquals(value, v.value);
        }

        @Override
        public int hashCode() {
            return Arrays.deepHashCode(new Object[]{value});
        }

        @Override
        public String toString() {
            return switch (id) {
                case TAG_BYTE -> value + "b";
                case TAG_SHORT -> value + "s";
                case TAG_LONG -> value + "L";
                case TAG_FLOAT -> value + "f";
                case TAG_DOUBLE -> value + "d";
                // Wraps the text in double quotes without escaping; Minecraft escapes quotes and
                // backslashes, so text holding them prints differently here.
                case TAG_STRING -> "\"" + value + "\"";
                case TAG_BYTE_ARRAY, TAG_INT_ARRAY, TAG_LONG_ARRAY -> "[" + (id == TAG_BYTE_ARRAY ? "B" : id == TAG_INT_ARRAY ? "I" : "L") + ";" + getAsString().replaceAll("[\\[\\] ]", "") + "]";
                default -> String.valueOf(value);
            };
        }
    }
}

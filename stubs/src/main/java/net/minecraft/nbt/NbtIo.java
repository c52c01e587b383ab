// Stand-in for Minecraft's NbtIo: only what the mod calls.
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/** Binary NBT: a type byte, then the payload (compounds end with TAG_END; lists give element type and size). */
public final class NbtIo {
    private NbtIo() {}

    /** A gzipped file holding one compound as a named root tag (name ""). */
    public static CompoundTag readCompressed(InputStream in, NbtAccounter accounter) throws IOException {
        // The accounter is ignored: no byte quota is counted, only the fixed depth limit in
        // readPayload.
        DataInputStream data = new DataInputStream(new BufferedInputStream(new GZIPInputStream(in)));
        byte id = data.readByte();
        if (id != Tag.TAG_COMPOUND) throw new IOException("Root tag must be a named compound tag");
        data.readUTF();
        return (CompoundTag) readPayload(id, data, 0);
    }

    public static CompoundTag readCompressed(Path file, NbtAccounter accounter) throws IOException {
        try (InputStream in = Files.newInputStream(file)) {
            return readCompressed(in, accounter);
        }
    }

    public static void writeCompressed(CompoundTag tag, OutputStream out) throws IOException {
        DataOutputStream data = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(out)));
        data.writeByte(Tag.TAG_COMPOUND);
        data.writeUTF("");
        writePayload(tag, data);
        data.close();
    }

    public static void writeCompressed(CompoundTag tag, Path file) throws IOException {
        try (OutputStream out = Files.newOutputStream(file)) {
            writeCompressed(tag, out);
        }
    }

    public static void writeAnyTag(Tag tag, DataOutput out) throws IOException {
        out.writeByte(tag.getId());
        writePayload(tag, out);
    }

    public static Tag readAnyTag(DataInput in) throws IOException {
        byte id = in.readByte();
        // A TAG_END byte gives null here, where Minecraft returns EndTag.INSTANCE.
        return id == Tag.TAG_END ? null : readPayload(id, in, 0);
    }

    private static void writePayload(Tag tag, DataOutput out) throws IOException {
        if (tag instanceof CompoundTag c) {
            for (String key : c.getAllKeys()) {
                Tag t = c.get(key);
                out.writeByte(t.getId());
                out.writeUTF(key);
                writePayload(t, out);
            }
            out.writeByte(Tag.TAG_END);
        } else if (tag instanceof ListTag l) {
            out.writeByte(l.getElementType());
            out.writeInt(l.size());
            for (Tag t : l) writePayload(t, out);
        } else {
            Object v = ((CompoundTag.Value) tag).value;
            switch (tag.getId()) {
                case Tag.TAG_BYTE -> out.writeByte((Byte) v);
                case Tag.TAG_SHORT -> out.writeShort((Short) v);
                case Tag.TAG_INT -> out.writeInt((Integer) v);
                case Tag.TAG_LONG -> out.writeLong((Long) v);
                case Tag.TAG_FLOAT -> out.writeFloat((Float) v);
                case Tag.TAG_DOUBLE -> out.writeDouble((Double) v);
                case Tag.TAG_STRING -> out.writeUTF((String) v);
                case Tag.TAG_BYTE_ARRAY -> {
                    byte[] a = (byte[]) v;
                    out.writeInt(a.length);
                    out.write(a);
                }
                case Tag.TAG_INT_ARRAY -> {
                    int[] a = (int[]) v;
                    out.writeInt(a.length);
                    for (int i : a) out.writeInt(i);
                }
                case Tag.TAG_LONG_ARRAY -> {
                    long[] a = (long[]) v;
                    out.writeInt(a.length);
                    for (long l : a) out.writeLong(l);
                }
                default -> throw new IOException("Cannot write tag type " + tag.getId());
            }
        }
    }

    private static Tag readPayload(byte id, DataInput in, int depth) throws IOException {
        // Too deep nesting throws a checked IOException here; Minecraft throws its unchecked
        // NbtAccounterException instead.
        if (depth > 512) throw new IOException("Tried to read NBT tag with too high complexity, depth > 512");
        switch (id) {
            case Tag.TAG_COMPOUND -> {
                CompoundTag c = new CompoundTag();
                for (byte t; (t = in.readByte()) != Tag.TAG_END; ) {
                    String key = in.readUTF();
                    c.put(key, readPayload(t, in, depth + 1));
                }
                return c;
            }
            case Tag.TAG_LIST -> {
                byte type = in.readByte();
                int n = in.readInt();
                ListTag l = new ListTag();
                for (int i = 0; i < n; i++) l.add(readPayload(type, in, depth + 1));
                return l;
            }
            case Tag.TAG_BYTE -> { return new CompoundTag.Value(id, in.readByte()); }
            case Tag.TAG_SHORT -> { return new CompoundTag.Value(id, in.readShort()); }
            case Tag.TAG_INT -> { return new CompoundTag.Value(id, in.readInt()); }
            case Tag.TAG_LONG -> { return new CompoundTag.Value(id, in.readLong()); }
            case Tag.TAG_FLOAT -> { return new CompoundTag.Value(id, in.readFloat()); }
            case Tag.TAG_DOUBLE -> { return new CompoundTag.Value(id, in.readDouble()); }
            case Tag.TAG_STRING -> { return new CompoundTag.Value(id, in.readUTF()); }
            case Tag.TAG_BYTE_ARRAY -> {
                byte[] a = new byte[in.readInt()];
                in.readFully(a);
                return new CompoundTag.Value(id, a);
            }
            case Tag.TAG_LONG_ARRAY -> {
                long[] a = new long[in.readInt()];
                for (int i = 0; i < a.length; i++) a[i] = in.readLong();
                return new CompoundTag.Value(id, a);
            }
            case Tag.TAG_INT_ARRAY -> {
                int[] a = new int[in.readInt()];
                for (int i = 0; i < a.length; i++) a[i] = in.readInt();
                return new CompoundTag.Value(id, a);
            }
            default -> throw new IOException("Cannot read tag type " + id);
        }
    }
}

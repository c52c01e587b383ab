// Stand-in for Minecraft's FriendlyByteBuf: only what the mod calls.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.ByteBufOutputStream;
import io.netty.buffer.DuplicatedByteBuf;
import java.io.IOException;
import java.io.UncheckedIOException;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.network.codec.ByteBufCodecs;

/** A netty buffer over the given one (same bytes, own indices) with Minecraft's value helpers. */
@SuppressWarnings("deprecation")
public class FriendlyByteBuf extends DuplicatedByteBuf {
    public FriendlyByteBuf(ByteBuf source) {
        // Indices here are this buffer's own; Minecraft's FriendlyByteBuf delegates every call to
        // the source, so it moves the source's indices.
        super(source);
    }

    public FriendlyByteBuf writeBlockPos(BlockPos pos) {
        writeLong(pos.asLong());
        return this;
    }

    public BlockPos readBlockPos() {
        return BlockPos.of(readLong());
    }

    public FriendlyByteBuf writeUtf(String s) {
        ByteBufCodecs.writeUtf(this, s);
        return this;
    }

    public String readUtf() {
        return ByteBufCodecs.readUtf(this);
    }

    public FriendlyByteBuf writeVarInt(int v) {
        ByteBufCodecs.writeVarInt(this, v);
        return this;
    }

    public int readVarInt() {
        return ByteBufCodecs.readVarInt(this);
    }

    /** The tag's type byte and payload; a null tag is the single byte TAG_END. */
    public FriendlyByteBuf writeNbt(Tag tag) {
        try (ByteBufOutputStream out = new ByteBufOutputStream(this)) {
            if (tag == null) out.writeByte(Tag.TAG_END);
            else NbtIo.writeAnyTag(tag, out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return this;
    }

    /** The compound written by writeNbt, or null for none. */
    public CompoundTag readNbt() {
        try (ByteBufInputStream in = new ByteBufInputStream(this)) {
            Tag t = NbtIo.readAnyTag(in);
            if (t == null || t instanceof CompoundTag) return (CompoundTag) t;
            throw new IllegalStateException("Expected a compound tag, got " + t.getId());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}

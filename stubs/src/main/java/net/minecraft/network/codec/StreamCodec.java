// Stand-in for Minecraft's StreamCodec: only what the mod calls.
package net.minecraft.network.codec;

import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Function;

/** Writes a value to a buffer and reads it back. */
public interface StreamCodec<B, V> {
    V decode(B buf);

    void encode(B buf, V value);

    /**
     * Takes a BiConsumer and a Function here, not Minecraft's StreamEncoder and StreamDecoder
     * interfaces; lambdas and method references of the same shape fit both.
     */
    static <B, V> StreamCodec<B, V> of(BiConsumer<B, V> encoder, Function<B, V> decoder) {
        return new StreamCodec<>() {
            @Override
            public V decode(B buf) {
                return decoder.apply(buf);
            }

            @Override
            public void encode(B buf, V value) {
                encoder.accept(buf, value);
            }
        };
    }

    /** This codec wrapped by the operation, e.g. ByteBufCodecs.list(). */
    default <O> StreamCodec<B, O> apply(CodecOperation<B, V, O> op) {
        return op.apply(this);
    }

    /** A record of one field: written by the field's codec, read back through the constructor. */
    static <B, C, T1> StreamCodec<B, C> composite(StreamCodec<? super B, T1> c1, Function<C, T1> g1,
                                                Function<T1, C> ctor) {
        return of((buf, v) -> c1.encode(buf, g1.apply(v)), buf -> ctor.apply(c1.decode(buf)));
    }

    static <B, C, T1, T2> StreamCodec<B, C> composite(StreamCodec<? super B, T1> c1, Function<C, T1> g1,
                                                    StreamCodec<? super B, T2> c2, Function<C, T2> g2,
                                                    BiFunction<T1, T2, C> ctor) {
        return of((buf, v) -> {
            c1.encode(buf, g1.apply(v));
            c2.encode(buf, g2.apply(v));
        }, buf -> {
            T1 a = c1.decode(buf);
            T2 b = c2.decode(buf);
            return ctor.apply(a, b);
        });
    }

    static <B, C, T1, T2, T3> StreamCodec<B, C> composite(StreamCodec<? super B, T1> c1, Function<C, T1> g1,
                                                        StreamCodec<? super B, T2> c2, Function<C, T2> g2,
                                                        StreamCodec<? super B, T3> c3, Function<C, T3> g3,
                                                        Function3<T1, T2, T3, C> ctor) {
        return of((buf, v) -> {
            c1.encode(buf, g1.apply(v));
            c2.encode(buf, g2.apply(v));
            c3.encode(buf, g3.apply(v));
        }, buf -> {
            T1 a = c1.decode(buf);
            T2 b = c2.decode(buf);
            T3 c = c3.decode(buf);
            return ctor.apply(a, b, c);
        });
    }

    /**
     * The composite overloads stop at four fields here, while Minecraft's StreamCodec has
     * overloads for more fields.
     */
    static <B, C, T1, T2, T3, T4> StreamCodec<B, C> composite(StreamCodec<? super B, T1> c1, Function<C, T1> g1,
                                                            StreamCodec<? super B, T2> c2, Function<C, T2> g2,
                                                            StreamCodec<? super B, T3> c3, Function<C, T3> g3,
                                                            StreamCodec<? super B, T4> c4, Function<C, T4> g4,
                                                            Function4<T1, T2, T3, T4, C> ctor) {
        return of((buf, v) -> {
            c1.encode(buf, g1.apply(v));
            c2.encode(buf, g2.apply(v));
            c3.encode(buf, g3.apply(v));
            c4.encode(buf, g4.apply(v));
        }, buf -> {
            T1 a = c1.decode(buf);
            T2 b = c2.decode(buf);
            T3 c = c3.decode(buf);
            T4 d = c4.decode(buf);
            return ctor.apply(a, b, c, d);
        });
    }

    /** Turns a codec of S into a codec of O. */
    interface CodecOperation<B, S, O> {
        StreamCodec<B, O> apply(StreamCodec<B, S> codec);
    }

    /**
     * Minecraft's composite takes DataFixerUpper's Function3 and Function4, whereas these nested
     * interfaces only copy their shape.
     */
    interface Function3<A, B, C, R> {
        R apply(A a, B b, C c);
    }

    interface Function4<A, B, C, D, R> {
        R apply(A a, B b, C c, D d);
    }
}

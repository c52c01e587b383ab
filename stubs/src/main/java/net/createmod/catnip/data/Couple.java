// Stand-in for Catnip's Couple: only what the mod calls.
package net.createmod.catnip.data;

import java.util.Iterator;
import java.util.List;
import java.util.Objects;

// A pair of two values of the same type.
public class Couple<T> implements Iterable<T> {
    private T first;
    private T second;

    protected Couple(T first, T second) {
        this.first = first;
        this.second = second;
    }

    public static <T> Couple<T> create(T first, T second) {
        return new Couple<>(first, second);
    }

    public T getFirst() {
        return first;
    }

    public T getSecond() {
        return second;
    }

    @Override
    public Iterator<T> iterator() {
        return java.util.Arrays.asList(first, second).iterator();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Couple<?> c && Objects.equals(first, c.first) && Objects.equals(second, c.second);
    }

    @Override
    public int hashCode() {
        return Objects.hash(first, second);
    }

    @Override
    public String toString() {
        return "(" + first + ", " + second + ")";
    }
}

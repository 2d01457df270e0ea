package com._1c.dmf.common;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.PriorityQueue;

/**
 * Stand-in for the module com._1c.dmf.common, which can't be had: merges inputs that are each
 * already sorted by one comparator into one sorted sequence. On equal values the input given first
 * goes first.
 * <p>
 * An input is advanced only when its next value is needed: the value last returned by
 * {@link #next()} stays the current value of its input until the following {@code hasNext()} or
 * {@code next()}, so inputs may hand out a value object that their next step overwrites.
 */
public final class MergeIterator<T> implements Iterator<T> {

    /**
     * One sorted input: {@code doNextIfPossible} steps to its next value (false when there is none)
     * and {@code getValue} gives the current one. The first value is reached by the first step.
     */
    public interface IValueAndIterator<T> {
        T getValue();

        boolean doNextIfPossible();
    }

    private final List<IValueAndIterator<T>> inputs;
    /**
     * Inputs positioned on a value, ordered by that value and then by input position.
     */
    private final PriorityQueue<Integer> queue;
    private boolean started;
    /**
     * Input whose value was returned last and that must step before the next comparison, or -1.
     */
    private int returned = -1;

    private MergeIterator(Comparator<? super T> comparator, List<? extends IValueAndIterator<T>> inputs) {
        this.inputs = ImmutableList.copyOf(inputs);
        Comparator<Integer> byValue = (a, b) -> comparator.compare(this.inputs.get(a).getValue(), this.inputs.get(b).getValue());
        this.queue = new PriorityQueue<>(Math.max(1, inputs.size()), byValue.thenComparing(Comparator.naturalOrder()));
    }

    public static <T> MergeIterator<T> create(Comparator<? super T> comparator,
        List<? extends IValueAndIterator<T>> inputs) {
        Preconditions.checkNotNull(comparator, "comparator must not be null");
        Preconditions.checkNotNull(inputs, "inputs must not be null");
        return new MergeIterator<>(comparator, inputs);
    }

    @Override
    public boolean hasNext() {
        if (!started) {
            started = true;
            for (int i = 0; i < inputs.size(); i++) {
                if (inputs.get(i).doNextIfPossible())
                    queue.add(i);
            }
        }
        if (returned != -1) {
            if (inputs.get(returned).doNextIfPossible())
                queue.add(returned);
            returned = -1;
        }
        return !queue.isEmpty();
    }

    @Override
    public T next() {
        if (!hasNext())
            throw new NoSuchElementException();
        returned = queue.poll();
        return inputs.get(returned).getValue();
    }
}

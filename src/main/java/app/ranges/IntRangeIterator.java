/*
 * Steps an int from start toward end by step, including end, as a Kotlin IntIterator. The
 * constructor decides emptiness from the step's sign. nextInt returns values until one equals end:
 * start 1, end 7, step 3 gives 1, 4, 7.
 */
package app.ranges;

import java.util.NoSuchElementException;

import kotlin.collections.IntIterator;

public final class IntRangeIterator extends IntIterator {
        private final int step;
        private final int end;
        private boolean hasNext;
        private int next;

        /**
         * An empty range parks next on end with hasNext false, so the first nextInt throws.
         */
        public IntRangeIterator(int start, int end, int step) {
            this.step = step;
            this.end = end;
            boolean canContinue;
            if (this.step > 0) {
                canContinue = start <= end;
            } else {
                canContinue = start >= end;
            }

            this.hasNext = canContinue;
            this.next = this.hasNext ? start : this.end;
        }

        @Override
        public boolean hasNext() {
            return this.hasNext;
        }

        /**
         * Reaching end clears hasNext instead of advancing, so a further call throws
         * NoSuchElementException.
         */
        @Override
        public int nextInt() {
            int value = next;
            if (value == end) {
                if (!hasNext) {
                    throw new NoSuchElementException();
                } else {
                    hasNext = false;
                }
            } else {
                next = next + step;
            }

            return value;
        }
    }

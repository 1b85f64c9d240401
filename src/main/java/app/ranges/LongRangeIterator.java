/*
 * Yields start, start+step and onward as a Kotlin LongIterator, stopping after the value equal to
 * end. A positive step needs start <= end; a zero or negative step needs start >= end.
 */
package app.ranges;

import java.util.NoSuchElementException;

import kotlin.collections.LongIterator;

public final class LongRangeIterator extends LongIterator {
        private final long step;
        private final long end;
        private boolean hasNext;
        private long next;

        public LongRangeIterator(long start, long end, long step) {
            this.step = step;
            this.end = end;
            boolean canContinue;
            if (this.step > 0L) {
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
         * Reaching end clears hasNext instead of advancing, so a further call throws. Start 10,
         * end 4, step -3 yields 10, 7, 4.
         */
        @Override
        public long nextLong() {
            long value = this.next;
            if (value == this.end) {
                if (!this.hasNext) {
                    throw new NoSuchElementException();
                }

                this.hasNext = false;
            } else {
                this.next += this.step;
            }

            return value;
        }
    }

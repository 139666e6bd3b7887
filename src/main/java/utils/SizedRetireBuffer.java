/*
 * Pools retired objects in a lock-free FIFO queue so poll can hand them back for reuse; the size
 * limit is not enforced, only reported by isInRange.
 */
package utils;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

public class SizedRetireBuffer<T> {

    public final int bufferMaxByteSize;
    private final AtomicInteger qEntryCount = new AtomicInteger(0);
    private final ConcurrentLinkedQueue<T> bufferPoolQ = new ConcurrentLinkedQueue<>();

    public SizedRetireBuffer(int size) {
        this.bufferMaxByteSize = size;
    }

    public boolean isInRange(int len){
        return len <= bufferMaxByteSize;
    }

    public boolean isQEmpty(){
        return bufferPoolQ.isEmpty();
    }

    public void add(T buffer){
        bufferPoolQ.add(buffer);
        qEntryCount.incrementAndGet();
    }

    public T poll(){
        T retVal = bufferPoolQ.poll();
        // Poll returns null on an empty queue, so the count drops only when an entry was really
        // removed.
        if(retVal != null){
            qEntryCount.decrementAndGet();
        }
        return retVal;
    }

}

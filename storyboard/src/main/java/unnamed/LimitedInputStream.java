/*
 * Wraps a stream so that after mark(n) at most n bytes can be read or skipped before reset. The
 * limit field holds the remaining allowance, with Integer.MIN_VALUE meaning no cap. Each read or
 * skip first clamps its request with clampToLimit, then subtracts what actually moved with
 * consumeLimit. reset restores the underlying position and lifts the cap.
 */
package unnamed;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class LimitedInputStream extends FilterInputStream {
    public int limit = Integer.MIN_VALUE;

    public LimitedInputStream(InputStream in) {
        super(in);
    }

    /**
     * Returns -1 once the allowance reaches 0, which read turns into end of stream and skip turns
     * into 0. For example, with 10 bytes left, a 64-byte request is cut to 10.
     */
    public final long clampToLimit(long realBytes) {
        int bytes = limit;
        if (bytes == 0) {
            return -1;
        } else if (bytes == Integer.MIN_VALUE || realBytes <= bytes) {
            return realBytes;
        }

        return bytes;
    }

    @Override
    public int available() throws IOException {
        final int availableByContract = limit == Integer.MIN_VALUE ?
                super.available() : Math.min(limit, super.available());
        return availableByContract;
    }

    /**
     * A -1 from the underlying stream means nothing moved, so it is not subtracted.
     */
    public final void consumeLimit(long bytes) {
        if (limit != Integer.MIN_VALUE && bytes != -1) {
            limit -= bytes;
        }
    }

    @Override
    synchronized public void mark(int readLimit) {
        super.mark(readLimit);
        limit = readLimit;
    }

    @Override
    public int read() throws IOException {
        long realBytes = clampToLimit(1);
        if (realBytes == -1) {
            return -1;
        }
        int realByte = super.read();
        consumeLimit(1);
        return realByte;
    }

    @Override
    synchronized public void reset() throws IOException {
        super.reset();
        limit = Integer.MIN_VALUE;
    }

    @Override
    public long skip(long n) throws IOException {
        long realBytes = clampToLimit(n);
        if (realBytes == -1) {
            return 0;
        }
        long transferred = super.skip(realBytes);
        consumeLimit(transferred);
        return transferred;
    }

    @Override
    public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
        int realBytes = (int) clampToLimit(byteCount);
        if (realBytes == -1) {
            return -1;
        }
        int transferred = super.read(buffer, byteOffset, realBytes);
        consumeLimit(transferred);
        return transferred;
    }
}

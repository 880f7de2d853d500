/*
 * Every write checks the closed flag, appends to the internal okio Buffer, then pushes only
 * complete segments to the underlying sink. A partial segment waits for emit, flush or close. The
 * outputStream adapter routes through the same methods, and writeAll pulls from a source in reads
 * of up to 8192 bytes, emitting after each. Closing writes what is left, marks the sink closed
 * even if that write fails, and then closes the underlying sink.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;

import okio.Buffer;
import okio.ByteString;
import okio.Sink;
import okio.Source;
import okio.Timeout;

/**
 * The {@link BufferedSink} over an okio sink: writes collect in a buffer, complete segments go on
 * to the sink at once, the rest on emit, flush or close. An I/O failure of the sink comes out of
 * the write methods as an UncheckedIOException.
 */
public final class RealBufferedSink implements BufferedSink {
    public final Sink sink;
    public final Buffer buffer = new Buffer();
    /**
     * Once this is true, every write method and every emit throws IllegalStateException, and close
     * returns at once.
     */
    public boolean closed;

    public RealBufferedSink(Sink sink) {
        this.sink = sink;
    }

    private void checkOpen() {
        if (closed) {
            throw new IllegalStateException("closed");
        }
    }

    /**
     * Shared by emit and emitCompleteSegments: it checks that the sink is open, then hands exactly
     * byteCount bytes from the front of the buffer to the sink. A count of 0 writes nothing but
     * still throws when closed.
     */
    private BufferedSink push(long byteCount) {
        checkOpen();
        try {
            if (byteCount > 0) {
                sink.write(buffer, byteCount);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return this;
    }

    @Override
    public Buffer buffer() {
        return buffer;
    }

    @Override
    public BufferedSink emitCompleteSegments() {
        // completeSegmentByteCount leaves out the last, partly filled segment. With 8192-byte
        // segments, 10000 buffered bytes push 8192 and keep 1808.
        return push(buffer.completeSegmentByteCount());
    }

    @Override
    public BufferedSink emit() {
        return push(buffer.size());
    }

    @Override
    public OutputStream outputStream() {
        return new OutputStream() {
            @Override
            public void write(int b) {
                // The int goes to writeByte, which keeps only its low 8 bits, as
                // OutputStream.write(int) requires.
                writeByte(b);
            }

            @Override
            public void write(byte[] data, int offset, int byteCount) {
                RealBufferedSink.this.write(data, offset, byteCount);
            }

            @Override
            public void flush() {
                RealBufferedSink.this.flush();
            }

            @Override
            public void close() throws IOException {
                RealBufferedSink.this.close();
            }
        };
    }

    @Override
    public void flush() {
        // Emitting first hands every buffered byte to the sink, partial segments included, before
        // the sink itself is flushed.
        emit();
        try {
            sink.flush();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public long writeAll(Source source) {
        long total = 0;
        try {
            // read returns -1 at the end of the source. Emitting after each read leaves at most
            // one partial segment buffered before the next read.
            for (long read; (read = source.read(buffer, 8192)) != -1; ) {
                total += read;
                emitCompleteSegments();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return total;
    }

    @Override
    public BufferedSink write(byte[] source) {
        checkOpen();
        buffer.write(source);
        return emitCompleteSegments();
    }

    @Override
    public BufferedSink write(byte[] source, int offset, int byteCount) {
        checkOpen();
        buffer.write(source, offset, byteCount);
        return emitCompleteSegments();
    }

    @Override
    public BufferedSink write(ByteString byteString) {
        checkOpen();
        buffer.write(byteString);
        return emitCompleteSegments();
    }

    @Override
    public BufferedSink writeUtf8(String string) {
        checkOpen();
        buffer.writeUtf8(string);
        return emitCompleteSegments();
    }

    @Override
    public BufferedSink writeUtf8Range(String string, int beginIndex, int endIndex) {
        checkOpen();
        buffer.writeUtf8(string, beginIndex, endIndex);
        return emitCompleteSegments();
    }

    @Override
    public BufferedSink writeByte(int b) {
        checkOpen();
        buffer.writeByte(b);
        return emitCompleteSegments();
    }

    @Override
    public BufferedSink writeShort(int s) {
        checkOpen();
        buffer.writeShort(s);
        return emitCompleteSegments();
    }

    @Override
    public BufferedSink writeInt(int i) {
        checkOpen();
        buffer.writeInt(i);
        return emitCompleteSegments();
    }

    @Override
    public BufferedSink writeHexLong(long v) {
        checkOpen();
        buffer.writeHexadecimalUnsignedLong(v);
        return emitCompleteSegments();
    }

    @Override
    public BufferedSink writeDecimalLong(long v) {
        checkOpen();
        buffer.writeDecimalLong(v);
        return emitCompleteSegments();
    }

    @Override
    public void write(Buffer source, long byteCount) {
        checkOpen();
        buffer.write(source, byteCount);
        emitCompleteSegments();
    }

    @Override
    public int write(ByteBuffer source) throws IOException {
        checkOpen();
        int count = buffer.write(source);
        emitCompleteSegments();
        return count;
    }

    @Override
    public Timeout timeout() {
        return sink.timeout();
    }

    @Override
    public boolean isOpen() {
        return !closed;
    }

    /** Hands the buffered bytes to the sink and closes it; later writes throw. */
    @Override
    public void close() throws IOException {
        // A second close returns at once, so the underlying sink is closed only once.
        if (closed) {
            return;
        }
        try {
            if (buffer.size() > 0) {
                sink.write(buffer, buffer.size());
            }
        } finally {
            // This runs even when the final write throws. That write's exception still propagates,
            // unless sink.close throws as well, in which case close's exception replaces it.
            closed = true;
            sink.close();
        }
    }
}

/*
 * Declares a chainable write contract over an okio Buffer. It covers raw bytes, ByteStrings, UTF-8
 * text, single bytes, shorts, ints and hex or decimal longs, plus emit, emitCompleteSegments and
 * flush for passing written data on.
 */
package unnamed;

import java.io.OutputStream;
import java.nio.channels.WritableByteChannel;

import okio.Buffer;
import okio.ByteString;
import okio.Sink;
import okio.Source;

/**
 * A sink that is also a WritableByteChannel. Every write method returns a BufferedSink, so calls
 * can be chained.
 */
public interface BufferedSink extends Sink, WritableByteChannel
{
    Buffer buffer();

    BufferedSink emitCompleteSegments();

    BufferedSink emit();

    OutputStream outputStream();

    /**
     * Redeclared without a throws clause, so implementations cannot throw a checked IOException
     * from flush.
     */
    @Override
    void flush();

    long writeAll(Source source);

    BufferedSink write(byte[] source);

    BufferedSink write(byte[] source, int offset, int byteCount);

    BufferedSink write(ByteString byteString);

    BufferedSink writeUtf8(String string);

    BufferedSink writeUtf8Range(String string, int beginIndex, int endIndex);

    BufferedSink writeByte(int b);

    BufferedSink writeShort(int s);

    BufferedSink writeInt(int i);

    BufferedSink writeHexLong(long v);

    BufferedSink writeDecimalLong(long v);

}

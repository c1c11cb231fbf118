package app.io;

/**
 * The type StreamFactory hands out for path-based opens, combining reader and stream operations.
 */
public interface DataSink extends BinaryReader, DataStream{
}

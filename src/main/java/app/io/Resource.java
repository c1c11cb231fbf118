package app.io;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A file on the local disk opened for reading and writing through the DataSink calls: the reads
 * are RandomAccessStream's, the writes go to the same file at its pointer. The file of a temporary
 * resource is removed by delete, or when the program ends.
 */
public class Resource extends RandomAccessStream implements DataSink
{
  private final String path;
  private final RandomAccessFile raf;
  private final boolean readOnly;
  private boolean closed = false;

  /** Files of temporary resources, removed when the program ends. */
  private static final java.util.Set<String> temporaryFiles = temporaryFileSet();
  private final String context;

  public Resource(String path, boolean readOnly, boolean singleUser, int flags, String context,
      boolean virtual, boolean temp, boolean writeOnly) throws IOException
  {
    // Arguments are evaluated in order, so existed is read before openFile may create the file.
    this(path, new File(path).exists(), openFile(path), readOnly, context, temp);
  }

  /**
   * Opens the file for reading and writing, or only for reading when it exists and cannot be
   * written. The callers' flags reach this class under differing names (a writable flag lands in
   * readOnly on some paths), so the mode follows the file, not the flag.
   */
  private static RandomAccessFile openFile(String path) throws IOException
  {
    File file = new File(path);
    boolean writable = !file.exists() || file.canWrite();
    return new RandomAccessFile(file, writable ? "rw" : "r");
  }

  /**
   * The temporary flag of the constructor applies only to a file this resource created: an
   * existing file (such as the user's document, which reaches here with the caller's cache flag)
   * is never removed. A temporary file is removed by delete, or when the program ends.
   */
  private Resource(String path, boolean existed, RandomAccessFile raf, boolean readOnly, String context, boolean temp)
  {
    super(raf);
    this.path = path;
    this.raf = raf;
    this.readOnly = readOnly;
    this.context = context;
    if (temp && !existed) {
      temporaryFiles.add(path);
    }
  }

  private static java.util.Set<String> temporaryFileSet()
  {
    final java.util.Set<String> files = java.util.Collections.synchronizedSet(new java.util.LinkedHashSet<String>());
    Runtime.getRuntime().addShutdownHook(new Thread("Resource temporary files")
    {
      @Override
      public void run()
      {
        synchronized (files) {
          for (String f : files) {
            new File(f).delete();
          }
        }
      }
    });
    return files;
  }

  @Override
  public void close() throws IOException
  {
    closed = true;
    super.close();
  }

  /**
   * With true the file is removed when the program ends (or earlier by delete); closing keeps it,
   * since callers read a spooled temporary file again after closing its sink.
   */
  @Override
  public void setTemporary(boolean temporary)
  {
    if (temporary) {
      temporaryFiles.add(path);
    } else {
      temporaryFiles.remove(path);
    }
  }

  @Override
  public String getSourceName()
  {
    return (context != null) ? context : path;
  }

  @Override
  public String getSourcePath()
  {
    return path;
  }

  @Override
  public String getKey()
  {
    return path;
  }

  @Override
  public boolean isReadOnly()
  {
    return readOnly;
  }

  @Override
  public boolean exists(String filePath)
  {
    return new File(filePath).exists();
  }

  /** The file is kept as written; there is no compressed form. */
  @Override
  public void setCompressed(boolean compressed)
  {
  }

  @Override
  public boolean isReady()
  {
    return !readOnly && isWritable();
  }

  @Override
  public void flush() throws IOException
  {
    raf.getFD().sync();
  }

  @Override
  public String getPath()
  {
    return path;
  }

  @Override
  public void writeBytes(byte[] data) throws IOException
  {
    raf.write(data);
  }

  @Override
  public void write(byte[] data, int offset, int length) throws IOException
  {
    raf.write(data, offset, length);
  }

  @Override
  public void writeInts(int[] data) throws IOException
  {
    writeIntRange(data, 0, data.length);
  }

  @Override
  public void writeIntRange(int[] data, int offset, int size) throws IOException
  {
    for (int i = offset; i < offset + size; i++) {
      raf.writeInt(data[i]);
    }
  }

  @Override
  public void writeByte(byte b) throws IOException
  {
    raf.write(b);
  }

  @Override
  public void writeInt(int i) throws IOException
  {
    raf.writeInt(i);
  }

  @Override
  public void writeLong(long l) throws IOException
  {
    raf.writeLong(l);
  }

  /** Writes a length as an int, as writeInt does. */
  @Override
  public void writeLength(int length) throws IOException
  {
    raf.writeInt(length);
  }

  @Override
  public void writeShorts(short[] data, int offset, int length) throws IOException
  {
    for (int i = offset; i < offset + length; i++) {
      raf.writeShort(data[i]);
    }
  }

  @Override
  public BinaryReader openReader() throws IOException
  {
    if (!closed) {
      flush();
    }
    return new RandomAccessStream(new RandomAccessFile(path, "r"));
  }

  /** Closes the resource and removes its file. */
  @Override
  public void delete(String name) throws IOException
  {
    if (!closed) {
      close();
    }
    new File(path).delete();
    temporaryFiles.remove(path);
  }

  @Override
  public String getFile()
  {
    return path;
  }
}

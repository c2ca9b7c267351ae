/*
 * Builds binary data in memory: a DataOutputStream writes big-endian values into a
 * ByteArrayOutputStream, and toByteArray returns what has been written. After close, the write
 * methods throw NullPointerException and toByteArray returns an empty array.
 */
package cysaren;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

final class DataWriter {
  protected ByteArrayOutputStream buffer = null;
  private DataOutputStream dataOut;

  /**
   * Close errors are ignored; both fields are then set to null, so this writer cannot be used
   * again.
   */
  public final void close() {
    try {
      this.buffer.close();
      this.dataOut.close();
    } catch (Exception e) {}
    this.buffer = null;
    this.dataOut = null;
  }

  public DataWriter()
  {
    this.buffer = null;
    this.buffer = new ByteArrayOutputStream();
    this.dataOut = null;
    this.dataOut = new DataOutputStream(this.buffer);
  }

  /**
   * Returns a new empty array instead of null, both after close and when there is no buffer.
   */
  public final byte[] toByteArray() {
    if (this.buffer == null) {
      return new byte[0];
    }
    byte[] d = this.buffer.toByteArray();
    if (d == null) {
      return new byte[0];
    }
    return d;
  }

  public final void writeBytes(byte[] b)
    throws IOException
  {
    if (this.dataOut == null) {
      throw new NullPointerException("{DataWriter} writeBytes error.");
    }
    this.dataOut.write(b);
  }

  public final void writeInt(int v) throws IOException {
    if (this.dataOut == null) {
      throw new NullPointerException("{DataWriter} writeInt error, Stream is null");
    }
    this.dataOut.writeInt(v);
  }

  public final void writeShort(short v) throws IOException {
    if (this.dataOut == null) {
      throw new NullPointerException("{DataWriter} writeInt error, Stream is null");
    }
    this.dataOut.writeShort(v);
  }

  public final void writeUTF(String v) throws IOException {
    if (this.dataOut == null) {
      throw new NullPointerException("{DataWriter} writeInt error, Stream is null");
    }
    this.dataOut.writeUTF(v);
  }
}

/*
 * Wraps a byte array in a DataInputStream and reads big-endian ints, shorts and modified-UTF-8
 * strings from it. After close clears the stream, each read method throws NullPointerException and
 * available reports 0.
 */
package cysaren;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

final class ByteReader {
    private DataInputStream stream = null;

    /**
     * Closing twice does no harm, because the null check skips the second close; any exception
     * from close is swallowed.
     */
    public final void close() {
        try {
            if(this.stream != null) {
                this.stream.close();
            }

            this.stream = null;
        } catch (Exception e) {
            ;
        }

    }

    /**
     * Returns 0 both after close and when the stream throws IOException.
     */
    public final int available() {
        if(this.stream != null) {
            try {
                return this.stream.available();
            } catch (IOException e) {
                return 0;
            }
        } else {
            return 0;
        }
    }

    /**
     * Only data is read from; the name argument is not kept.
     */
    public ByteReader(String name, byte[] data) {
        ByteArrayInputStream input = new ByteArrayInputStream(data);
        this.stream = null;
        this.stream = new DataInputStream(input);
    }

    public final int readInt() throws IOException {
        if(this.stream == null) {
            throw new NullPointerException("readInt error.");
        } else {
            return this.stream.readInt();
        }
    }

    public final short readShort() throws IOException {
        if(this.stream == null) {
            throw new NullPointerException("readShort error.");
        } else {
            return this.stream.readShort();
        }
    }

    public final String readString() throws IOException {
        if (this.stream == null) {
            throw new NullPointerException("readString error.");
        } else {
            return this.stream.readUTF();
        }
    }
}

/*
 * Twelve-byte header, the size held in SIZE. write and read share one order: short type, short
 * flags, int timestamp, int value. Stream errors are swallowed.
 */
package cysaren;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class RecordHeader {
	public static int SIZE = 12;
	short type;
	short flags;
	int timestamp;
	int value;

	public final void write(DataOutputStream dos) {
		try{
			dos.writeShort(type);
			dos.writeShort(flags);
			dos.writeInt(timestamp);
			dos.writeInt(this.value);
		}catch(Exception e){}
	}
	public final void read(DataInputStream dis) {
		try{
			type = dis.readShort();
			flags = dis.readShort();
			timestamp = dis.readInt();
			value = dis.readInt();
		}catch(Exception e){}
	}
}

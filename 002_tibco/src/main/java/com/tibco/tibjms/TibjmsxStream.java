/*
 * Serializes message content into a growable byte array and parses it back, with one cursor
 * (curpos) and one limit (buflen) shared by every read and write method. Writers call ensure to
 * grow the array before advancing curpos; startReading turns the written length into the read
 * limit and rewinds, while startWriting reopens the whole array for writing. On top of big-endian
 * primitives sit a variable-length integer format used as the length prefix for byte arrays,
 * strings and arrays, values tagged by a one-byte type code, dot-separated destination subjects
 * and deflate-compressed blocks. Strings pass through the nested Encoding helper, which maps the
 * stream's charset name to a single-byte table, to UTF-8 or to the platform charset converters. A
 * small static pool lends Inflaters to readCompressed, and printHexData dumps bytes for
 * inspection.
 */
package com.tibco.tibjms;

import java.io.EOFException;
import java.io.PrintStream;
import java.io.Serializable;
import java.io.UTFDataFormatException;
import java.io.UnsupportedEncodingException;
import java.util.LinkedList;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.MessageFormatException;

/***************************************************************************
 *
 * TibjmsxStream class
 *
 * Internal class used for reading and writing raw messages to internal buffers
 *
 ***************************************************************************/

public class TibjmsxStream implements Serializable, Cloneable, TibjmsxConst {

    private static final long serialVersionUID = -8253400451981113126L;

    /**
     * Backing array. The wrapping constructors store the caller's array itself, so writes land in
     * that array until ensure replaces it with a larger copy.
     */
    byte[] buffer = null;	// internal buffer
    /**
     * Cursor limit: the end of readable data while reading, the usable capacity while writing.
     * After startReading or the offset constructor it can be smaller than buffer.length.
     */
    int    buflen = 0;		// total buffer length
    int    curpos = 0;		// current position

    /**
     * Null is treated as UTF-8 by Encoding.getTibjmsEncoding; any name that method does not
     * recognise is handed to the String charset converters as is.
     */
    String encoding = null;	// name of external encoding (null = UTF-8)

    /**
     * Grown on demand and never shrunk; transient, so after deserialization it is null and
     * reallocated on the next string call.
     */
    private transient char[] charbuf = null; // in the write case used for
					     //  String.getChars(). In the read
					     //  case used for decoding
    private transient int _mark = 0;

    /**
     * Starts with 256 bytes of write capacity; ensure grows it as needed.
     */
    public TibjmsxStream() {
	buffer = new byte[256];
	buflen = buffer.length;
    }

    public TibjmsxStream(int startsize) {
	buffer = new byte[startsize];
	buflen = buffer.length;
    }

    /**
     * Wraps the whole array for reading from index 0 to its end.
     */
    public TibjmsxStream(byte[] buf) {
	buffer = buf;
	buflen = buf.length;
    }

    /**
     * Reads a window of the caller's array: offset 10 and size 5 give curpos 10 and buflen 15, so
     * bytes 10 to 14 are readable.
     */
    public TibjmsxStream(byte[] buf, int offset, int size) {
	buffer = buf;
	curpos = offset;
	buflen = offset + size;
    }

    /**
     * Copies the whole backing array along with the limit and cursor. The encoding and the mark
     * are not carried over, so the clone uses the UTF-8 default and mark 0.
     */
    public Object clone() {
	TibjmsxStream stream;

	stream = new TibjmsxStream(buffer.length);
	if (buffer.length > 0)
	    System.arraycopy(buffer, 0, stream.buffer, 0, buffer.length);
	stream.buflen = buflen;
	stream.curpos = curpos;
	return stream;
    }

    public void flush() {
    }

    public void close() {
    }


    /**
     * Bytes left between the cursor and the limit; zero at the end, and it can be read from any
     * state.
     */
    public int available() {
	return buflen - curpos;
    }

    /**
     * Advances at most to the limit. With 5 bytes left, skip(8) moves to the end and returns 5;
     * negative counts do nothing and return 0.
     */
    public int skip(int n) throws EOFException {
	if (n < 0) return 0;

	int avail = buflen - curpos;

	if (avail <= n) {
	    // The skip can't be met. Skip to the end.
	    curpos = buflen;
	    return avail;
	}
	curpos += n;
	return n;
    }

    /**
     * Reads a 2-byte unsigned or a 4-byte signed length at the cursor, then skips that many bytes,
     * clamped at the limit like skip. Any other len is rejected.
     */
    public int skipLength(int len) throws EOFException {
	int value;

	if (len == 2)
	    value = readUnsignedShort();
	else if (len == 4)
	    value = readInt();
	else
	    throw new InternalError("Invalid length " + len
				    + " in skipLength");

	int avail = buflen - curpos;

	if (avail <= value) {
	    // The skip can't be met. Skip to the end.
	    curpos = buflen;
	    return avail;
	}
	curpos += value;
	return value;
    }


    // skips the write and ensures the internal buffer
    void skipWrite(int n) {
	// Reserves n bytes for a later writeIntAt without writing them; writeSubmsg uses it to hold a
	// length slot.
	if (curpos + n > buflen)
	    ensure(n);
	curpos += n;
    }

    public boolean markSupported() {
	return true;
    }

    /**
     * Stores the argument itself as the absolute position that reset returns to, not the current
     * cursor.
     */
    public void mark(int readahead) {
	_mark = readahead;
    }

    public final byte[] getBuffer() {
	return buffer;
    }

    // position of the cursor
    public final int getPosition() {
	return curpos;
    }

    /**
     * No bounds check: the caller must keep newpos between 0 and the limit.
     */
    final void setPosition(int newpos) {
	curpos = newpos;
    }

    // resets the stream to the mark
    public final void reset() {
	curpos = _mark;
    }

    // this function should be called immediately before when the message
    //  is received. The entire received buffer is used for reading.

    public void startReading() {
	// Call after writing: the written length becomes the read limit. Writing 40 bytes and calling
	// this gives buflen 40 and curpos 0.
	buflen = curpos;
	curpos = 0;
	_mark = 0;
    }


    // this function should be called immediately before the message
    //  is sent. The entire allocated buffer is used for writing.
    // curpos indicates the current offset of the correctly written bytes.

    public void startWriting() {
	// Makes the full array capacity writable from position 0, discarding any read limit.
	buflen = buffer.length;
	curpos = 0;
	_mark = 0;
    }

    /**
     * Grows only when curpos + newbytes passes the limit. Requests above 100000 get the exact need
     * plus 2048 bytes; smaller ones double the needed size, so curpos 250 needing 10 bytes yields
     * a 520-byte array.
     */
    final void ensure(int newbytes) {
	if (curpos + newbytes <= buflen)
	    return;

	int newlen;

	// make the buffer large enough
	if (newbytes > 100000)
	    newlen = curpos + newbytes + 2048;
	else
	    newlen = (curpos + newbytes) * 2;

	byte[] newbuf = new byte[newlen];
	// Only the bytes before the cursor are copied, so any data past curpos is lost when the array
	// grows.
	System.arraycopy(buffer, 0, newbuf, 0, curpos);

	buffer = newbuf;
	buflen = newlen;
    }

    public final void write(int v) {
	if (curpos >= buflen) {
	    ensure(1);
	}
	buffer[curpos++] = (byte) v;
    }

    public final void write(byte[] bytes, int offset, int len) {
	// Same argument checks as OutputStream.write; the offset + len < 0 test catches int overflow
	// of the sum.
	if ((offset < 0) || (offset > bytes.length) || (len < 0) ||
	    ((offset + len) > bytes.length) || ((offset + len) < 0)) {
            throw new IndexOutOfBoundsException();
        } else if (len == 0) {
            return;
        }
	ensure(len);
	System.arraycopy(bytes, offset, buffer, curpos, len);
	curpos += len;
    }

    public final void write(byte[] bytes) {
	write(bytes, 0, bytes.length);
    }

    /**
     * Writes a variable-length count then the raw bytes. A null array becomes the single marker
     * byte 0xF0 (count -1) and an empty array the single byte 0, which readBytes maps back to null
     * and an empty array.
     */
    public final void writeBytes(byte[] bytes) {
	if (bytes == null) {
	    // write special value
	    writeVarLong(-1L);
	    return;
	}

	writeVarLong((long) bytes.length);
	if (bytes.length > 0)
	    write(bytes, 0, bytes.length);
    }

    /**
     * Same layout as writeBytes(byte[]) for a slice; the slice bounds are checked by write only
     * when len is positive.
     */
    public final void writeBytes(byte[] bytes, int offset, int len) {
	if (bytes == null) {
	    // write special value
	    writeVarLong(-1L);
	    return;
	}

	writeVarLong((long) len);
	if (len > 0)
	    write(bytes, offset, len);
    }

    public final void writeBoolean(boolean v) {
	if (curpos >= buflen) {
	    ensure(1);
	}
	buffer[curpos++] = (v ? (byte) 1 : (byte) 0);
    }

    public final void writeByte(int v) {
	if (curpos >= buflen) {
	    ensure(1);
	}
	buffer[curpos++] = (byte) v;
    }

    /**
     * Big-endian: 0x1234 becomes 0x12 then 0x34. Only the low 16 bits of v are kept.
     */
    public final void writeShort(int v) {
	if (curpos + 2 > buflen) {
	    ensure(2);
	}
	buffer[curpos++] = (byte) (v >>> 8);
	buffer[curpos++] = (byte) v;
    }

    public final void writeChar(int v) {
	if (curpos + 2 > buflen) {
	    ensure(2);
	}
	buffer[curpos++] = (byte) (v >>> 8);
	buffer[curpos++] = (byte) v;
    }

    /**
     * Moves the cursor past the 4 bytes first, then fills them from the last one backwards, so
     * 0x01020304 is stored as 01 02 03 04.
     */
    public final void writeInt(int v) {
	int i;

	if (curpos + 4 > buflen) {
	    ensure(4);
	}

	curpos += 4;
	for (i = 1; i <= 4; i++) {
	    buffer[curpos-i] = (byte) v;
	    v >>>= 8;
	}
    }

    /**
     * Overwrites 4 bytes at index in big-endian order without moving the cursor; the slot must
     * already lie within the limit.
     */
    public final void writeIntAt(int index, int v) {
	int i;

	if (index + 4 > buflen) {
	    throw new InternalError("bad position in writeIntAt");
	}

	for (i = 1; i <= 4; i++) {
	    buffer[index+4-i] = (byte) v;
	    v >>>= 8;
	}
    }

    /**
     * Same backward fill as writeInt over 8 bytes, giving big-endian order.
     */
    public final void writeLong(long v) {
	int i;

	if (curpos + 8 > buflen) {
	    ensure(8);
	}

	curpos += 8;
	for (i = 1; i <= 8; i++) {
	    buffer[curpos-i] = (byte) v;
	    v >>>= 8;
	}
    }

    public final void writeFloat(float v) {
	writeInt(Float.floatToIntBits(v));
    }

    public final void writeDouble(double v) {
	writeLong(Double.doubleToLongBits(v));
    }

    /**
     * Writes a 2-byte big-endian length followed by the modified UTF-8 bytes from writeUTFString,
     * then goes back to fill the length. "é" becomes 00 02 C3 A9.
     */
    public final void writeUTF(String str) throws UTFDataFormatException {
	int len;
	int headeroff = curpos;

	if (curpos + 2 > buflen)
	    ensure(2 + str.length()*3);

	// Skip the 2-byte length slot; writeUTFString ensures space for the worst-case string body
	// itself.
	curpos += 2;

	try {
	    len = writeUTFString(str);
	}
	catch (UTFDataFormatException e) {
	    // Rewind past the length slot too, so a failed write leaves the cursor where the call
	    // started.
	    curpos = headeroff;
	    throw e;
	}

	// write string length at the beginning
	buffer[headeroff++] = (byte) ((len >>> 8) & 0xff);
	buffer[headeroff]   = (byte) (len & 0xff);
    }

    /**
     * Encodes the string as modified UTF-8 at the cursor and returns the byte count, without any
     * length prefix. Characters 1 to 0x7F take one byte, up to 0x7FF two, the rest three.
     */
    public final int writeUTFString(String str) throws UTFDataFormatException {
	int len = str.length();
	int headeroff = curpos;
	char ch;
	int i;

	// Three bytes per char is the worst case, so this one ensure covers every branch in the loop
	// below.
	if (curpos + len*3 > buflen)
	    ensure(len*3);

	if (charbuf == null || charbuf.length < len) {
	    charbuf = new char[(len == 0) ? 16 : len];
	}

	str.getChars(0, len, charbuf, 0);

	i = 0;
	while (i < len) {
	    ch = charbuf[i++];

	    // The lower bound of 1 sends char 0 to the two-byte branch, producing C0 80 so the output
	    // never holds a zero byte.
	    if ((ch >= 0x0001) && (ch <= 0x007F)) {
                buffer[curpos++] = (byte) ch;
            } else if (ch > 0x07FF) {
                buffer[curpos++] = (byte) (0xE0 | ((ch >> 12) & 0x0F));
                buffer[curpos++] = (byte) (0x80 | ((ch >>  6) & 0x3F));
                buffer[curpos++] = (byte) (0x80 | ((ch >>  0) & 0x3F));
            } else {
                buffer[curpos++] = (byte) (0xC0 | ((ch >>  6) & 0x1F));
                buffer[curpos++] = (byte) (0x80 | ((ch >>  0) & 0x3F));
            }
        }

	// check the length
	len = curpos - headeroff;
	// The length must fit the 2-byte prefix written by writeUTF; on overflow the cursor is rewound
	// to where the string began.
	if (len > 65535) {
	    curpos = headeroff;
	    throw new UTFDataFormatException("String is too long");
	}

	return len;
    }

    /**
     * Writes a string with a variable-length prefix in the stream's encoding; null input is
     * rejected rather than encoded.
     */
    public final int writeString(String str) throws JMSException {
	return writeString(str, false);
    }

    public final int writeString(String str, boolean forceASCII) 
	throws JMSException {
	if (str == null)
	    throw new JMSException("null parameter");
	return writeString(str, 0, str.length(), forceASCII);
    }

    /**
     * Variant that always works in ASCII with a UTF-8 fallback, ignoring the encoding field. With
     * forceASCII the varlong prefix is the char count plus 2 instead of plus 1.
     */
    public final int writeStringOld(String str, int offset, int l, 
			       boolean forceASCII) throws JMSException {
	int len = l;
	int headeroff = curpos;
	int i = 0;
	boolean ascii = true;
	char ch;

	if (charbuf == null || charbuf.length < len) {
	    charbuf = new char[(len == 0) ? 16 : len];
	}

	// The prefix is written before the characters are scanned, since the ASCII path fills bytes
	// directly after it.
	str.getChars(offset, offset+l, charbuf, 0);

	if (!forceASCII) {
	    writeVarLong((long) len+1);
	}
	else {
	    writeVarLong((long) len+2);
	}

	if (curpos + len+2 > buflen)
	    ensure(len+2);

	while (i < len) {
	    ch = charbuf[i++];

	    if ((ch == 0) || (ch > 127)) {
		ascii = false;
		break;
	    }
	    else {
		buffer[curpos++] = (byte)ch;
	    }
	}

	if (ascii) {
	    // now set the null
	    buffer[curpos++] = 0;

	    // everything is filled
	    return curpos - headeroff;
	}

	// we have to use non-ascii, container length is set incorrectly
	// for now, just try to convert to UTF-8
	byte bytes[];

	try {
	    bytes = str.getBytes("UTF8");
	    // The prefix was sized in chars, so rewind to the start and write UTF-8 bytes with a new
	    // byte-count prefix.
	    curpos = headeroff;

	    writeVarLong((long) bytes.length+1);
	    write(bytes);

	    // always write the terminating 0 onto the buffer
	    this.writeByte(0);
	} 
	catch (UnsupportedEncodingException e) {
	    curpos = headeroff;
	    throw new JMSException("Error occurred encoding the message");
	}

	return curpos - headeroff;
    }

    /**
     * Layout is count, bytes, then a 0 terminator, where count is the byte length plus 1 (a
     * varlong) or, with forceASCII, plus 2 in a single byte. With the UTF-8 default, "abc" becomes
     * 04 61 62 63 00 and 5 is returned; forced, the first byte is 05.
     */
    public final int writeString(String str, int offset, int l,
				 boolean forceASCII) throws JMSException {
	int tibjmsenc = Encoding.getTibjmsEncoding(encoding);
	int len = l;
	int headeroff = curpos;
	int i = 0;
	boolean ascii = true;
	char ch;
	String newenc = null;

	// Known charsets are converted char by char into the array; unknown names skip to the
	// String.getBytes path below.
	if (tibjmsenc != -1) {
	    if (charbuf == null || charbuf.length < len) {
		charbuf = new char[(len == 0) ? 16 : len];
	    }

	    str.getChars(offset, offset+l, charbuf, 0);

	    if (!forceASCII) {
		writeVarLong((long) len+1);
	    }
	    else {
		// A forced token's count is one byte, so more than 127 chars cannot be stored.
		if (len > 127)
		    throw new InvalidDestinationException("destination token longer than 127");
		writeByte((byte) (len+2));
	    }

	    // Room for one byte per char plus the terminator; the single-byte charsets never need
	    // more.
	    if (curpos + len+2 > buflen)
		ensure(len+2);

	    // Under UTF-8 only bytes 1 to 127 can be copied as is; a 0 or wider char ends the fast
	    // path.
	    if (tibjmsenc == Encoding.TIBJMS_ENCODING_UTF_8) {
		while (i < len) {
		    ch = charbuf[i++];

		    if ((ch == 0) || (ch > 127)) {
			ascii = false;
			break;
		    }
		    else {
			buffer[curpos++] = (byte)ch;
		    }
		}
	    }
	    else {
		// convert ch to byte per tibjmsenc
		while (i < len) {
		    ch = charbuf[i++];
		    // Single-byte charsets map every char; unmappable ones become '?', so ascii stays true
		    // and the loop always completes.
		    buffer[curpos++] = Encoding.charToByte(ch, tibjmsenc);
		}
	    }

	    if (ascii) {
		// now set the null
		buffer[curpos++] = 0;

		// everything is filled
		return curpos - headeroff;
	    }

	    // we have to use non-ascii, container length is set incorrectly
	    // for now, just try to convert to UTF-8
	    newenc = "UTF8";
	}
	else {
	    // An unrecognised charset name is handed directly to String.getBytes; an unsupported name
	    // ends in the MessageFormatException below.
	    newenc = encoding;
	}

	byte bytes[] = null;

	try {
	    if (!forceASCII) {
		bytes = str.getBytes(newenc);
		// The prefix written above counted chars, not bytes, so rewind and rewrite it from the
		// encoded byte length. "é" under UTF-8 gives 03 C3 A9 00.
		curpos = headeroff;

		writeVarLong((long) bytes.length+1);
		write(bytes);
	    }
	    else {
		// A forced token may be a slice of a longer subject, so only that slice is encoded.
		if (offset == 0 && l == str.length())
		    bytes = str.getBytes(newenc);
		else
		    bytes = str.substring(offset, offset+l).getBytes(newenc);

		len = bytes.length;

		// Repeats the 127 limit on the encoded byte length, which can exceed the char count.
		if (forceASCII && len > 127)
		    throw new InvalidDestinationException("destination token longer than 127");

		curpos = headeroff;

		// use length byte hack
		writeByte((byte) len + 2);
		write(bytes);
	    }

	    // always write the terminating 0 onto the buffer
	    writeByte(0);
	} 
	catch (UnsupportedEncodingException e) {
	    curpos = headeroff;
	    throw new MessageFormatException("Invalid encoding '" 
					     + newenc + "'");
	}

	return curpos - headeroff;
    }


    /**
     * Returns the next byte as 0 to 255, or -1 at the limit without throwing.
     */
    public final int read() {
	if (curpos < buflen)
	    return (buffer[curpos++] & 0xff);
	return -1;
    }

    /**
     * Copies up to len bytes, fewer near the limit; returns -1 when nothing is left and 0 for len
     * 0.
     */
    public int read(byte[] bytes, int offset, int len) {
	if (bytes == null) {
	    throw new NullPointerException();
	} else if ((offset < 0) || (offset > bytes.length) || (len < 0) ||
		   ((offset + len) > bytes.length) || ((offset + len) < 0)) {
	    throw new IndexOutOfBoundsException();
	}

	if (curpos >= buflen) {
	    return -1;
	} else if (curpos + len > buflen) {
	    len = buflen - curpos;
	}
	if (len <= 0) {
	    return 0;
	}

	System.arraycopy(buffer, curpos, bytes, offset, len);
	curpos += len;
	return len;
    }

    /**
     * All-or-nothing: throws EOFException without moving the cursor if fewer than b.length bytes
     * remain.
     */
    public final void readFully(byte[] b) throws EOFException {
	int len = b.length;
	if (len <= 0) return;
	if (curpos + len > buflen)
	    throw new EOFException();
	System.arraycopy(buffer, curpos, b, 0, len);
	curpos += len;
    }

    public final void readFully(byte[] b, int off, int len) throws EOFException {
	if (len <= 0) return;
	if (curpos + len > buflen)
	    throw new EOFException();
	System.arraycopy(buffer, curpos, b, off, len);
	curpos += len;
    }

    /**
     * Reads the varlong count written by writeBytes: -1 gives null, 0 an empty array, and a count
     * above the remaining bytes throws EOFException before any allocation.
     */
    public final byte[] readBytes() throws EOFException {
	long length6 = readVarLong();
	int len;

	if (length6 == -1)
	    return null;

	if (length6 == 0)
	    return new byte[0];

	if (length6 < 0 || length6 > buflen - curpos)
	    throw new EOFException();
	len = (int) length6;
	byte[] bytes = new byte[len];
	System.arraycopy(buffer, curpos, bytes, 0, len);
	curpos += len;
	return bytes;
    }


    /**
     * Moves past one writeBytes value. The cursor is checked against the limit before it moves.
     */
    public final void skipBytes() throws EOFException {
	long length6 = readVarLong();
	int len;

	if (length6 == -1)
	    return;

	if (length6 == 0)
	    return;

	len = (int) length6;
	if (curpos + len > buflen)
	    throw new EOFException();
	curpos += len;
    }

    public final int readUnsignedByte() throws EOFException {
	if (curpos >= buflen)
	    throw new EOFException();
	return buffer[curpos++] & 0xff;
    }

    public final boolean readBoolean() throws EOFException {
	if (curpos >= buflen)
	    throw new EOFException();
	return buffer[curpos++] != 0;
    }

    public final byte readByte() throws EOFException {
	if (curpos >= buflen)
	    throw new EOFException();
	return buffer[curpos++];
    }

    /**
     * The high byte is sign-extended by the shift, but the cast to char keeps only the low 16
     * bits, so the result is exact.
     */
    public final char readChar() throws EOFException {
	if (curpos + 2 > buflen) {
	    throw new EOFException();
	}
	return (char) ((buffer[curpos++] << 8) + (buffer[curpos++] & 0xff));
    }

    public final short readShort() throws EOFException {
	if (curpos + 2 > buflen) {
	    throw new EOFException();
	}
	return (short) ((buffer[curpos++] << 8) + (buffer[curpos++] & 0xff));
    }

    public final int readUnsignedShort() throws EOFException {
	if (curpos + 2 > buflen) {
	    throw new EOFException();
	}
	// The mask drops the sign extension of the high byte, giving 0 to 65535.
	return (((buffer[curpos++] << 8) + (buffer[curpos++] & 0xff)) & 0xffff);
    }

    public final int readInt() throws EOFException {
	if (curpos + 4 > buflen) {
	    throw new EOFException();
	}
	// Only the top byte keeps its sign; the lower three are masked so their sign bits do not leak
	// upward.
	return (int) ((buffer[curpos++] << 24) +
		      ((buffer[curpos++] << 16) & 0x00ff0000) +
		      ((buffer[curpos++] << 8) & 0x0000ff00) +
		      (buffer[curpos++] & 0x000000ff));
    }

    public final long readLong() throws EOFException {
	long h, l;

	h = (long) readInt();
	// The low word is masked to 32 unsigned bits so a negative low half cannot set the high bits
	// in the OR below.
	l = (long) readInt() & 0x000000000ffffffffL;

	return h << 32 | l;
    }

    public final float readFloat() throws EOFException {
	return Float.intBitsToFloat(readInt());
    }

    public final double readDouble() throws EOFException {
	return Double.longBitsToDouble(readLong());
    }

    /**
     * Reads the 2-byte length written by writeUTF and decodes that many bytes.
     */
    public final String readUTF() throws EOFException, UTFDataFormatException {
	int len = readUnsignedShort();
	return readUTFString(len);
    }

    /**
     * Decodes exactly nbytes of modified UTF-8 and requires the last sequence to end at that
     * boundary. The char buffer needs at most nbytes slots because every char uses at least one
     * byte.
     */
    public final String readUTFString(int nbytes) 
	throws EOFException, UTFDataFormatException {
	int c;

	if (curpos + nbytes > buflen) {
	    throw new EOFException();
	}

	int off = 0;
	int end = curpos + nbytes;

	// to be safe, allocate at least 'len' length unicode charbuf
	if (charbuf == null || charbuf.length < nbytes) {
	    charbuf = new char[(nbytes == 0) ? 16 : nbytes];
	}

	while (curpos < end) {
	    int c1, c2, c3;

	    c = buffer[curpos++] & 0xFF;

	    // The high nibble picks the form: 0 to 7 single byte, 12 or 13 a two-byte lead, 14 a
	    // three-byte lead; 8 to 11 are stray continuation bytes and 15 is not produced by
	    // writeUTFString.
	    switch (c >> 4) {
	    case 0: case 1: case 2: case 3: case 4: case 5: case 6: case 7:
		// 0xxxxxxx
		charbuf[off++] = (char) c;
		break;
	    case 12: case 13:
		// 110x xxxx 10xx xxxx
		if (curpos+1>end)
		    throw new UTFDataFormatException();
		c2 = buffer[curpos++];
		if ((c2 & 0xC0) != 0x80)
		    throw new UTFDataFormatException();
		charbuf[off++] = (char) (((c & 0x1F) << 6) |
					 ((c2 & 0x3F) << 0));
		break;
	    case 14:
		// 1110 xxxx 10xx xxxx 10xx xxxx
		if (curpos+2>end)
		    throw new UTFDataFormatException();
		c2 = buffer[curpos++];
		c3 = buffer[curpos++];
		if (((c2 & 0xC0) != 0x80) || ((c3 & 0xC0) != 0x80))
		    throw new UTFDataFormatException();
		charbuf[off++] = (char) (((c & 0x0F) << 12) |
					 ((c2 & 0x3F) << 6)  |
					 ((c3 & 0x3F) << 0));
		break;
	    default:
		// 10xx xxxx, 1111 xxxx
		throw new UTFDataFormatException();
	    }
	}

	// A sequence that crosses end throws inside the switch, so this holds after the loop.
	if (curpos != end)
	    throw new UTFDataFormatException();

	return new String(charbuf,0,off);
    }

    /**
     * Returns null instead of throwing when the charset name is not supported, letting callers
     * rewind and raise their own exception.
     */
    final String _cs(byte[] buf, int off, int len, String cs) {
	String out = null;
	try {
	    out = new String(buf, off, len, cs);
	}
	catch (UnsupportedEncodingException e) {
	}
	return out;
    }

    public final String readString() throws EOFException, JMSException {
	return readString(false);
    }

    /**
     * Counterpart of writeStringOld: ASCII fast path, otherwise UTF-8 decoding, always ignoring
     * the encoding field.
     */
    public final String readStringOld(boolean forceASCII) throws EOFException, JMSException {
	int headeroff = curpos;
	boolean latin = false;

	int len6 = (int) readVarLong();
	int len;

	if (len6 == -1)
	    return null;

	// length is one more for forced ascii
	if (forceASCII)
	    len6--;

	// empty string has the length of 1
	if (len6 == 1) {
	    readByte();
	    return "";
	}

	len = len6;

	if (curpos + len > buflen)
	    throw new EOFException();
	int off = curpos;

	// to be safe, allocate at least 'len' length unicode charbuf
	if (charbuf == null || charbuf.length < len) {
	    charbuf = new char[(len == 0) ? 16 : len];
	}

	// check whether everything can be converted
	int i = 0;
	int c;

	while (i < len - 1) {
	    c = buffer[curpos++] & 0xff;
	    // cannot handle non-latin characters, bail on this
	    if (c == 0 || c > 127) {
		latin = true;
		break;
	    }
	    
	    charbuf[i++] = (char) c;
	}

	if (!latin)  {
	    curpos++;
	    len--;

	    return new String(charbuf, 0, len);

	}

	// to reach here, we encountered a non-ASCII or 0 character
	curpos = off + len;
	String out = _cs(buffer, off, len-1, "UTF8");
	if (out == null) {
	    curpos = headeroff;
	    throw new JMSException("Error occurred decoding the message");
	}
	return out;
    }


    /**
     * Reads the layout writeString produces. The stored count includes the terminator, so "abc"
     * arrives as 4 (or 5 when forced, decremented to 4), three chars are decoded and the 0 is
     * skipped.
     */
    public final String readString(boolean forceASCII) throws EOFException, JMSException {
	int tibjmsenc = Encoding.getTibjmsEncoding(encoding);
	int headeroff = curpos;
	boolean latin = false;

	// A forced token's count is one unsigned byte, so the -1 null marker exists only for the
	// varlong form.
	long len6 = forceASCII? 
	    readUnsignedByte() : (int) readVarLong();
	int len;

	if (!forceASCII) {
	    if (len6 == -1)
		return null;
	}

	// length is one more for forced ascii
	if (forceASCII)
	    len6--;

	// empty string has the length of 1
	if (len6 == 1) {
	    // A count of 1 means the string is just its terminator; reading it keeps the cursor
	    // aligned for the next value.
	    readByte();
	    return "";
	}

	len = (int) len6;

	// The count covers the terminator, so the whole string and its 0 must lie within the limit.
	if (curpos + len > buflen)
	    throw new EOFException();
	int off = curpos;

	String newenc = null;

	if (tibjmsenc != -1) {
	    // to be safe, allocate at least 'len' length unicode charbuf
	    if (charbuf == null || charbuf.length < len) {
		charbuf = new char[(len == 0) ? 16 : len];
	    }

	    // check whether everything can be converted
	    int i = 0;
	    int c;

	    // Under UTF-8 the bytes are copied as chars until a 0 or a byte above 127 appears; such a
	    // string is decoded again from off below.
	    if (tibjmsenc == Encoding.TIBJMS_ENCODING_UTF_8) {
		while (i < len - 1) {
		    c = buffer[curpos++] & 0xff;
		    // cannot handle non-latin characters, bail on this
		    if (c == 0 || c > 127) {
			latin = true;
			break;
		    }
	    
		    charbuf[i++] = (char) c;
		}
	    }
	    else {
		// convert bytes to char according to tibjmsenc
		while (i < len - 1) {
		    // Single-byte charsets decode every byte, so this path never falls back to the String
		    // decoder.
		    c = buffer[curpos++] & 0xff;
		    charbuf[i] = Encoding.byteToChar((byte)c, tibjmsenc);
		    i++;
		}
	    }

	    if (!latin)  {
		// Skip the terminator and drop it from the count, which leaves the number of chars
		// decoded.
		curpos++;
		len--;

		return new String(charbuf, 0, len);

	    }

	    // we encountered a non-ASCII or 0 character, bail to UTF8
	    newenc = "UTF8";
	}
	else {
	    newenc = this.encoding;
	}

	// The cursor may have stopped partway through the string, so set it past the terminator before
	// decoding the len - 1 data bytes.
	curpos = off + len;
	String out = _cs(buffer, off, len-1, newenc);

	if (out == null) {
	    curpos = headeroff;
	    throw new MessageFormatException("Error occurred decoding the message or encoding '" 
					     + newenc + "' not supported");
	}
	return out;
    }

    /**
     * Decodes the format of writeVarLong from its first byte: 0xF0 is -1, a clear top bit is a
     * 7-bit value, prefix 10 a 14-bit value in two bytes, prefix 110 a 29-bit value in four bytes,
     * else the low nibble counts the big-endian bytes that follow. Bytes 81 2C decode to 0x812C &
     * 0x3FFF = 300.
     */
    public long readVarLong() throws EOFException {
	int a;
	short s;

	if (curpos >= buflen)
	    throw new EOFException();

	a = buffer[curpos];

	// Tested first because 0xF0 would otherwise match the final multi-byte form.
	if ((byte) a == (byte) 0xF0) {
	    // NULL value
	    curpos++;
	    return -1;
	}

	if (((byte) a & (byte) 0x80) == (byte) 0x00) {
	    curpos++;
	    return (long) a;
	}

	// The first byte is read again as part of the 16-bit value; the mask strips the 10 prefix.
	if (((byte) a & (byte) 0x40) == (byte) 0x00) {
	    if (curpos + 2 > buflen)
		throw new EOFException();
	    
	    s = (short) ((buffer[curpos++] << 8) + (buffer[curpos++] & 0xff));
	    return (long)(s & 0x3fff);
	}

	// C0 01 86 A0 masked with 0x1FFFFFFF gives 100000.
	if (((byte) a & (byte) 0x20) == (byte) 0x00) {
	    if (curpos + 4 > buflen)
		throw new EOFException();
	    
	    long val = (int) ((buffer[curpos++] << 24) +
			      ((buffer[curpos++] << 16) & 0x00ff0000) +
			      ((buffer[curpos++] << 8) & 0x0000ff00) +
			      (buffer[curpos++] & 0x000000ff));
	    return (long) (val & 0x1FFFFFFF);
	}

	long val = 0;

	// The lead byte holds only the count, so the cursor steps over it before the value bytes are
	// read.
	int nbytes = a & 0x0F;
	curpos++;

	if (curpos + nbytes > buflen)
	    throw new EOFException();
	    
	int i;

	for (i = 0; i < nbytes; i++) {
	    val = val << 8 | (buffer[curpos++] & 0xFF);
	}

	return val;
    }



    /**
     * Picks the shortest form: up to 0x7F one byte, up to 0x3FFF two bytes with prefix 10, up to
     * 0x1FFFFFFF four bytes with prefix 110, else a 0xE0|n byte and n value bytes. -1 is the only
     * negative accepted and becomes 0xF0; 300 becomes 81 2C.
     */
    public final void writeVarLong(long val) {

	if (val == -1) {
	    // special case -1 -> F0
	    if (curpos >= buflen) {
		ensure(1);
	    }
	    buffer[curpos++] = (byte) 0xF0;
	    return;
	}

	if (val < 0)
	    throw new InternalError("Can not pack negative long value");

	// up to 7 bit value
	if (val <= 0x7F) {
	    if (curpos >= buflen) {
		ensure(1);
	    }
	    buffer[curpos++] = (byte) val;
	    return;
	}

	// up to 14 bit value
	if (val <= 0x3FFF) {
	    int a;
	    if (curpos + 2 > buflen) {
		ensure(2);
	    }

	    a = 0x8000 | (int) val;
	    buffer[curpos++] = (byte) (a >>> 8);
	    buffer[curpos++] = (byte) a;

	    return;
	}

	// up to 29 bit value
	if (val <= 0x1FFFFFFF) {
	    if (curpos + 4 > buflen) {
		ensure(4);
	    }

	    int i;

	    // set two MSB
	    val |= 0xC0000000;
	    // Same backward fill as writeInt, so the 110 prefix bits end up in the first byte.
	    curpos += 4;

	    for (i = 1; i <= 4; i++) {
		buffer[curpos-i] = (byte) val;
		val >>>= 8;
	    }

	    return;
	}

	// others
	if (curpos + 9 > buflen) {
	    ensure(9);
	}

	// Counts the significant bytes from the top: 2^32 gives n = 5, written as E5 01 00 00 00 00.
	long mask = 0xFF00000000000000L;
	int nwrite = 8;
	int i;

	for (i = 0; i < 8; i++) {
	    if ((val & mask) != 0)
		break;
	    mask >>>= 8;
	    nwrite--;
	}

	buffer[curpos++] = (byte) (0xE0 | nwrite);
	curpos += nwrite;

	for (i = 1; i <= nwrite; i++) {
	    buffer[curpos-i] = (byte) val;
	    val >>>= 8;
	}
    }


    /**
     * Writes val in a form at least oldlen bytes wide, so a slot reserved earlier can be
     * overwritten in place. writeForcedVarLong(0, 2) writes 80 00, which still reads back as 0; an
     * oldlen above 4 uses the 0xE0 form with oldlen - 1 value bytes.
     */
    public final void writeForcedVarLong(long val, int oldlen) {

	if (val == -1 && oldlen == 1) {
	    // special case -1 -> F0
	    if (curpos >= buflen) {
		ensure(1);
	    }
	    buffer[curpos++] = (byte) 0xF0;
	    return;
	}

	// Negatives are refused, and -1 is written as 0xF0 only when oldlen is 1.
	if (val < 0)
	    throw new InternalError("Can not pack negative long value");

	// up to 7 bit value
	if (val <= 0x7F && oldlen <= 1) {
	    if (curpos >= buflen) {
		ensure(1);
	    }
	    buffer[curpos++] = (byte) val;
	    return;
	}

	// up to 14 bit value
	if (val <= 0x3FFF && oldlen <= 2) {
	    int a;
	    if (curpos + 2 > buflen) {
		ensure(2);
	    }

	    a = 0x8000 | (int) val;
	    buffer[curpos++] = (byte) (a >>> 8);
	    buffer[curpos++] = (byte) a;

	    return;
	}

	// up to 29 bit value
	if (val <= 0x1FFFFFFF && oldlen <= 4) {
	    if (curpos + 4 > buflen) {
		ensure(4);
	    }

	    int i;

	    // set two MSB
	    val |= 0xC0000000;
	    curpos += 4;

	    for (i = 1; i <= 4; i++) {
		buffer[curpos-i] = (byte) val;
		val >>>= 8;
	    }

	    return;
	}

	// others
	if (curpos + oldlen > buflen) {
	    ensure(oldlen);
	}

	int i, nwrite = oldlen - 1;

	buffer[curpos++] = (byte) (0xE0 | nwrite);
	curpos += nwrite;

	for (i = 1; i <= nwrite; i++) {
	    buffer[curpos-i] = (byte) val;
	    val >>>= 8;
	}
    }


    /**
     * Byte count writeVarLong would use for val: 1, 2, 4, or the significant byte count plus one,
     * so 2^32 needs 6.
     */
    public final int getVarLongLength(long val) {

	if (val == -1)
	    return 1;

	if (val < 0)
	    throw new InternalError("Can not pack negative long value");

	// up to 7 bit value
	if (val <= 0x7F)
	    return 1;

	// up to 14 bit value
	if (val <= 0x3FFF)
	    return 2;

	// up to 29 bit value
	if (val <= 0x1FFFFFFF)
	    return 4;

	// others

	long mask = 0xFF00000000000000L;
	int nwrite = 8;
	int i;

	for (i = 0; i < 8; i++) {
	    if ((val & mask) != 0)
		break;
	    mask >>>= 8;
	    nwrite--;
	}

	return nwrite + 1;
    }


    // writes an array as a value, not field
    public void writeArray(Object o, int type) throws JMSException {

	short[] sa = null;
	int[] ia = null;
	long[] la = null;
	float[] fa = null;
	double[] da = null;
	int len, i;

	// Each case writes the payload size in bytes, not the element count, followed by the elements
	// in big-endian order; readArray divides that size by the element width.
	switch(type) {
	case 12: { // array of short
	    sa = (short[]) o;
	    len = sa.length;
	    writeVarLong(len * 2);
	    for (i=0; i < len; i++)
		writeShort(sa[i]);
	    break;
	}
	case 13: { // array of int
	    ia = (int[]) o;
	    len = ia.length;
	    writeVarLong(len * 4);
	    for (i=0; i < len; i++)
		writeInt(ia[i]);
	    break;
	}
	case 14: { // array of long
	    la = (long[]) o;
	    len = la.length;
	    writeVarLong(len * 8);
	    for (i=0; i < len; i++)
		writeLong(la[i]);
	    break;
	}
	case 15: { // array of float
	    fa = (float[]) o;
	    len = fa.length;
	    writeVarLong(len * 4);
	    for (i=0; i < len; i++)
		writeFloat(fa[i]);
	    break;
	}
	case 16: { // array of double
	    da = (double[]) o;
	    len = da.length;
	    writeVarLong(len * 8);
	    for (i=0; i < len; i++)
		writeDouble(da[i]);
	    break;
	}
	default:
	    throw new JMSException("Invalid array type");
	}
    }

    // reads an array as a value, not as field
    public Object readArray(int type) throws JMSException, EOFException {

	short[] sa = null;
	int[] ia = null;
	long[] la = null;
	float[] fa = null;
	double[] da = null;
	int len, i, vallen;

	// The stored size is in bytes and must fit in the remaining data before any array is
	// allocated.
	long llen = readVarLong();

	if (llen > Integer.MAX_VALUE)
	    throw new JMSException("Invalid array encoding or array is too long");
	if (llen > buflen - curpos)
	    throw new EOFException();
	vallen = (int) llen;

	switch(type) {
	case 12: // array of short
	    // Twelve bytes for type 13 give three ints; each element read still checks the limit
	    // itself.
	    len = vallen/2;
	    sa = new short[len];
	    for (i=0; i < len; i++)
		sa[i] = readShort();
	    return sa;
	case 13: // array of int
	    len = vallen/4;
	    ia = new int[len];
	    for (i=0; i < len; i++)
		ia[i] = readInt();
	    return ia;
	case 14: // array of long
	    len = vallen/8;
	    la = new long[len];
	    for (i=0; i < len; i++)
		la[i] = readLong();
	    return la;
	case 15: // array of float
	    len = vallen/4;
	    fa = new float[len];
	    for (i=0; i < len; i++)
		fa[i] = readFloat();
	    return fa;
	case 16: // array of double
	    len = vallen/8;
	    da = new double[len];
	    for (i=0; i < len; i++)
		da[i] = readDouble();
	    return da;
	default:
	    throw new JMSException("Invalid array type in the message body");
	}
    }

    // reads a submessage
    public Object readSubmsg(int type) throws JMSException, EOFException {		
	// Only map (11) and stream (18) messages nest. The new message reads its own body from this
	// stream at the cursor, which it advances.
	TibjmsMessage m = null;

	switch (type) {
	case 11: // map message
	    m = new TibjmsMapMessage();
	    break;
	case 18: // stream message
	    m = new TibjmsStreamMessage();
	    break;
	default:
	    throw new JMSException("invalid submessage type");
	}

	m.readBody(this, false);

	return m;
    }

    // writes a submessage
    public void writeSubmsg(TibjmsMessage m) throws JMSException {
	// Reserves a 4-byte slot, lets the message write its body, then stores the body length,
	// excluding the slot, in it.
	int headeroff = curpos;

	skipWrite(4);
	int topos = curpos;

	m.writeBody(this, false);

	// ...and now write the length
	writeIntAt(headeroff, curpos - topos);
    }

    // writes a long in the smallest space and returns the length of 
    // the data
    public int writeTypedLong(long val) throws JMSException {
	// Writes a type byte then the value in the narrowest unsigned width and returns the total
	// size: 300 becomes 04 01 2C and 3 is returned. The tags are the codes readObject uses for
	// byte, short, int and long.
	if (val < 0)
	    throw new JMSException("Negative typed numeric");
	
	if (val <= 0xFF) {
	    writeByte(2);
	    writeByte((byte) val);
	    return 1+1;
	}

	if (val <= 0xFFFF) {
	    writeByte(4);
	    writeShort((short) val);
	    return 1+2;
	}
	
	if (val <= 0xFFFFFFFFL) {
	    writeByte(5);
	    writeInt((int) val);
	    return 1+4;
	}

	writeByte(6);
	writeLong(val);
	return 1+8;
    }

    /**
     * Reads the tags written by writeTypedLong as unsigned values; any tag other than 2, 4 or 5 is
     * read as an 8-byte long.
     */
    public long readTypedLong() throws JMSException, EOFException {
	long ret = 0;
	int ftype = readUnsignedByte();
	
	if (ftype == 2) {
	    ret = readUnsignedByte();
	}
	else if (ftype == 4) {
	    ret = readUnsignedShort();
	}
	else if (ftype == 5) {
	    // unsigned int needs long
	    ret = ((long) readInt()) & 0x00000000FFFFFFFFL;
	}
	else {
	    ret = readLong();
	}

	return ret;
    }

    // write an object to the stream
    public void writeObject(Object value, int type, boolean includetype) throws JMSException {
	// 255 means the type is taken from the value
	if (type == 255) {
	    // Type 255 asks for the type to be derived from the value, first from the field type and
	    // then from the extended type.
	    type = TibjmsMessage.getFieldType(value);
	    if (type == 255)
		type = TibjmsMessage.getExtendedType(value);
	}

	if (includetype) {
	    if (curpos >= buflen) {
		ensure(1);
	    }

	    // The tag byte is written only when the caller wants the value self-describing; readObject
	    // and skipObject expect it.
	    buffer[curpos++] = (byte) type;
	}

	switch (type) {

	case 0: // null
	    break;

	case 1:
	    writeBoolean(((Boolean)value).booleanValue());
	    break;

	case 2:
	    writeByte(((Byte)value).byteValue());
	    break;

	case 3:
	    writeChar(((Character)value).charValue());
	    break;

	case 4:
	    writeShort(((Short)value).shortValue());
	    break;

	case 5:
	    writeInt(((Integer)value).intValue());
	    break;

	case 6:
	    writeLong(((Long)value).longValue());
	    break;

	case 7:
	    writeFloat(((Float)value).floatValue());
	    break;

	case 8:
	    writeDouble(((Double)value).doubleValue());
	    break;

	case 9: {
	    writeString((String) value);
	    break;
	}

	case 10: {
	    writeBytes((byte[]) value);
	    break;
	}

	case 11: // map message
	    writeSubmsg((TibjmsMessage) value);
	    break;

	case 18: // stream message
	    writeSubmsg((TibjmsMessage) value);
	    break;

	case 12:
	case 13:
	case 14:
	case 15:
	case 16:
	    writeArray(value, type);
	    break;

	default:
	    throw new JMSException("Invalid value of class " + value.getClass().getName());
	}
    }

    // reads an object from the stream
    public Object readObject() throws EOFException, JMSException {
	// Reads the one-byte type tag, then the value in the layout writeObject produces for that tag;
	// tag 17 is a bare varlong.
	int type = readUnsignedByte();
	String str = null;

	switch (type) {
	case 0:
	    return null;
	case 1:
	    return new Boolean(readBoolean());
	case 2:
	    return new Byte(readByte());
	case 3:
	    return new Character(readChar());
	case 4:
	    return new Short(readShort());
	case 5:
	    return new Integer(readInt());
	case 6:
	    return new Long(readLong());
	case 7:
	    return new Float(readFloat());
	case 8:
	    return new Double(readDouble());
	case 9:
	    str = readString();
	    return str;
	case 10:
	    return readBytes();
	case 11:
	    return readSubmsg(11);
	case 12:
	case 13:
	case 14:
	case 15:
	case 16:
	    return readArray(type);
	case 17: // variable length long
	    return new Long(readVarLong());
	case 18:
	    return readSubmsg(18);
	default:
	    throw new JMSException("Corrupted message buffer",
				   "Unrecognized object type in the message body");
	}
    }


    // object value is known and just should be skipped
    public void skipObject() throws EOFException, JMSException {
	// Fixed-width types are skipped by size; strings, byte arrays, arrays and nested messages have
	// to be parsed to find their end.
	int type = readUnsignedByte();

	switch (type) {
	case 0:
	    return;

	case 1:
	    skip(1);
	    return;

	case 2:
	    skip(1);
	    return;
	case 3:
	    skip(2);
	    return;

	case 4:
	    skip(2);
	    return;

	case 5:
	    skip(4);
	    return;

	case 6:
	    skip(8);
	    return;

	case 7:
	    skip(4);
	    return;

	case 8:
	    skip(8);
	    return;

	case 9:
	    readString();
	    return;

	case 10:
	    skipBytes();
	    return;

	case 11:
	    readSubmsg(11);
	    return;

	case 12:
	case 13:
	case 14:
	case 15:
	case 16:
	    readArray(type);
	    return;

	case 17: // variable length long
	    readVarLong();
	    return;

	case 18:
	    readSubmsg(18);
	    return;

	default:
	    throw new JMSException("Corrupted message buffer",
				   "Unrecognized object type in the message body");
	}
    }


    final int writeRvHeader() {
	// Stores the header at the start of the array with the current cursor, the number of bytes
	// written so far, as its length.
	return writeRvHeader(0, curpos);
    }

    final int writeRvHeader(int offset, int len) {
	int i;
	// Packs the length into the high 32 bits and the fixed ID into the low 32, so the big-endian
	// fill places the length first and the ID second, as readRvHeader expects. The cursor does not
	// move.
	long val = 0x9955eeaaL | (((long) len) << 32);

	if (offset + 8 > buflen) {
	    ensure(8);
	}

	offset += 8;
	for (i = 1; i <= 8; i++) {
	    buffer[offset-i] = (byte) val;
	    val >>>= 8;
	}
	return len;
    }

    /**
     * Reads the 4-byte length and the 4-byte ID; a wrong ID is reported as a corrupted buffer.
     */
    final int readRvHeader() throws EOFException, JMSException {
	// first 4 bytes are length
	int ret = readInt();

	// next 4 bytes must be the ID
	int id = readInt();

	if (id != 0x9955eeaa)
	    throw new JMSException("Corrupted message buffer", "Invalid message header");
	return ret;
    }

    /**
     * Returns the number of bytes skipped, 8 or fewer at the limit, not the stored length.
     */
    final int skipRvHeader() throws EOFException {
	// just skip and return the length
	return skip(8);
    }

    final void writeDestination(TibjmsDestination dest) throws JMSException {
	// Tag byte 0 for null, 2 for a topic, 1 for a queue, followed by the subject; any other
	// destination class is rejected.
	if (dest == null) {
	    writeByte(0);
	}
	else if (dest instanceof TibjmsTopic) {
	    writeByte(2);
	    writeRvSubject(dest.getAddress());
	}
	else if (dest instanceof TibjmsQueue) {
	    writeByte(1);
	    writeRvSubject(dest.getAddress());
	}
	else {
	    throw new JMSException("Can not serialize: invalid destination object");
	}
    }

    final TibjmsDestination readDestination() throws EOFException, JMSException {
	
	// Tags match writeDestination; the subject is rebuilt from its tokens and wrapped in the
	// matching class.
	int type = readUnsignedByte();

	switch (type) {
	case 0:
	    return null;

	case 1: // queue
	    return new TibjmsQueue(readRvSubject());

	case 2: // topic
	    return new TibjmsTopic(readRvSubject());

	default:
	    throw new JMSException("Corrupted message buffer",
				   "Unrecognized destination type in the message body");
	}
    }

    final void writeRvSubject(String subj) throws JMSException {
	int i, j, count, len, headpos;

	// ensure we have some space
	if (curpos+6 >= buflen)
	    ensure(6);
	
	// A null subject is just a 2-byte zero length, which readRvSubject turns back into null.
	if (subj == null) {
	    // just write the 0 length and return
	    writeShort(0);
	    return;
	}

	count = 0;
	len = subj.length();
	i = 0;

	int start = curpos;

	// remember position for length
	headpos = curpos + 2;
	// Leave room for the 2-byte total length and the 1-byte token count before the tokens.
	curpos += 3;

	// Each dot-separated piece becomes a forced string token. "a.bc" gives 03 61 00 and 04 62 63
	// 00 after the 3-byte header, 10 bytes in all, so the header reads 00 0A 02; a trailing dot
	// adds no token.
	while (i >= 0 && i < len) {
	    count++;
	    j = subj.indexOf('.',i);
	    if (j < 0) {
		// no more separators, write the last token
		writeString(subj, i, len-i, true);
		break;
	    }
	    else {
		// write the token
		writeString(subj, i, j-i, true);
		i = j+1;
	    }
	}

	// Only the low 8 bits of the token count are stored.
	buffer[headpos] = (byte) count;
	len = curpos-start;

	// The total includes the 3 header bytes and must fit in 255, even though two bytes hold it.
	if (len > 0xFF)
	    throw new InvalidDestinationException("destination name too long"); 

	// now write length
	buffer[start]   = (byte) (len >>> 8);
	buffer[start+1] = (byte) len;
    }

    String readRvSubject() throws EOFException, JMSException {
	// Reads the total length only to spot null and size the builder; the token count drives the
	// loop, and tokens are joined with dots.
	int len = readUnsignedShort();

	if (len == 0)
	    return null;

	// now the number of items
	int count = readUnsignedByte(); 

	StringBuffer string = new StringBuffer(len);
	int i;

	for (i = 0; i < count; i++) {
	    String token = readString(true);
	    if (string.length() > 0)
		string.append(".");
	    string.append(token);
	}

	return new String(string);
    }



    /**
     * Compresses with a temporary Deflater; a null array takes the false return path without
     * writing.
     */
    boolean writeCompressed(byte[] bytes) {
	if (bytes == null)
	    return writeCompressed(null, 0, 0);
	return writeCompressed(bytes, 0, bytes.length);
    }

    boolean writeCompressed(byte[] bytes, int offset, int len) {
	return writeCompressed((Deflater) null, bytes, offset, len);
    }

    /**
     * Creates the session's Deflater on first use and keeps it there, so later calls with the same
     * session reuse it.
     */
    boolean writeCompressed(TibjmsSession session, byte[] bytes, int offset, int len) {
	Deflater d = null;
	if (session != null) {
	    if (session._deflater == null)
		session._deflater = new Deflater(Deflater.DEFAULT_COMPRESSION);
	    d = session._deflater;
	}

	return writeCompressed(d, bytes, offset, len);
    }

    /**
     * On success the stream holds the uncompressed length, the compressed length padded to the
     * same varlong width, then the deflate output, and true is returned. When compression does not
     * pay off the cursor goes back to where it started and false is returned, leaving the caller
     * to write the data another way.
     */
    boolean writeCompressed(Deflater d, byte[] bytes, int offset, int l) {
	boolean writtencomp = false;
	int compresslen = 0;

	if (offset < 0 || l < 0)
	    throw new IllegalArgumentException();

	if (bytes == null)
	    return false;

	int actuallen = l;

	int startpos = curpos;

	if (l > 0) {
	    // first, reserve space for the actual length
	    writeVarLong(actuallen);
	    // The compressed length will be smaller than the original, so reserving the original's
	    // varlong width lets it be written in place later.
	    int clen_len = getVarLongLength(actuallen);

	    // this marks the size of the compressed space
	    int clen_pos = curpos;
	    writeForcedVarLong(0, clen_len);

	    // now do the compression
	    int compress_pos = curpos;

	    boolean localdef = false;

	    if (d == null) {
		d = new Deflater(Deflater.DEFAULT_COMPRESSION);
		localdef = true;
	    }

	    // Output room of about the input size plus slack: 1000 input bytes reserve 1269.
	    int deflatelen = (int) (actuallen * 1.001) + 12 + 256;
	    ensure(deflatelen);
			
	    d.setInput(bytes, offset, l);
	    d.finish();

	    compresslen = d.deflate(buffer, curpos, deflatelen);

	    // A caller's Deflater is reset for reuse; one created here is ended to free its native
	    // memory.
	    if (!localdef)
		d.reset();
	    else
		d.end();

	    // Compression must save more than the length slot plus one byte: with 1000 input bytes and
	    // a 2-byte slot, 300 compressed bytes are kept while 998 are not.
	    if (compresslen > 0 &&
		compresslen + clen_len + 1 < actuallen) {
		// we wrote actual data, deflate worked
		writtencomp = true;
		curpos = clen_pos;
		writeForcedVarLong(compresslen, clen_len);
		curpos = compress_pos + compresslen;
	    }
	    else {
		// reset, write as is
		curpos = startpos;
		writtencomp = false;
	    }
	}
	else {
	    // write as is
	    curpos = startpos;
	    writtencomp = false;
	}

	return writtencomp;
    }

    /**
     * Marks an Inflater as owned by the pool, so _returnInflater can tell pooled instances from
     * temporary ones.
     */
    static class CInf {
	Inflater inflater = null;
    }

    /**
     * Guards the pool list and the count of pooled Inflaters created, which never exceeds the
     * maximum below.
     */
    private static Object _inflaterLock = new Object();
    private static LinkedList _inflaters = new LinkedList();
    private static final int _max_inflater_count = 7;
    private static int _inflater_count = 0;

    /**
     * The first seven calls each create a pooled Inflater; after that a free pooled one is reused,
     * and when none is free a bare Inflater is returned for one-time use.
     */
    private static final Object _getInflater() {
	CInf c;

	synchronized(_inflaterLock) {
	    if (_inflater_count < _max_inflater_count) {
		c = new CInf();
		c.inflater = new Inflater();
		++_inflater_count;
		return (Object) c;
	    }
	    
	    if (_inflaters.size() > 0) {
		c = (CInf) _inflaters.removeFirst();
		return (Object) c;
	    }
	}

	return (Object) new Inflater();
    }

    /**
     * Bare Inflaters are ended; pooled ones are reset and put back in the list under the lock.
     */
    private static final void _returnInflater(Object o) {
	CInf c;

	if (o instanceof Inflater) {
	    (( Inflater) o).end();
	}
	else {
	    synchronized(_inflaterLock) {
		c = (CInf) o;
		c.inflater.reset();
		_inflaters.add(c);
	    }
	}
    }


    /**
     * Reads the layout writeCompressed produces: the uncompressed length, the compressed length,
     * then the deflate data. The result must inflate to exactly the first length or EOFException
     * is thrown.
     */
    byte[] readCompressed() throws EOFException {
	long inflatelen = 0;
	byte[] outbuffer = null;

	// when we're called, the position is at the unpacked length
	long len6 = readVarLong();

	if (len6 == -1)
	    return null; // null value

	// A zero uncompressed length is followed by an ordinary length-prefixed byte array.
	if (len6 == 0) { // no data
	    return readBytes();
	}

	if (len6 < 0 || len6 > Integer.MAX_VALUE)
	    throw new EOFException("Corrupt message"); // corrupt

	// starting reading real length
	int inlen_abs = 0;

	try {
	    inflatelen = (int) readVarLong();

	    // there should never be -1 here
	    if (inflatelen == -1)
		return null;

	    // uncompressed data of length 0
	    if (inflatelen == 0)
		return new byte[0];

	    // the number of bytes we have to pass into inflater
	    inlen_abs = (int) inflatelen;

	    // The compressed bytes must lie entirely within the limit before they are handed to the
	    // Inflater.
	    if (inflatelen < 0 || inflatelen > buflen - curpos)
		throw new EOFException();

	    // now do the decompression
	    Object inflater_o = _getInflater();
	    Inflater inflater;

	    if (inflater_o instanceof Inflater)
		inflater = (Inflater) inflater_o;
	    else
		inflater = ((CInf) inflater_o).inflater;

	    inflater.setInput(buffer, curpos, inlen_abs);

	    // the place to inflate to
	    curpos += inlen_abs;
	    int outsize = (int) len6;
	    // Starts at four times the compressed size plus 256, capped at the expected size; 500
	    // compressed bytes for 10000 give 2256, growing to 4512, 9024 and finally 10000.
	    outbuffer = new byte[(int) Math.min(len6, (long) inlen_abs * 4 + 256)];

	    int outlen = 0;
	    while (outlen < outsize) {
		// Doubling is capped at the expected size, so a full-length result fills its array
		// exactly.
		if (outlen == outbuffer.length) {
		    int newsize = (int) Math.min((long) outsize,
						 (long) outbuffer.length * 2);
		    byte[] newbuf = new byte[newsize];
		    System.arraycopy(outbuffer, 0, newbuf, 0, outlen);
		    outbuffer = newbuf;
		}
		int n = inflater.inflate(outbuffer, outlen,
					 outbuffer.length - outlen);
		// No output means the Inflater needs more input than the block holds; the length check
		// below then rejects the result.
		if (n == 0)
		    break;
		outlen += n;
	    }

	    _returnInflater(inflater_o);

	    if (outlen != len6)
		throw new EOFException("Corrupt message"); // corrupt
	}
	catch (DataFormatException dfe) {
	    throw new EOFException("Corrupt message"); // corrupt
	}

	// outbuffer must contain decompressed data
	return outbuffer;
    }

    /**
     * Hex digits indexed by nibble value.
     */
    private static final char[] hexchars = { '0', '1', '2', '3',
					     '4', '5', '6', '7',
					     '8', '9', 'A', 'B',
					     'C', 'D', 'E', 'F' };
    
    public static void printHexData(byte[] data) {
	printHexData(System.err, data);
    }

    public static void printHexData(PrintStream o, byte[] data) {
	if (data == null) {
	    o.println("[null byte array]");
	    return;
	}

	printHexData(o, data, 0, data.length);
    }


    public static void printHexData(byte[] data, int offset, int len) {
	printHexData(System.err, data, offset, len);
    }

    /**
     * Pads the byte count with zeros to five digits and appends ": ", so 16 becomes "00016: ".
     */
    private static String _getOffsetStr(int offset) {
	String os = String.valueOf(offset);

	while (os.length() < 5)
	    os = "0" + os;
	os += ": ";
	
	return os;
    }

    // prints a 'xxd' printout format of data onto the given stream
    public static void printHexData(PrintStream o, byte[] data, 
				    int offset, int len) {
	int i;

	if (data == null) {
	    o.println("[null byte array]");
	    return;
	}

	if (data.length == 0) {
	    o.println("[zero length byte array]");
	    return;
	}

	if (len < 0 || offset < 0 || offset+len > data.length) {
	    o.println("[invalid offset and length parameters]");
	    return;
	}

	int bytesprinted = 0;
	
	o.print(_getOffsetStr(bytesprinted));
	
	// A space follows every fourth byte and a new line with its count label every sixteenth, so 20
	// bytes print one full line and a second line of four; a length that is a multiple of 16 ends
	// with a label holding no bytes.
	for (i = 0; i < len; i++) {
	    int val = data[offset + i] & 0xFF;
	    o.print(hexchars[val >> 4] + "" + hexchars[val & 0x0F]);
	    bytesprinted++;
	    if (i != 0 && ((i % 4) == 3))
		o.print(' ');
	    if (i != 0 && ((i % 16) == 15)) {
		o.println("");
		o.print(_getOffsetStr(bytesprinted));
	    }
	}

	o.println("");
    }

    /**
     * Maps a charset name to a small code and converts single chars and bytes for the single-byte
     * charsets. UTF-8 and unknown names are handled by the string methods of the stream, not here.
     */
    static class Encoding {

	static final int TIBJMS_ENCODING_UNKNOWN      = -1;
	static final int TIBUMS_ENCODING_ASCII        = 0;
	static final int TIBJMS_ENCODING_LATIN_1      = 1;
	static final int TIBJMS_ENCODING_CP1252       = 2;
	static final int TIBJMS_ENCODING_UTF_8        = 8;
	static final int TIBJMS_ENCODING_LATIN_9      = 9;

	/**
	 * Written for chars a single-byte charset cannot represent; decoding uses U+FFFD for bytes
	 * with no assigned char.
	 */
	private final static byte _QUEST = 0x3F;
	private final static char   _FFFD  = (char) 0xFFFD;

	/**
	 * Only 7-bit chars pass; all others become '?'.
	 */
	private final static byte chartobyte_ASCII(char c) {
	    if (c <= 127)
		return (byte) c;
	    return _QUEST;
	}

	/**
	 * Bytes with the top bit set have no ASCII char and become U+FFFD.
	 */
	private final static char bytetochar_ASCII(byte b) {
	    if ((b & 0x80) == 0)
		return (char) b;
	    return _FFFD;
	}

	/**
	 * Chars up to 255 are stored as their own code; wider ones become '?'.
	 */
	private final static byte chartobyte_8859_1(char c) {
	    if (c <= 255)
		return (byte) c;
	    return _QUEST;
	}

	private final static char bytetochar_8859_1(byte b) {
	    return (char) (b & 0xFF);
	}

	/**
	 * Chars below 0x80 and from 0xA0 to 0xFF keep their code; the 0x80 to 0x9F controls become
	 * '?', and a fixed set of wider chars maps into that range per the switch.
	 */
	private final static byte chartobyte_cp1252(char c) {
	    if (c <= 0x007F)
		return (byte) c;

	    if (c >= 0x00A0 && c <= 0x00FF)
		return (byte) c;

	    if (c >= 0x0080 && c <= 0x009F)
		return _QUEST;

	    switch (c) {
	    case 0x20AC: return (byte) 0x80;
	    case 0x201A: return (byte) 0x82;
	    case 0x0192: return (byte) 0x83;
	    case 0x201E: return (byte) 0x84;
	    case 0x2026: return (byte) 0x85;
	    case 0x2020: return (byte) 0x86;
	    case 0x2021: return (byte) 0x87;
	    case 0x02C6: return (byte) 0x88;
	    case 0x2030: return (byte) 0x89;
	    case 0x0160: return (byte) 0x8a;
	    case 0x2039: return (byte) 0x8b;
	    case 0x0152: return (byte) 0x8c;
	    case 0x017D: return (byte) 0x8e;
	    case 0x2018: return (byte) 0x91;
	    case 0x2019: return (byte) 0x92;
	    case 0x201C: return (byte) 0x93;
	    case 0x201D: return (byte) 0x94;
	    case 0x2022: return (byte) 0x95;
	    case 0x2013: return (byte) 0x96;
	    case 0x2014: return (byte) 0x97;
	    case 0x02DC: return (byte) 0x98;
	    case 0x2122: return (byte) 0x99;
	    case 0x0161: return (byte) 0x9a;
	    case 0x203A: return (byte) 0x9b;
	    case 0x0153: return (byte) 0x9c;
	    case 0x017E: return (byte) 0x9e;
	    case 0x0178: return (byte) 0x9f;
	    }

	    return _QUEST;
	}
	
	/**
	 * Bytes outside 0x80 to 0x9F decode to the char of the same value; inside that range the
	 * switch gives the char or U+FFFD for unassigned bytes.
	 */
	private final static char bytetochar_cp1252(byte b) {
	    int ub = b & 0xFF;

	    // most bytes are fine...
	    if (ub <= 0x7F || ub >= 0xA0)
		return ((char) ub);

	    switch (ub) {
	    case 0x80: return (char) 0x20AC;
	    case 0x81: return _FFFD;
	    case 0x82: return (char) 0x201A;
	    case 0x83: return (char) 0x0192;
	    case 0x84: return (char) 0x201E;
	    case 0x85: return (char) 0x2026;
	    case 0x86: return (char) 0x2020;
	    case 0x87: return (char) 0x2021;
	    case 0x88: return (char) 0x02C6;
	    case 0x89: return (char) 0x2030;
	    case 0x8a: return (char) 0x0160;
	    case 0x8b: return (char) 0x2039;
	    case 0x8c: return (char) 0x0152;
	    case 0x8d: return _FFFD;
	    case 0x8e: return (char) 0x017D;
	    case 0x8f: return _FFFD;
	    case 0x90: return _FFFD;
	    case 0x91: return (char) 0x2018;
	    case 0x92: return (char) 0x2019;
	    case 0x93: return (char) 0x201C;
	    case 0x94: return (char) 0x201D;
	    case 0x95: return (char) 0x2022;
	    case 0x96: return (char) 0x2013;
	    case 0x97: return (char) 0x2014;
	    case 0x98: return (char) 0x02DC;
	    case 0x99: return (char) 0x2122;
	    case 0x9a: return (char) 0x0161;
	    case 0x9b: return (char) 0x203A;
	    case 0x9c: return (char) 0x0153;
	    case 0x9d: return _FFFD;
	    case 0x9e: return (char) 0x017E;
	    case 0x9f: return (char) 0x0178;
	    }

	    return _FFFD;
	}

	/**
	 * Below 0xA4 chars keep their code. Codes at the eight positions this charset reassigns become
	 * '?', the chars listed map to those positions, other chars up to 0xFF keep their code, and
	 * the rest become '?'.
	 */
	private final static byte chartobyte_8859_15(char c) {
	    if (c < 0xA4)
		return (byte) c;

	    switch (c) {
	    case 0xA4: return (byte) _QUEST;
	    case 0xA6: return (byte) _QUEST;
	    case 0xA8: return (byte) _QUEST;
	    case 0xB4: return (byte) _QUEST;
	    case 0xB8: return (byte) _QUEST;
	    case 0xBC: return (byte) _QUEST;
	    case 0xBD: return (byte) _QUEST;
	    case 0xBE: return (byte) _QUEST;
	    case 0x0152: return (byte) 0xBC; // OE
	    case 0x0153: return (byte) 0xBD; // oe
	    case 0x0160: return (byte) 0xA6; // S caron
	    case 0x0161: return (byte) 0xA8; // s caron
	    case 0x0178: return (byte) 0xBE; // Y umlaut
	    case 0x017D: return (byte) 0xB4; // Z caron
	    case 0x017E: return (byte) 0xB8; // z caron
	    case 0x20AC: return (byte) 0xA4; // euro
	    }

	    if (c <= 0xFF)
		return (byte) c;
	    else
		return (byte) _QUEST;
	}

	/**
	 * Inverse of chartobyte_8859_15: the eight reassigned bytes decode per the switch, all others
	 * to the char of the same value.
	 */
	private final static char bytetochar_8859_15(byte b) {
	    int ub = (int) (b & 0xFF);

	    switch (ub) {
	    case 0xA4: return (char) 0x20AC;
	    case 0xA6: return (char) 0x0160;
	    case 0xA8: return (char) 0x0161;
	    case 0xB4: return (char) 0x017D;
	    case 0xB8: return (char) 0x017E;
	    case 0xBC: return (char) 0x0152;
	    case 0xBD: return (char) 0x0153;
	    case 0xBE: return (char) 0x0178;
	    }
	    
	    return (char) ub;
	}


	/**
	 * A null name means UTF-8; matching is exact and case-sensitive except the Latin suffix tests,
	 * and an unknown name returns -1.
	 */
	static int getTibjmsEncoding(String csname) {
	    if (csname == null)
		return TIBJMS_ENCODING_UTF_8; // the default value

	    if (csname.equals("US-ASCII") || csname.equals("ASCII"))
		return TIBUMS_ENCODING_ASCII;

	    if (csname.equals("Cp1252"))
		return TIBJMS_ENCODING_CP1252;

	    if (csname.endsWith("8859-1") || csname.endsWith("8859_1"))
		return TIBJMS_ENCODING_LATIN_1;

	    if (csname.endsWith("8859-15") || csname.endsWith("8859_15"))
		return TIBJMS_ENCODING_LATIN_9;

	    if (csname.equals("UTF8") || csname.equals("UTF-8"))
		return TIBJMS_ENCODING_UTF_8;

	    return TIBJMS_ENCODING_UNKNOWN;
	}

	/**
	 * Called only for the single-byte codes; UTF-8 or an unknown code reaching here throws.
	 */
	static byte charToByte(char c, int tibjmsenc) throws JMSException {
	    switch (tibjmsenc) {
	    case TIBUMS_ENCODING_ASCII:   return chartobyte_ASCII(c);
	    case TIBJMS_ENCODING_LATIN_1: return chartobyte_8859_1(c);
	    case TIBJMS_ENCODING_CP1252:  return chartobyte_cp1252(c);
	    case TIBJMS_ENCODING_LATIN_9: return chartobyte_8859_15(c);
	    }

	    throw new JMSException("Unsupported encoding specified");
	}


	/**
	 * Same dispatch as charToByte for decoding; other codes throw.
	 */
	static char byteToChar(byte b, int tibjmsenc) throws JMSException {
	    switch (tibjmsenc) {
	    case TIBUMS_ENCODING_ASCII:   return bytetochar_ASCII(b);
	    case TIBJMS_ENCODING_LATIN_1: return bytetochar_8859_1(b);
	    case TIBJMS_ENCODING_CP1252:  return bytetochar_cp1252(b);
	    case TIBJMS_ENCODING_LATIN_9: return bytetochar_8859_15(b);
	    }

	    throw new JMSException("Unsupported encoding specified");
	}	
    }
}

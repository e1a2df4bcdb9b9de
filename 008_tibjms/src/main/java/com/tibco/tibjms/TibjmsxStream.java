/*
 * Serializes and parses message content in one growable byte array, covering big-endian
 * primitives, a variable-length integer form, length-prefixed byte arrays and strings in a
 * configurable character encoding, typed values, numeric arrays, nested messages, destinations and
 * deflate-compressed bodies. One cursor, curpos, serves both directions and buflen bounds it:
 * writers grow the array through ensure, while readers compare against buflen and throw
 * EOFException, many of them first putting curpos back where the value began. A written stream
 * becomes a readable one through startReading, which makes the end of the written data the limit
 * and rewinds to zero; startWriting rewinds to refill the whole array. Compressed reads borrow
 * inflaters from a static pool that every instance shares under one lock, and the nested Encoding
 * class supplies the single-byte character conversions used by the string methods.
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

/**
 * Java serialization keeps buffer, buflen, curpos and encoding; the transient scratch array and
 * mark come back as null and zero in a deserialized copy.
 */
public class TibjmsxStream implements Serializable, Cloneable, TibjmsxConst
{
    private static final long serialVersionUID = -8253400451981113126L;

    /**
     * Backing array; ensure swaps in a larger copy, so a reference obtained earlier from getBuffer
     * stops seeing new writes once the stream grows.
     */
    byte[] buffer = null;
    /**
     * Exclusive limit for curpos: while writing it is the array length, after startReading it is
     * the end of the written data, and the slice constructor sets it to offset plus size.
     */
    int buflen = 0;
    /**
     * Next byte to read or write; the sequential read and write methods advance it by the bytes
     * they consume or produce.
     */
    int curpos = 0;
    /**
     * Character set name used by writeString and readString; null selects UTF-8 through
     * Encoding.getTibjmsEncoding.
     */
    String encoding = null;
    
    /**
     * Scratch array reused by the string methods instead of allocating on each call; it only ever
     * grows.
     */
    private transient char[] charbuf = null;
    /**
     * Absolute position that reset returns to.
     */
    private transient int _mark = 0;

    public TibjmsxStream() {
	buffer = new byte [ 256 ];
	buflen = buffer.length;
    }

    public TibjmsxStream(int length) {
	buffer = new byte [ length ];
	buflen = buffer.length;
    }

    /**
     * Wraps the caller's array without copying, so reading covers its whole length and writes go
     * straight into it until ensure replaces it.
     */
    public TibjmsxStream(byte[] buffer) {
	this.buffer = buffer;
	buflen = buffer.length;
    }

    /**
     * Wraps a slice of the caller's array without copying: reading starts at offset and stops at
     * offset+size, e.g. offset 10 and size 5 allow bytes 10 through 14.
     */
    public TibjmsxStream(byte[] buffer, int offset, int size) {
	this.buffer = buffer;
	curpos = offset;
	buflen = offset+size;
    }

    /**
     * The copy gets the whole backing array, including bytes past buflen, plus both positions; its
     * mark, scratch array and encoding start at their defaults.
     */
    public Object clone() {
	TibjmsxStream res = new TibjmsxStream(buffer.length);

	if (buffer.length > 0)
	    System.arraycopy(buffer, 0, res.buffer, 0, buffer.length);

	res.buflen = buflen;
	res.curpos = curpos;
	return res;
    }

    /**
     * Nothing is held outside the array, so flush and close have no work to do.
     */
    public void flush() {
    }

    public void close() {
    }

    public int available() {

	return (buflen - curpos);
    }

    /**
     * Negative counts skip nothing; a count past the end stops at buflen and returns the bytes
     * actually skipped, e.g. buflen 10, curpos 7 and n 5 leave curpos at 10 and return 3.
     */
    public int skip(int n) throws EOFException {

	if (n < 0)
	    return 0;
	int adv = buflen - curpos;
	if (adv <= n) {
	    curpos = buflen;
	    return adv;
	}
	curpos += n;
	return n;
    }

    /**
     * Reads a 2-byte unsigned or 4-byte signed length prefix and skips that many bytes, clamped at
     * the end like skip; any other width is an InternalError, and a negative 4-byte length raises
     * EOFException after the prefix has been consumed.
     */
    public int skipLength(int ml) throws EOFException {

	int n;
	if (ml==2) {
	    n = readUnsignedShort();
	}
	else if (ml==4) {
	    n = readInt();
	}
	else throw new InternalError("Invalid length "+ml+" in skipLength");

	if (n < 0)
	    throw new EOFException();
	int adv = buflen - curpos;
	if (adv <= n) {
	    curpos = buflen;
	    return adv;
	}
	curpos += n;
	return n;
    }

    /**
     * Reserves nn bytes without writing them, leaving whatever the array already held there;
     * writeSubmsg uses it to hold a length that writeIntAt fills in afterwards.
     */
    void skipWrite(int nn) {

	if ((curpos + nn) > buflen) {
	    ensure(nn);
	}
	curpos += nn;
    }

    public boolean markSupported() {
	return true;
    }

    /**
     * The argument is taken as the absolute position reset will restore, not as a read-ahead
     * limit, so a caller wanting to come back here passes the current position.
     */
    public void mark(int rl) {

	_mark = rl;
    }

    public final byte[] getBuffer() {

	return buffer;
    }

    public final int getPosition() {
	return curpos;
    }

    /**
     * No bounds check; a position at or past buflen makes the next read report end of data.
     */
    final void setPosition(int n) {
	curpos = n;
    }

    public final void reset() {

	curpos = _mark;
    }

    /**
     * Call after writing: the written end becomes the read limit and both cursor and mark return
     * to zero, so a write followed by startReading reads back exactly what was written.
     */
    public void startReading() {
	buflen = curpos;
	curpos = 0;
	_mark = 0;
    }

    /**
     * Rewinds for a fresh write with the whole array as capacity; old bytes stay in place until
     * overwritten.
     */
    public void startWriting() {
	buflen = buffer.length;
	curpos = 0;
	_mark = 0;
    }

    /**
     * Grows the array when amount bytes will not fit at curpos: small requests double the needed
     * size, while requests over 100000 bytes add only 2048 spare, e.g. curpos 200 with amount 100
     * gives 600 bytes and curpos 200 with amount 200000 gives 202248. Only the bytes before curpos
     * are copied into the new array.
     */
    final void ensure(int amount) {

	if ((curpos + amount) <= buflen)
	    return;

	int len;
	if (amount > 100000)
	    len = curpos + amount + 2048;
	else len = (curpos + amount) * 2;

	byte[] tmp = new byte [ len ];
	System.arraycopy(buffer, 0, tmp, 0, curpos);
	buffer = tmp;
	buflen = buffer.length;
    }

    /**
     * Stores the low 8 bits of b.
     */
    public final void write(int b) {

	if (curpos >= buflen)
	    ensure(1);

	buffer[curpos++] = (byte)b;
    }

    /**
     * Same argument rules as OutputStream.write; the (o + l) < 0 test catches int overflow of the
     * sum, and a zero length returns without touching the array.
     */
    public final void write(byte b[], int o, int l) {

	if ((o < 0) ||
	    (o > b.length) ||
	    (l < 0) ||
	    ((o + l) > b.length) ||
	    ((o + l) < 0)) {
	    throw new IndexOutOfBoundsException();
	} else if (l == 0) {
	    return;
	}

	ensure(l);
	System.arraycopy(b, o, buffer, curpos, l);
	curpos += l;
    }

    final public void write(byte b[]) {
	write(b, 0, b.length);
    }

    /**
     * Length-prefixed byte array: a varlong byte count, then the bytes, with null written as the
     * one-byte -1 form so readBytes can return null again; an empty array is just the prefix 0.
     */
    final public void writeBytes(byte b[]) {

	if (b == null)
	{
	    writeVarLong(-1);  // -1L
	    return;
	}

	writeVarLong(b.length);

	if (b.length > 0)
	    write(b, 0, b.length);
    }

    /**
     * Same layout for a slice; off and len must lie inside b, otherwise write throws after the
     * prefix is already in the buffer.
     */
    final public void writeBytes(byte b[], int off, int len) {

	if (b == null)
	{
	    writeVarLong(-1);  // -1L
	    return;
	}

	writeVarLong(len);

	if (len > 0)
	    write(b, off, len);
    }

    final public void writeBoolean(boolean b) {

	if (curpos >= buflen) {
	    ensure(1);
	}

	// True is stored as 1 and false as 0; readBoolean accepts any nonzero byte as true.
	buffer[curpos++] = (b == false ? (byte)0x00 : (byte)0x01);
    }

    final public void writeByte(int v) {

	if (curpos >= buflen) {
	    ensure(1);
	}

	buffer[curpos++] = (byte)v;
    }

    /**
     * Big-endian, high byte first, e.g. 0x1234 gives 12 34; bits above 16 are dropped.
     */
    final public void writeShort(int v) {

	if ((curpos + 2) > buflen) {
	    ensure(2);
	}

	buffer[curpos++] = (byte)(v >>> 8);
	buffer[curpos++] = (byte)(v);
    }

    /**
     * Same two-byte layout as writeShort, read back by readChar.
     */
    final public void writeChar(int v) {

	if ((curpos + 2) > buflen) {
	    ensure(2);
	}

	buffer[curpos++] = (byte)(v >>> 8);
	buffer[curpos++] = (byte)(v);
    }

    /**
     * Big-endian, e.g. 0x01020304 is stored as 01 02 03 04.
     */
    final public void writeInt(int v) {

	if ((curpos + 4) > buflen) {
	    ensure(4);
	}

	buffer[curpos++] = (byte)(v >> 24);
	buffer[curpos++] = (byte)(v >> 16);
	buffer[curpos++] = (byte)(v >> 8);
	buffer[curpos++] = (byte)(v);
    }

    /**
     * Overwrites four bytes at an earlier position without moving curpos, to patch a reserved
     * length; the position must already lie within buflen since nothing is grown here.
     */
    public final void writeIntAt(int at, int v) {

	if ((at + 4) > buflen)
	    throw new InternalError("bad position in writeIntAt");

	buffer[at++] = (byte)(v >> 24);
	buffer[at++] = (byte)(v >> 16);
	buffer[at++] = (byte)(v >> 8);
	buffer[at++] = (byte)(v);
    }

    /**
     * Writes the high 32 bits and then the low 32 bits, each big-endian, after one capacity check
     * for all eight bytes.
     */
    final public void writeLong(long v) {

	if ((curpos + 8) > buflen) {
	    ensure(8);
	}

	int v1 = (int)(v >> 32);
	int v2 = (int)(v);

	buffer[curpos + 0] = (byte)(v1 >> 24);
	buffer[curpos + 1] = (byte)(v1 >> 16);
	buffer[curpos + 2] = (byte)(v1 >> 8);
	buffer[curpos + 3] = (byte)(v1);

	buffer[curpos + 4] = (byte)(v2 >> 24);
	buffer[curpos + 5] = (byte)(v2 >> 16);
	buffer[curpos + 6] = (byte)(v2 >> 8);
	buffer[curpos + 7] = (byte)(v2);

	curpos += 8;
    }

    /**
     * Stores the IEEE bit pattern; negative zero survives a round trip, while floatToIntBits
     * collapses every NaN to the canonical one.
     */
    final public void writeFloat(float v) {

	writeInt(Float.floatToIntBits(v));
    }

    final public void writeDouble(double v) {

	writeLong(Double.doubleToLongBits(v));
    }

    /**
     * DataOutput-style string: a 2-byte byte count followed by the modified UTF-8 body. The count
     * is unknown until the body is encoded, so two bytes are skipped first and patched afterwards;
     * a body over 65535 bytes puts curpos back at the start and rethrows.
     */
    final public void writeUTF(String str) throws UTFDataFormatException
    {
	int saved = curpos;

	// Only grows when the prefix itself does not fit; writeUTFString makes its own room for the
	// body.
	if ((curpos + 2) > buflen) {
	    ensure(2 + (str.length()*3));
	}

	curpos += 2;

	int utflen;
	try {
	    utflen = writeUTFString(str);
	} catch (UTFDataFormatException e) {
	    curpos = saved;
	    throw e;
	}

	buffer[saved + 0] = (byte)((utflen >>> 8) & 0xFF);
	buffer[saved + 1] = (byte)(utflen & 0xFF);
    }

    /**
     * Encodes without a length prefix and returns the byte count. Each char takes at most three
     * bytes, so ensuring strlen*3 up front lets the loop write unchecked. Char 0 takes the
     * two-byte form, keeping zero bytes out of the output, and surrogate halves are encoded one at
     * a time as three bytes each; e.g. U+00E9 becomes C3 A9.
     */
    final public int writeUTFString(String str) throws UTFDataFormatException
    {
	int utflen = 0;
	int strlen = str.length();
	int saved = curpos;

	if ((curpos + (strlen*3)) > buflen) {
	    ensure(strlen*3);
	}

	if (charbuf == null || charbuf.length < strlen)
	    charbuf = new char[strlen != 0 ? strlen : 16];
	str.getChars(0, strlen, charbuf, 0);

	int i = 0;
	while (i < strlen) {
	    int c = charbuf[i++];

	    if ((c >= 0x0001) && (c <= 0x007F)) {
		buffer[curpos++] = (byte)c;
	    } else if (c > 0x07FF) {
		buffer[curpos++] = (byte)(0xE0 | ((c >> 12) & 0x0F));
		buffer[curpos++] = (byte)(0x80 | ((c >>  6) & 0x3F));
		buffer[curpos++] = (byte)(0x80 | ((c >>  0) & 0x3F));
	    } else {
		buffer[curpos++] = (byte)(0xC0 | ((c >>  6) & 0x1F));
		buffer[curpos++] = (byte)(0x80 | ((c >>  0) & 0x3F));
	    }
	}

	utflen = curpos - saved;
	// The limit matches the 2-byte prefix writeUTF patches in; curpos goes back so the caller sees
	// nothing written.
	if (utflen > 65535) {
	    curpos = saved;
	    throw new UTFDataFormatException("String is too long");
	}

	return utflen;
    }

    public final int writeString(String s) throws JMSException {
	return writeString(s, false);
    }

    // Conversion from unicode to the stream encoding
    public final int writeString(String s, boolean dest_token)
    throws JMSException
    {
	// Null is rejected with a JMSException here, unlike writeBytes, which encodes null.
	if (s == null)
	    throw new JMSException("null parameter");

	return writeString(s, 0, s.length(), dest_token);
    }

    // Conversion from unicode to the stream encoding
    public final int writeString(String s, int off, int len, boolean dest_token)
    throws JMSException
    {
	// Writes a prefix, the encoded bytes and a terminating zero, returning the total bytes
	// written. The plain prefix is a varlong of byte count plus one for the terminator; the
	// destination-token prefix is one byte holding count plus two. For a known encoding a fast
	// path writes one byte per char, e.g. "abc" in UTF-8 gives 04 61 62 63 00 and returns 5;
	// otherwise the JDK encodes the string and the prefix is rewritten to match.
	int enc = Encoding.getTibjmsEncoding(encoding);
	String str_encoding = encoding;

	int strlen = len;
	int saved = curpos;

	if (enc != Encoding.TIBJMS_ENCODING_UNKNOWN)
	{
	    if (charbuf == null || charbuf.length < strlen)
		charbuf = new char[strlen != 0 ? strlen : 16];
	    s.getChars(off, off+len, charbuf, 0);

	    // The prefix is computed from the char count before encoding, which holds only while each
	    // char yields one byte; the fallback below rewrites it when that fails.
	    if (! dest_token)
		writeVarLong(strlen+1);
	    else {
		// Keeps count plus two within the single prefix byte.
		if (strlen > 127)
		    throw new InvalidDestinationException("destination token longer than 127");
		writeByte((byte)(strlen+2));
	    }

	    // The fast path writes at most one byte per char plus the terminator, so strlen + 2 is
	    // enough room.
	    if ((curpos + (strlen+2)) > buflen) {
		ensure(strlen + 2);
	    }

	    boolean nonascii = false;
	    int i = 0;
	    if (enc == Encoding.TIBJMS_ENCODING_UTF_8) {
		while (i < strlen) {
		    int c = charbuf[i++]; 
		    // A zero would look like the terminator and non-ASCII needs more than one byte, so
		    // either one aborts the fast path; bytes already written are overwritten by the
		    // fallback.
		    if (c == 0 || c > 127) {
			nonascii = true;
			break;
		    }
		    buffer[curpos++] = (byte)c;
		}	
	    } else {
		// Single-byte encodings yield exactly one byte per char, with unmappable chars becoming
		// '?', so this branch never needs the fallback.
		while (i < strlen) {
		    int c = charbuf[i++]; 
		    buffer[curpos++] = Encoding.charToByte((char)c, enc); 
		}	
	    }

	    if (! nonascii) {
		buffer[curpos++] = 0x00;
		return (curpos - saved);
	    }

	    // The UTF-8 fast path gave up; the whole string is redone through the JDK's UTF8 charset.
	    str_encoding = "UTF8";
	}

	try {

	    byte tmpbuf[] = null;

	    // The fallback rewinds to saved and writes everything again, with a prefix sized from the
	    // real byte count.
	    if (!dest_token) {
		tmpbuf = s.getBytes(str_encoding);
		curpos = saved;
		writeVarLong(tmpbuf.length+1);
		write(tmpbuf);
		writeByte((byte)0x00);
	    } else {
		if (off != 0 || len != s.length()) {
		    tmpbuf = s.substring(off, off+len).getBytes(str_encoding);
		}
		else {
		    tmpbuf = s.getBytes(str_encoding);
		}

		// The 127 limit is checked on encoded bytes here, so multi-byte characters count several
		// times.
		if (tmpbuf.length > 127)
		    throw new InvalidDestinationException("destination token longer than 127");

		curpos = saved;
		writeByte((byte)tmpbuf.length+2);
		write(tmpbuf);
		writeByte((byte)0x00);
	    }
	}
	catch (UnsupportedEncodingException e) {
	    // Rewinds so no partial string is left, then reports the unsupported charset name as a
	    // MessageFormatException.
	    curpos = saved;
	    throw new MessageFormatException("Invalid encoding '"+str_encoding+"'");
	}

	return (curpos - saved);

    }

    /**
     * InputStream-style: returns 0..255, or -1 at the end without throwing.
     */
    final public int read() {

	if (curpos < buflen)
	    return (int)(buffer[curpos++] & 0xFF);
	else return -1;
    }

    /**
     * Reads up to l bytes: -1 when nothing remains, otherwise the count actually copied, which is
     * smaller than l near the end; l of 0 returns 0 unless the stream is already at its end.
     */
    public int read(byte []b, int o, int l) {

	if (b == null)
	    throw new NullPointerException();

	if ((o < 0) ||
	     (o > b.length) ||
	     (l < 0) ||
	     ((o + l) > b.length) ||
	     ((o + l) < 0)) {
	    throw new IndexOutOfBoundsException();
	}

	if (curpos >= buflen)
	    return -1;

	if ((curpos + l) > buflen)
	    l = buflen - curpos;

	if (l <= 0)
	    return 0;

	System.arraycopy(buffer, curpos, b, o, l);
	curpos += l;
	return l;
    }

    /**
     * All or nothing: if fewer than b.length bytes remain it throws EOFException and leaves curpos
     * unchanged.
     */
    final public void readFully(byte b[]) throws EOFException
    {
	int l = b.length;

	if (l <= 0)
	    return;

	if ((curpos + l) > buflen)
	    throw new EOFException();

	System.arraycopy(buffer, curpos, b, 0, l);
	curpos += l;
    }

    /**
     * Same all-or-nothing rule for a slice; a non-positive l reads nothing.
     */
    final public void readFully(byte b[], int o, int l) throws EOFException
    {
	if (l <= 0) {
	    return;
	}

	if ((curpos + l) > buflen)
	    throw new EOFException();

	System.arraycopy(buffer, curpos, b, o, l);
	curpos += l;
    }

    /**
     * Reverses writeBytes: prefix -1 gives null, 0 gives an empty array, and a count above the
     * remaining bytes rewinds to before the prefix and throws EOFException. The result is a new
     * array, independent of the buffer.
     */
    final public byte[] readBytes() throws EOFException
    {
	int saved = curpos;
	long vallen = readVarLong();
	if (vallen == -1) // -1L
	{
	    return null;
	}

	if (vallen == 0)
	    return new byte[0];

	if (vallen < 0 || vallen > (buflen - curpos))
	{
	    curpos = saved;
	    throw new EOFException();
	}

	int len = (int)vallen;

	byte[] res = new byte [ len ];
	System.arraycopy(buffer, curpos, res, 0, len);
	curpos += len;
	return res;
    }

    /**
     * Same validation as readBytes, including the rewind on a bad count, but only advances the
     * cursor.
     */
    final public void skipBytes() throws EOFException
    {
	int saved = curpos;
	long vallen = readVarLong();
	if (vallen == -1) // -1L
	{
	    return;
	}

	if (vallen == 0)
	    return;

	if (vallen < 0 || vallen > (buflen - curpos))
	{
	    curpos = saved;
	    throw new EOFException();
	}

	int len = (int)vallen;

	curpos += len;
    }

    /**
     * Peeks at the next byte as 0..255 without advancing.
     */
    final public int getUnsignedByte() throws EOFException {

	if (curpos >= buflen) {
	    throw new EOFException();
	}

	return (int)(buffer[curpos] & 0xFF);
    }

    final public int readUnsignedByte() throws EOFException {

	if (curpos >= buflen) {
	    throw new EOFException();
	}

	return (int)(buffer[curpos++] & 0xFF);
    }

    final public boolean readBoolean() throws EOFException {

	if (curpos >= buflen) {
	    throw new EOFException();
	}

	int b = buffer[curpos++];
	return (b == 0x00 ? false : true);
    }

    final public byte readByte() throws EOFException {

	if (curpos >= buflen) {
	    throw new EOFException();
	}

	return buffer[curpos++];
    }

    /**
     * The sign-extended high byte does no harm because the cast keeps only 16 bits, e.g. C3 A9
     * gives -15616 + 169 = -15447, whose low 16 bits are U+C3A9.
     */
    final public char readChar() throws EOFException {

	if ((curpos + 2) > buflen) {
	    throw new EOFException();
	}

	return (char)(((((int)buffer[curpos++]) << 8)) +
		      (((int)buffer[curpos++]) & 0x000000FF));
    }

    final public short readShort() throws EOFException {

	if ((curpos + 2) > buflen) {
	    throw new EOFException();
	}

	return (short)(((((int)buffer[curpos++]) << 8)) +
		       (((int)buffer[curpos++]) & 0x000000FF));
    }

    /**
     * The mask drops the sign extension of the high byte, giving 0..65535; e.g. FF FE yields -256
     * + 254 = -2, masked to 65534.
     */
    final public int readUnsignedShort() throws EOFException {

	if ((curpos + 2) > buflen) {
	    throw new EOFException();
	}

	return (int)((((int)(buffer[curpos++] << 8) + 
	   	       (int)(buffer[curpos++] & 0x000000FF)) & 0x0000FFFF));
    }

    /**
     * Big-endian; only the first byte keeps its sign, the other three are masked so they add as
     * 0..255.
     */
    final public int readInt() throws EOFException {

	if ((curpos + 4) > buflen) {
	    throw new EOFException();
	}

	return ((int)(buffer[curpos++] << 24) +
	       (int)(((buffer[curpos++] & 0x000000FF) << 16)) +
	       (int)(((buffer[curpos++] & 0x000000FF) << 8)) +
	       (int)((buffer[curpos++] & 0x000000FF)));
    }

    /**
     * Two ints, high then low; the low one is masked to unsigned so its sign cannot borrow from
     * the high word, e.g. 00 00 00 00 FF FF FF FF gives 4294967295 instead of -1.
     */
    final public long readLong() throws EOFException {

	if ((curpos + 8) > buflen) {
	    throw new EOFException();
	}

	return (((long)readInt()) << 32) + (long)(readInt() & 0xFFFFFFFFL);
    }

    final public float readFloat() throws EOFException {

	return Float.intBitsToFloat(readInt());
    }

    final public double readDouble() throws EOFException {

	return Double.longBitsToDouble(readLong());
    }

    /**
     * On either failure curpos returns to before the length prefix, so the caller's position is as
     * it was before the call.
     */
    final public String readUTF() throws EOFException, UTFDataFormatException {

	int saved = curpos;

	try {
	    return readUTFString(readUnsignedShort());
	}
	catch (UTFDataFormatException e) {
	    curpos = saved;
	    throw e;
	}
	catch (EOFException ee) {
	    curpos = saved;
	    throw ee;
	}
    }

    /**
     * Decodes exactly utflen bytes of modified UTF-8: lead bytes with high nibble 0-7 are single
     * bytes, 12 and 13 start two-byte sequences and 14 three-byte ones, while any other lead byte,
     * a cut-off sequence or a bad continuation byte rewinds to the start of the body and throws. A
     * char buffer of utflen is enough because each char consumes at least one byte.
     */
    final public String readUTFString(int utflen) throws EOFException,
    UTFDataFormatException
    {
	if ((curpos + utflen) > buflen) {
	    throw new EOFException();
	}

	int saved = curpos;

	int strlen = 0;
	int end = curpos + utflen;

	if (charbuf == null || charbuf.length < utflen)
	    charbuf = new char[utflen == 0 ? 16 : utflen];

	// Decode UTF-8

	while (curpos < end) {
	    int c1 = buffer[curpos++] & 0xFF;
	    int c1_4 = c1 >> 4;

	    if (c1_4 <= 7) {
		charbuf[strlen++] = (char)c1;
	    } else if (c1_4 == 12 || c1_4 == 13) {
		if ((curpos + 1) > end) {
		    curpos = saved;
		    throw new UTFDataFormatException();
		}
		int c2 = buffer[curpos++];
		if ((c2 & 0xC0) != 0x80) {
		    curpos = saved;
		    throw new UTFDataFormatException();
		}

		charbuf[strlen++] = (char)(((c1 & 0x1F) << 6) |
					   ((c2 & 0x3F) << 0));
	    } else if (c1_4 == 14) {
		if ((curpos + 2) > end) {
		    curpos = saved;
		    throw new UTFDataFormatException();
		}

		int c2 = buffer[curpos++];
		int c3 = buffer[curpos++];
		if (((c2 & 0xC0) != 0x80) || ((c3 & 0xC0) != 0x80)) {
		    curpos = saved;
		    throw new UTFDataFormatException();
		}

		charbuf[strlen++] = (char)(((c1 & 0x0F) << 12) |
					   ((c2 & 0x3F) << 6) |
					   ((c3 & 0x3F) << 0));
	    } else {
		curpos = saved;
		throw new UTFDataFormatException();
	    }
	}

	if (curpos != end) {
	    curpos = saved;
	    throw new UTFDataFormatException();
	}

	return new String(charbuf, 0, strlen);
    }

    /**
     * Turns an unsupported charset into a null result instead of an exception; both string readers
     * turn that null into a JMSException with curpos restored.
     */
    final String _cs(byte b[], int off, int len, String en)
    {
	String str = null;
	try {

	    str = new String(b, off, len, en);
	}
	catch (UnsupportedEncodingException e) {
	    str = null;
	}

	return str;

    }

    public final String readString() throws EOFException, JMSException {
	return readString(false);
    }

    // Conversion from string of unsigned bytes to Unicode
    public final String readStringOld(boolean dest_token) throws EOFException, JMSException
    {
	// Treats plain and token strings alike with a varlong prefix, taking one off it for tokens,
	// and ignores the encoding field: ASCII bytes are copied directly and anything else is decoded
	// as UTF8.
	int saved = curpos;
	int strlen;
	boolean nonascii = false;

	long vallen = (int)readVarLong();
	if (vallen == -1) // -1L
	    return null;

	strlen = (int)vallen;
	if (dest_token)
	    strlen--;

	// Zero or negative counts leave no room for the terminator, so they are rejected after
	// rewinding.
	if (strlen <= 0)
	{
	    curpos = saved;
	    throw new EOFException();
	}

	// A count of 1 holds only the terminator, i.e. an empty string.
	if (strlen == 1)
	{
	    readByte(); //skip zero terminator
	    return "";
	}

	if ((curpos + strlen) > buflen)
	{
	    throw new EOFException();
	}

	int start = curpos;

	if (charbuf == null || charbuf.length < strlen)
	    charbuf = new char[strlen != 0 ? strlen : 16];
	for (int i=0; i < strlen-1;)
	{
	    int c = buffer[curpos++] & 0xFF;
	    if (c == 0 || c > 127)
	    {
		nonascii = true;
		break;
	    }
	    charbuf[i++] = (char)c;
	}

	if (! nonascii)
	{
	    curpos++; //skip zero
	    return new String(charbuf, 0, strlen-1);
	}

	// Positions past the terminator first, then decodes the bytes before it.
	curpos = start + strlen;
	String	str = _cs(buffer, start, strlen-1, "UTF8");
        if (null == str) {
           curpos=saved;
           throw new JMSException("Error occurred decoding the message");
        }
	return str;
    }

    // Conversion from string of unsigned bytes to Unicode
    public final String readString(boolean dest_token) throws EOFException, JMSException
    {
	// Mirrors writeString: a token prefix is one byte holding count plus two, so subtracting one
	// gives the byte count with its terminator, as the plain varlong prefix already does; e.g.
	// token byte 5 yields 4 and reads "abc" plus the zero. A plain prefix of -1 returns null.
	int enc = Encoding.getTibjmsEncoding(encoding);
	String str_encoding = encoding;
	int strlen;
	boolean nonascii = false;

        int saved = curpos;
	if (dest_token) {
	    strlen = readUnsignedByte();
	    strlen--;
	}
	else {
	    long vallen = readVarLong();
	    if (vallen == -1)
		return null;
	    strlen = (int)vallen;
	    if (strlen <= 0)
	      throw new EOFException();
	}

	// Only the terminator remains, so the string is empty.
	if (strlen == 1) {
	    readByte(); //skip zero terminator
	    return "";
	}

	// Rewinds to before the prefix so the caller's position is unchanged.
	if ((curpos + strlen) > buflen)
	{
	    curpos=saved;
	    throw new EOFException();
	}

	int start = curpos;

	if (enc != Encoding.TIBJMS_ENCODING_UNKNOWN)
	{
	    if (charbuf == null || charbuf.length < strlen)
		charbuf = new char[strlen != 0 ? strlen : 16];

	    // UTF-8 fast path: ASCII bytes map one to one; the first zero or non-ASCII byte stops it
	    // and the whole range is decoded again below.
	    if (enc == Encoding.TIBJMS_ENCODING_UTF_8) {
		int i = 0;
		while (i < strlen-1) {

		    int c = buffer[curpos++] & 0xFF;
		    if (c == 0 || c > 127)
		    {
			nonascii = true;
			break;
		    }
		    charbuf[i++] = (char)c;
		}
	    } else {
		// Single-byte encodings decode each byte through the Encoding tables, with U+FFFD where a
		// table has no mapping.
		int i = 0;
		while (i < strlen-1) {
		    int c = 	buffer[curpos++] & 0xFF;
		    charbuf[i++] = Encoding.byteToChar((byte)c, enc);
		}
	    }

	    if (!nonascii)
	    {
		// Steps over the terminator that follows the decoded chars.
		curpos++; //skip zero
		return new String(charbuf, 0, strlen-1);
	    }

	    str_encoding = "UTF8";
	}

	// The JDK path handles unknown encodings and the UTF-8 fallback; the terminator is excluded
	// from decoding but still passed by the cursor.
	curpos = start+strlen;
	String	str = _cs(buffer, start, strlen-1, str_encoding);
	if (null == str) {
	  curpos=saved;
	  throw new MessageFormatException("Error occurred decoding the message or encoding '"+str_encoding+"' not supported");
	}
	return str;
    }

    /**
     * Reads the variable-length form writeVarLong produces, chosen by the lead byte: F0 is -1; a
     * clear top bit holds 0..127 in one byte; 10 in the top two bits means two bytes with 14 value
     * bits; 110 means four bytes with 29 value bits; otherwise the low four bits count the value
     * bytes that follow, most significant first. E.g. 81 2C gives 0x812C & 0x3FFF = 300, and E4 20
     * 00 00 00 gives 0x20000000.
     */
    public long readVarLong() throws EOFException
    {
	// Special cases
	if (curpos >= buflen) {
	    throw new EOFException();
	}

	int b = buffer[curpos];
	// Compared as a sign-extended byte, so this matches the F0 lead byte; it is tested before the
	// general case, whose lead bytes also start with 111.
	if (b == 0xFFFFFFF0) {
	    curpos++;
	    return -1;
	} else if ((b & 0xFFFFFF80) == 0) {
	    curpos++;
	    return b;
	} else if ((b & 0x00000040) == 0) {
	    if ((curpos + 2) > buflen) {
		throw new EOFException();
	    }
	    int res = (int)(((int)(buffer[curpos++] << 8) + 
			    (int)(buffer[curpos++] & 0x000000FF)) & 0x00003FFF);
	    return res;
	} else if ((b & 0x00000020) == 0) {
	    if ((curpos + 4) > buflen) {
		throw new EOFException();
	    }
	    long res = (int)(buffer[curpos++] << 24) +
		(int)(((buffer[curpos++] & 0x000000FF) << 16)) +
		(int)(((buffer[curpos++] & 0x000000FF) << 8)) +
		(int)(buffer[curpos++] & 0x000000FF);
	    return res & 0x1FFFFFFF;
	}

	// Now, general case

	int len = b & 0x0000000F;
	curpos++;

	// Calculate how much bytes inside

	if ((curpos + len) > buflen) {
	    throw new EOFException();
	}

	long res = 0;

	// MSB first
	for (int i=0; i < len; i++)
	{
	    res = (res << 8) | (buffer[curpos++] & 0xFF);
	}

	return res;
    }

    /**
     * Peeks at the lead byte and returns the total encoded width, lead byte included, without
     * moving the cursor, using the same branch order as readVarLong.
     */
    public int getVarLongLength() throws EOFException {

	// special cases
	if (curpos >= buflen) {
	    throw new EOFException();
	}

	int b = buffer[curpos];
	if (b == -16) {
	    return 1;
	} else if ((b & 0xFFFFFF80) == 0) {
	    return 1;
	} else if ((b & 0x00000040) == 0) {
	    return 2;
	} else if ((b & 0x00000020) == 0) {
	    return 4;
	} else return (b & 0x0000000F) + 1;
    }

    /**
     * Picks the shortest form for val: 1 byte up to 127, 2 bytes up to 0x3FFF, 4 bytes up to
     * 0x1FFFFFFF, else a lead byte plus only the significant value bytes. Of the negative values
     * only -1 can be written; the others raise InternalError.
     */
    final public void writeVarLong(long val)
    {
	// Special cases
	if (val == -1) {
	    if (curpos >= buflen) {
		ensure(1);
	    }
	    buffer[curpos++] = (byte)0xF0;
	    return;
	} else if (val < 0) {
	    throw new InternalError("Can not pack negative long value");
	} else if (val <= 0x0000007F) {
	    if (curpos >= buflen) {
		ensure(1);
	    }
	    buffer[curpos++] = (byte)val;
	    return;
	} else if (val <= 0x00003FFF) {
	    if ((curpos + 2) > buflen) {
		ensure(2);
	    }
	    // Sets the 10 flag in the top bits, e.g. 300 becomes 0x812C, written 81 2C.
	    val = val | (long)0x00008000;
	    buffer[curpos++] = (byte)(val >>> 8);
	    buffer[curpos++] = (byte)(val);
	    return;
	} else if (val <= 0x1FFFFFFF) {
	    if ((curpos + 4) > buflen) {
		ensure(4);
	    }
	    // Sets the 110 flag, then fills the four bytes from the end backwards so the result is
	    // big-endian, e.g. 0x12345 gives C0 01 23 45.
	    val = val | (long)0xC0000000L;
	    curpos += 4;
	    for (int i=1; i <= 4; i++, val >>>= 8) {
		buffer[curpos-i] = (byte)(val);
	    }
	    return;
	}

	// Find most significant byte.
	// Byte with zero will go out in packed form

	int len = 8;
	// Drops leading zero bytes from the top, e.g. 0x20000000 has four of them and so len 4,
	// written E4 20 00 00 00.
	long mask = (long)0xFF00000000000000L;
	for (int i=0; i < 8 && (val & mask) == 0; i++)
	{
	    len--;
	    mask >>>= 8;
	}

	// Nine bytes covers the lead byte plus up to eight value bytes.
	if ((curpos + 9) > buflen) {
	    ensure(9);
	}

	// Special flag - there are more bytes as 7 in length word

	buffer[curpos++] = (byte)(0xE0 | len);

	// MSB first

	curpos += len;
	for (int i=1; i <= len; val >>>= 8, i++)
	{
	    buffer[curpos-i] = (byte)(val);
	}
    }

    /**
     * Writes val in a width the caller picks, so that a placeholder can later be overwritten in
     * place by another value of the same width, as writeCompressed does. Widths 1, 2 and 4 use the
     * short forms and wider ones the general form with forced_len-1 value bytes; e.g. (0, 2) gives
     * 80 00, which (300, 2) later replaces with 81 2C.
     */
    final public void writeForcedVarLong(long val, int forced_len)
    {
	// Special cases
	if (val == -1 && forced_len == 1)
	{
	    if (curpos >= buflen) {
		ensure(1);
	    }
	    buffer[curpos++] = (byte)0xF0;
	    return;
	} else if (val < 0) {
	    throw new InternalError("Can not pack negative long value");
	} else if (val <= 0x0000007F && forced_len <= 1) {
	    if (curpos >= buflen) {
		ensure(1);
	    }
	    buffer[curpos++] = (byte)val;
	    return;
	} else if (val <= 0x00003FFF && forced_len <= 2) {
	    if ((curpos + 2) > buflen) {
		ensure(2);
	    }
	    val = val | (long)0x00008000;
	    buffer[curpos++] = (byte)(val >>> 8);
	    buffer[curpos++] = (byte)(val);
	    return;
	} else if (val <= 0x1FFFFFFF && forced_len <= 4) {
	    if ((curpos + 4) > buflen) {
		ensure(4);
	    }
	    val = val | (long)0xC0000000L;
	    curpos += 4;
	    for (int i=1; i <= 4; i++, val >>>= 8) {
		buffer[curpos-i] = (byte)(val);
	    }
	    return;
	}

	if ((curpos + forced_len) > buflen) {
	    ensure(forced_len);
	}

	// Special flag - there are more bytes as 7 in length word

	buffer[curpos++] = (byte)(0xE0 | (forced_len-1));

	// MSB first

	curpos += forced_len-1;
	for (int i=1; i < forced_len; val >>>= 8, i++)
	{
	    buffer[curpos-i] = (byte)(val);
	}
    }

    /**
     * Predicts the width writeVarLong would use without writing, e.g. 300 gives 2 and 0x20000000
     * gives 5; writeCompressed sizes its placeholder with it.
     */
    public final int getVarLongLength(long val)
    {
	// Special cases
	if (val == -1) {
	    return 1;
	} else if (val < 0) {
	    throw new InternalError("Can not pack negative long value");
	} else if (val <= 0x0000007F) {
	    return 1;
	} else if (val <= 0x00003FFF) {
	    return 2;
	} else if (val <= 0x1FFFFFFF) {
	    return 4;
	}

	// Find most significant byte.
	// Byte with zero will go out in packed form

	int len = 8;
	long mask = (long)0xFF00000000000000L;
	for (int i=0; i < 8 && (val & mask) == 0; i++)
	{
	    len--;
	    mask >>>= 8;
	}

	return len+1;
    }

    /**
     * Layout: a varlong of the byte length, not the element count, then each element big-endian,
     * e.g. an int[] of 3 has prefix 12. The codes 12-16 are the same type codes writeObject and
     * readObject use.
     */
    public void writeArray(Object o, int dt) throws JMSException
    {
	short[] sa = null;
	int   [] ia = null;
	long  [] la = null;
	float [] fa = null;
	double[] da = null;

	switch (dt) {

	    case 12 : // short[]
	    {
		sa = (short[])o;
		int len = sa.length;
		writeVarLong(len*2);
		for (int i=0; i < len; i++) {
		    writeShort(sa[i]);
		}
		break;
	    }

	    case 13 : // int[]
	    {
		ia = (int[])o;
		int len = ia.length;
		writeVarLong(len*4);
		for (int i=0; i < len; i++) {
		    writeInt(ia[i]);
		}
		break;
	    }

	    case 14 : // long[]
	    {
		la = (long[])o;
		int len = la.length;
		writeVarLong(len*8);
		for (int i=0; i < len; i++) {
		    writeLong(la[i]);
		}
		break;
	    }

	    case 15 : // float[]
	    {
		fa = (float[])o;
		int len = fa.length;
		writeVarLong(len*4);
		for (int i=0; i < len; i++) {
		    writeFloat(fa[i]);
		}
		break;
	    }

	    case 16 : // double[]
	    {
		da = (double[])o;
		int len = da.length;
		writeVarLong(len*8);
		for (int i=0; i < len; i++) {
		    writeDouble(da[i]);
		}
		break;
	    }

	    default : throw new JMSException("Invalid array type");
	}
    }

    /**
     * The byte-length prefix is checked against the remaining bytes before any allocation, then
     * divided by the element size to get the element count, e.g. 12 bytes for type 13 give three
     * ints.
     */
    public Object readArray(int type) throws JMSException, EOFException {
	Object o = null;

	short[] sa = null;
	int   [] ia = null;
	long  [] la = null;
	float [] fa = null;
	double[] da = null;

	long vallen = readVarLong();
	if (vallen < -1 || vallen > Integer.MAX_VALUE || vallen > available())
	  throw new JMSException("Invalid array encoding or array is too long");
	
	int len = (int)vallen;

	switch (type) {

	    case 12 : // short[]
	    {
		sa = new short [ len/2 ];
		for (int i=0; i < sa.length; i++) {
		    sa[i] = readShort();
		}
		o = sa;
		break;
	    }

	    case 13 : // int[]
	    {
		ia = new int [ len/4 ];
		for (int i=0; i < ia.length; i++) {
		    ia[i] = readInt();
		}
		o = ia;
		break;
	    }

	    case 14 : // long[]
	    {
		la = new long [ len/8 ];
		for (int i=0; i < la.length; i++) {
		    la[i] = readLong();
		}
		o = la;
		break;
	    }

	    case 15 : // float[]
	    {
		fa = new float [ len/4 ];
		for (int i=0; i < fa.length; i++) {
		    fa[i] = readFloat();
		}
		o = fa;
		break;
	    }

	    case 16 : // double[]
	    {
		da = new double [ len/8 ];
		for (int i=0; i < da.length; i++) {
		    da[i] = readDouble();
		}
		o = da;
		break;
	    }

	    default : throw new JMSException("Invalid array type in the message body");
	}

	return o;
    }

    /**
     * Creates an empty map (11) or stream (18) message and has it parse its body from this stream
     * at the current position.
     */
    public Object readSubmsg(int type) throws JMSException, EOFException {

	TibjmsMessage msg = null;

	switch (type) {
	case 11: // map message
	    msg = new TibjmsMapMessage();
	    break;
	case 18: // stream message
	    msg = new TibjmsStreamMessage();
	    break;
	default :
	    throw new JMSException("invalid submessage type");
	}

	msg.readBody(this, false);
	return msg;
    }

    /**
     * Reserves four bytes, lets the message write its body, then patches the body's byte count
     * into the reserved bytes; e.g. a 20-byte body gets 00 00 00 14 in front.
     */
    public void writeSubmsg(TibjmsMessage msg) throws JMSException {

	int saved = curpos;
	skipWrite(4);
	int startpos = curpos;
	msg.writeBody(this, false);
	writeIntAt(saved, curpos-startpos);
    }

    /**
     * Writes a type byte and then the value in the narrowest unsigned width, returning the total
     * bytes; the type bytes 2, 4, 5 and 6 match the byte, short, int and long codes used by
     * writeObject. E.g. 300 gives 04 01 2C and returns 3.
     */
    public int writeTypedLong(long val) throws JMSException
    {
	if (val < 0)
	    throw new JMSException("Negative typed numeric");

	if (val <= 0xFF) {
	    writeByte((byte)2);
	    writeByte((byte)val);
	    return 2;
	} else if (val <= 0xFFFF) {
	    writeByte((byte)4);
	    writeShort((short)val);
	    return 3;
	} else if (val <= 0xFFFFFFFFL)
	{
	    writeByte((byte)5);
	    writeInt((int)val);
	    return 5;
	}
	else
	{
	    writeByte((byte)6);
	    writeLong(val);
	    return 9;
	}
    }

    /**
     * Values stored in one, two or four bytes are widened unsigned, so FF FF FF FF reads back as
     * 4294967295; a type byte other than 2, 4 or 5 is read as an 8-byte long.
     */
    public long readTypedLong() throws JMSException, EOFException {

	int t = readUnsignedByte();
	if (t == 2) return readUnsignedByte();
	else if (t == 4)
	    return (readUnsignedShort()); 
	else if (t == 5)
	    return (readInt() & 0xFFFFFFFFL); 
	else return readLong();
    }

    /**
     * Peeks at the type byte without advancing.
     */
    public int getTypedLongType() throws EOFException {

	if (curpos >= buflen) {
	    throw new EOFException();
	}
	return (buffer[curpos] & 0xFF);
    }

    /**
     * Peeks and returns the total width including the type byte, or 0 for an unknown type.
     */
    public int getTypedLongLength() throws EOFException {

	if (curpos >= buflen) {
	    throw new EOFException();
	}
	int t = (buffer[curpos] & 0xFF);
	if (t == 2) return 2;
	else if (t == 4)
	    return 3; 
	else if (t == 5)
	    return 5; 
	else if (t == 6)
	    return 9;
	else return 0;
    }

    /**
     * Type 255 asks for the code to be derived from the value, first by getFieldType and, if that
     * also answers 255, by getExtendedType. With ext set, the code is written as a byte ahead of
     * the value, which is the form readObject expects; without it only the value is written.
     */
    public void writeObject(Object val, int type, boolean ext) throws JMSException {

	// 255 means the type is taken from the value
	if (type == 255)
	{
	    type = TibjmsMessage.getFieldType(val);
	    if (type == 255)
	    {
		type = TibjmsMessage.getExtendedType(val);
	    }
	}

	if (ext) {
	    if (curpos >= buflen) {
		ensure(1);
	    }
	    buffer[curpos++] = (byte)type;
	}

	switch (type) {
	case 0: // null
	    break;
	case 1: // boolean
	    writeBoolean(((Boolean)val).booleanValue());
	    break;
	case 2: // byte
	    writeByte(((Byte)val).byteValue());
	    break;
	case 3: // char
	    writeChar(((Character)val).charValue());
	    break;
	case 4: // short
	    writeShort(((Short)val).shortValue());
	    break;
	case 5: // int
	    writeInt(((Integer)val).intValue());
	    break;
	case 6: // long
	    writeLong(((Long)val).longValue());
	    break;
	case 7: // float
	    writeFloat(((Float)val).floatValue());
	    break;
	case 8: // double
	    writeDouble(((Double)val).doubleValue());
	    break;
	case 9: // string
	    writeString((String)val, false);
	    break;
	case 10: // bytes
	    writeBytes((byte[])val);
	    break;
	case 11: // map message
	    writeSubmsg((TibjmsMessage)val);
	    break;
	case 12:
	case 13:
	case 14:
	case 15:
	case 16: // arrays
	    writeArray(val, type);
	    break;
	case 18: // stream message
	    writeSubmsg((TibjmsMessage)val);
	    break;
	default:
	    throw new JMSException("Invalid value of class "+val.getClass().getName());
	}
    }

    /**
     * Reads the type byte that writeObject writes when ext is set, then the value, boxing
     * primitives; code 17 is a varlong returned as a Long.
     */
    public Object readObject() throws EOFException, JMSException {

	Object res = null;

	int type = readUnsignedByte();
	switch (type) {

	case 0: // null
	    res = null;
	    break;
	case 1: // boolean
	    res = (readBoolean() == false ? Boolean.FALSE : Boolean.TRUE);
	    break;
	case 2: // byte
	    res = new Byte(readByte());
	    break;
	case 3: // char
	    res = new Character(readChar());
	    break;
	case 4: // short
	    res = new Short(readShort());
	    break;
	case 5: // int
	    res = new Integer(readInt());
	    break;
	case 6: // long
	    res = new Long(readLong());
	    break;
	case 7: // float
	    res = new Float(readFloat());
	    break;
	case 8: // double
	    res = new Double(readDouble());
	    break;
	case 9: // string
	    res = readString(false);
	    break;
	case 10: // bytes
	    res = readBytes();
	    break;
	case 11: // map message
	    res = readSubmsg(type);
	    break;
	case 12:
	case 13:
	case 14:
	case 15:
	case 16: // arrays
	    res = readArray(type);
	    break;
	case 18: // stream message
	    res = readSubmsg(type);
	    break;
	case 17: // packed long
	    res = new Long(readVarLong());
	    break;
	default:
	    throw new JMSException("Corrupted message buffer", "Unrecognized object type in the message body");
	}

	return res;
    }

    /**
     * Advances past one typed value: fixed-size ones by skip, variable-size ones by reading and
     * discarding them, so nested messages and arrays are fully parsed.
     */
    public void skipObject() throws EOFException, JMSException {

	int type = readUnsignedByte();
	switch (type) {

	case 0: // null
	    break;
	case 1: // boolean
	    skip(1); // sizeof(char)
	    break;
	case 2: // byte
	    skip(1);
	    break;
	case 3: // char
	    skip(2);
	    break;
	case 4: // short
	    skip(2);
	    break;
	case 5: // int
	    skip(4);
	    break;
	case 6: // long
	    skip(8);
	    break;
	case 7: // float
	    skip(4);
	    break;
	case 8: // double
	    skip(8);
	    break;
	case 9: // string
	    readString(false);
	    break;
	case 10: // bytes
	    skipBytes();
	    break;
	case 11: // map message
	    readSubmsg(type);
	    break;
	case 12:
	case 13:
	case 14:
	case 15:
	case 16: // arrays
	    readArray(type);
	    break;
	case 18: // stream message
	    readSubmsg(type);
	    break;
	case 17: // packed long
	    readVarLong();
	    break;
	default:
	    throw new JMSException("Corrupted message buffer", "Unrecognized object type in the message body");
	}
    }

     /**
      * Writes the header at the front of the buffer, with everything written so far as the length.
      */
     final int writeRvHeader() {
         return writeRvHeader(0, curpos);
     }
    
     /**
      * Writes eight bytes at pos: the length as a big-endian int and then the fixed marker
      * readRvHeader checks. The long is filled from the end backwards, low byte last, and curpos
      * is not moved.
      */
     final int writeRvHeader(int pos, int length)
     {
	// length in the high word, protocol marker in the low word
	long val = 0x9955EEAAL | (long)(((long)length) << 32);

	// Make room for structure length
	if ((pos + 8) > buflen) {
	    ensure(8);
	}

        pos += 8;
	for (int i=1; i <= 8; i++, val >>>= 8) {
	    buffer[pos-i] = (byte)(val);
	}

	return length;
    }

    /**
     * Consumes the eight header bytes and returns the stored length; a wrong marker raises a
     * JMSException.
     */
    final int readRvHeader() throws EOFException, JMSException
    {
	int len = (int)readInt(); // will throw EOFException
	
	int marker = (int)readInt();
	if (marker != 0x9955EEAA)
	    throw new JMSException("Corrupted message buffer", "Invalid message header");

	return len;
    }

    /**
     * Moves past the header without checking the marker; returns fewer than 8 if the stream ends
     * first.
     */
    final int skipRvHeader() throws EOFException
    {
	return skip(8);
    }

    /**
     * Type byte 0, 1 or 2 for null, queue or topic, followed by the destination's subject;
     * readDestination reverses it.
     */
    final void writeDestination(TibjmsDestination dest) throws JMSException {

	if (dest == null)
	{
	    writeByte(0);
	}
	else if (dest instanceof TibjmsTopic)
	{
	    writeByte(2);
	    writeRvSubject(dest.getAddress());
	}
	else if (dest instanceof TibjmsQueue)
	{
	    writeByte(1);
	    writeRvSubject(dest.getAddress());
	}
	else throw new JMSException("Can not serialize: invalid destination object");
    }

    final TibjmsDestination readDestination() throws EOFException, JMSException {

	TibjmsDestination dest = null;
	int type = readUnsignedByte();
	switch (type) {
	case 0:
	    dest = null;
	    break;
	case 1: // queue
	    dest = new TibjmsQueue(readRvSubject());
	    break;
	case 2: // topic
	    dest = new TibjmsTopic(readRvSubject());
	    break;
	default:
	    throw new JMSException("Corrupted message buffer", "Unrecognized destination type in the message body");
	}

	return dest;
    }

    /**
     * Writes a subject as total length (2 bytes), number of tokens (1 byte)
     * and the dot-separated tokens.
     */

    final void writeRvSubject(String str) throws JMSException {

	// Six bytes cover the header or the zero length written for null.
	if ((curpos+6) >= buflen) 
	    ensure(6);

	// A zero total length stands for null; readRvSubject returns null for it.
	if (str == null) {
	    writeShort(0);
	    return;
	}

	int previdx = 0;
	int totallen = str.length();
	int saved = curpos;

	int index=0;
	int num_tokens=0;
	// The total length (2 bytes) and token count (1 byte) are not known yet, so three bytes are
	// skipped and patched after the tokens. E.g. "a.bc" gives 00 0A 02, then 03 61 00 and 04 62 63
	// 00; the total counts the header too.
	int len_pos = curpos+2;
	curpos+=3; /* length(2) plus num_tokens(1) */
	while (previdx >= 0 && previdx < totallen) {
	    ++num_tokens;
	    index = str.indexOf('.', previdx);
	    if (index < 0)
	    {
		int len = totallen-previdx;
		writeString(str, previdx, len, true);
		break;
	    }
	    int len = index-previdx;
	    writeString(str, previdx, len, true);
	    previdx = index+1;
	}

	buffer[len_pos] = (byte)num_tokens;
	len_pos -= 2;
	int len = curpos-saved;
	// The total, header included, must fit below 256; the error is raised after the tokens are
	// already written.
	if (len > 255)
	    throw new InvalidDestinationException("destination name too long");

	buffer[len_pos++] = (byte)(len >>> 8);
	buffer[len_pos++] = (byte)len;
    }

    String readRvSubject() throws EOFException, JMSException
    {
	// The total length only sizes the StringBuffer; the tokens are read by count and joined with
	// dots.
	int totallen = readUnsignedShort();
	if (totallen == 0) return null;

	int num_tokens = readUnsignedByte();
	StringBuffer sbuf = new StringBuffer(totallen);

	for (int i=0; i < num_tokens; i++) {
		String str = readString(true);
		if (sbuf.length() > 0)
		    sbuf.append(".");
		sbuf.append(str);
	    }
	return new String(sbuf);
    }

    boolean writeCompressed(byte uncompress_buf[]) {

	// A null array compresses nothing and returns false.
	if (uncompress_buf == null)
	    return writeCompressed(null, 0, 0);
	else return writeCompressed(uncompress_buf, 0, uncompress_buf.length);
    }

    boolean writeCompressed(byte uncompress_buf[], int uncompress_offset, int uncompress_size) {

	return writeCompressed((Deflater)null, uncompress_buf, uncompress_offset, uncompress_size);
    }

    boolean writeCompressed(TibjmsSession session, byte uncompress_buf[], int uncompress_offset, int uncompress_size) {

	Deflater def = null;
	// A session can lend its own Deflater for reuse; without one a new one is created and ended
	// within the call.
	if (null!=session) def = session._getDeflater();

	return writeCompressed(def, uncompress_buf, uncompress_offset, uncompress_size);
    }

    /**
     * Writes a varlong of the uncompressed size, a varlong of the compressed size forced to the
     * same width, then the deflate data. The compressed size is only known afterwards, so a zero
     * placeholder is written and overwritten in place; the same width fits because compressed data
     * is kept only when smaller. Returns true when kept; otherwise curpos goes back and nothing is
     * left written.
     */
    boolean writeCompressed(Deflater def, byte uncompress_buf[], int uncompress_offset, int uncompress_size) {

	if (uncompress_offset < 0 || uncompress_size < 0)
	    throw new IllegalArgumentException();

	boolean created_def = false;

	if (uncompress_buf == null)
	    return false;

	int uncomp_len = uncompress_size;
	int saved = curpos;
	int cdata_len_off = 0;
	int cdata_off = 0;

	if (uncomp_len > 0) {

	    // Keep size of uncompressed data
	    writeVarLong(uncomp_len);
	    int uncompvarlen = getVarLongLength(uncomp_len);

	    // now we pack compressed data len with exactly same nr of bytes
	    cdata_len_off = curpos;
	    writeForcedVarLong(0, uncompvarlen);

	    cdata_off = curpos;

	    if (null == def) {
		def = new Deflater(Deflater.DEFAULT_COMPRESSION);
		created_def = true;
	    }

	    // Deflate's worst-case output plus slack, reserved so it can write straight into the
	    // buffer, e.g. 1000 bytes give 1001 + 12 + 256 = 1269.
	    int maxCompdataLen = (int)(1.001*uncomp_len) + 12;
		maxCompdataLen += 256;
		ensure(maxCompdataLen);
		def.setInput(uncompress_buf, uncompress_offset, uncompress_size);
		def.finish();
		// finish was called first, so this single deflate call writes the complete compressed
		// stream as far as the reserved space allows.
		int compdataLen = def.deflate(buffer,curpos,maxCompdataLen);
		// A Deflater passed in is reset so the session can reuse it. One created here is
		// ended instead.
		if (false == created_def)
		    {
		       def.reset();
		    }
		else
		    {
		       def.end();
		    }

	    // in order to save space we store uncompressed
	    // either no compressed data at all
	    // or it seems like message expand
	    // never expect compressed data len > uncomp_len

	    if (compdataLen > 0 && compdataLen+uncompvarlen+1 < uncomp_len) {
	        curpos = cdata_len_off;
	        writeForcedVarLong(compdataLen, uncompvarlen);

	        curpos = cdata_off + compdataLen;

	        return true;
	    }
	   
	}

	// Rewinds past both prefixes so a rejected or empty input leaves nothing written.
	curpos = saved;
	return false;

    }

    /**
     * Marks an inflater as pooled; _returnInflater resets and keeps these, while a bare Inflater
     * is ended.
     */
    static class CInf {
	Inflater inflater = null;
    };

    /**
     * Lock, idle list and count for the shared pool; the count is of pooled inflaters ever
     * created, capped at seven.
     */
    private static Object _inflaterLock = new Object();
    private static LinkedList _inflaters = new LinkedList();
    private static final int _max_inflater_count = 7;
    private static int _inflater_count = 0;

    /**
     * Until seven pooled inflaters exist a new pooled one is made; after that an idle one is
     * reused, and if none is idle a bare short-lived Inflater is returned outside the lock.
     */
    private static final Object _getInflater()
    {
	synchronized(_inflaterLock) {
	    if (_inflater_count < _max_inflater_count) {
		CInf inf = new CInf();
		inf.inflater = new Inflater();
		++_inflater_count;
		return inf;
	    }
	    else if (_inflaters.size() > 0) {
		return _inflaters.removeFirst();
	    }
	}
	return new Inflater();
    }

    /**
     * Bare inflaters are ended at once to release their native resources; pooled ones are reset
     * and added back to the idle list.
     */
    private static final void _returnInflater(Object obj)
    {
	if (obj instanceof Inflater) {
	    Inflater inflater = (Inflater)obj;
	    // this is the short-lived native version
	    // just destroy it
	    inflater.end();
	    return;
	}
	synchronized(_inflaterLock) {
	    CInf inf = (CInf)obj;
	    inf.inflater.reset();
	    _inflaters.add(obj);
	}
    }

/**
 * Read compressed body
 */
    byte[] readCompressed() throws EOFException {

	// Reads what writeCompressed wrote: the uncompressed size, then the compressed size and data.
	// A size of -1 gives null, and 0 means an ordinary length-prefixed byte array follows instead;
	// sizes beyond int range are rejected as corrupt.
	long uncompvallen = readVarLong();
	if (uncompvallen == -1)
	    return null;

	if (uncompvallen == 0)
	    return readBytes();

	if (uncompvallen < 0 || uncompvallen > Integer.MAX_VALUE)
	    throw new EOFException("Corrupt message");

	int uncompsize = 0;

        try {
	    uncompsize = (int)uncompvallen;

	    // stored immediately here
	    long vallen = (int)readVarLong();
	    if (vallen == -1)
		return null;

	    if (vallen == 0)
		return new byte[0];

	    int len = (int)vallen;

	    // All compressed bytes must be present before inflating.
	    if (len < 0 || (curpos + len) > buflen)
		throw new EOFException();

	    Object obj = _getInflater();
	    Inflater inflater = null;
	    if (!(obj instanceof Inflater)) {
		inflater = ((CInf)obj).inflater;
	    }
	    else {
		inflater = (Inflater)obj;
	    }

	    inflater.setInput(buffer, curpos, len);
	    curpos += len;

	    // Starts no larger than the compressed size and doubles up to the declared size, e.g. 200
	    // compressed bytes of a 1000-byte body grow 200, 400, 800, 1000.
	    byte uncompbuf[] = new byte[Math.min(uncompsize, len)];

	    int uncomplen = 0;
	    while (!inflater.finished() && uncomplen < uncompsize) {
		if (uncomplen == uncompbuf.length) {
		    int newsize = (int)Math.min((long)uncompsize,
						(long)uncompbuf.length * 2);
		    byte tmp[] = new byte[newsize];
		    System.arraycopy(uncompbuf, 0, tmp, 0, uncomplen);
		    uncompbuf = tmp;
		}
		int n = inflater.inflate(uncompbuf, uncomplen,
					 uncompbuf.length - uncomplen);
		// No output while more input or a dictionary is needed means the data ended early;
		// breaking keeps the loop from spinning.
		if (n == 0 && (inflater.needsInput() || inflater.needsDictionary()))
		    break;
		uncomplen += n;
	    }

	    _returnInflater(obj);

	    // The inflated length must match the declared size exactly, otherwise the body is treated
	    // as corrupt.
	    if (uncomplen != uncompvallen)
		throw new EOFException("Corrupt message");

	    return uncompbuf;

	}
	catch (DataFormatException e) {
	    // Malformed deflate data surfaces as EOFException like the other corruption cases.
	    throw new EOFException("Corrupt message");
	}
    }

    /**
     * Maps charset names to codes and converts single chars and bytes for ASCII, Latin-1, Cp1252
     * and ISO 8859-15; UTF-8 gets its own code but is handled by the string methods themselves.
     * Unmappable chars are written as '?' and bytes with no mapping are read as U+FFFD.
     */
    static class Encoding {

	static final int TIBJMS_ENCODING_UNKNOWN = -1;
	static final int TIBUMS_ENCODING_ASCII   = 0;
	static final int TIBJMS_ENCODING_LATIN_1 = 1;
	static final int TIBJMS_ENCODING_CP1252  = 2;
	static final int TIBJMS_ENCODING_UTF_8   = 8;
	static final int TIBJMS_ENCODING_LATIN_9 = 9;

	private static final byte _QUEST = (byte)'?';
	private static final char _FFFD = (char)0xFFFD;	    

	/**
	 * Anything above 0x7F has no ASCII byte and becomes '?'.
	 */
	private static final byte chartobyte_ASCII(char c)
	{
	    if (c <= 0x7f)
	    {
		return (byte)c;
	    }
	    else return _QUEST;
	}

	/**
	 * Bytes with the top bit set have no ASCII meaning and decode to U+FFFD.
	 */
	private static final char bytetochar_ASCII(byte b)
	{
	    if ((b & (byte)0x80) == 0x00)
		return (char)b;
	    else return _FFFD;
	}

	/**
	 * Latin-1 covers the first 256 code points, so the cast is exact up to 0xFF.
	 */
	private static final byte chartobyte_8859_1(char c)
	{
	    if (c <= 0xff)
	    {
		return (byte)c;
	    }
	    else return _QUEST;
	}

	private static final char bytetochar_8859_1(byte b)
	{
	    return (char)(b & 0x00FF);
	}

	/**
	 * Shares ASCII and 0xA0-0xFF with Latin-1; chars 0x80-0x9F have no byte here, and other chars
	 * are looked up in the switch, '?' if absent.
	 */
	private static final byte chartobyte_cp1252(char c)
	{
	    if (c <= 0x7f)
	    {
		return (byte)c;
	    }
	    else if (c >= 0xa0 && c <= 0xff)
	    {
		return (byte)c;
	    }
	    else if (c >= 0x80 && c <= 0x9f)
	    {
		return _QUEST;
	    }
	    else switch(c) {
		case 0x20ac: return (byte)0x80;
		case 0x201a: return (byte)0x82;
		case 0x0192: return (byte)0x83;
		case 0x201e: return (byte)0x84;
		case 0x2026: return (byte)0x85;
		case 0x2020: return (byte)0x86;
		case 0x2021: return (byte)0x87;
		case 0x02c6: return (byte)0x88;
		case 0x2030: return (byte)0x89;
		case 0x0160: return (byte)0x8A;
		case 0x2039: return (byte)0x8B;
		case 0x0152: return (byte)0x8C;
		case 0x017d: return (byte)0x8E;
		case 0x2018: return (byte)0x91;
		case 0x2019: return (byte)0x92;
		case 0x201c: return (byte)0x93;
		case 0x201d: return (byte)0x94;
		case 0x2022: return (byte)0x95;
		case 0x2013: return (byte)0x96;
		case 0x2014: return (byte)0x97;
		case 0x02dc: return (byte)0x98;
		case 0x2122: return (byte)0x99;
		case 0x0161: return (byte)0x9A;
		case 0x203a: return (byte)0x9B;
		case 0x0153: return (byte)0x9C;
		case 0x017e: return (byte)0x9E;
		case 0x0178: return (byte)0x9F;
		default:
		    return _QUEST;
		}

	}

	/**
	 * Inverse lookup; bytes the switch marks as missing decode to U+FFFD.
	 */
	private static final char bytetochar_cp1252(byte b)
	{
	    int c = b & 0x00FF;
	    if (c <= 0x7f || (c >= 0xa0 && c <= 0xff))
	    {
		return (char)c;
	    }
	    else { 
		switch(c) {
		    case 0x80:	return (char)0x20ac;
		    case 0x81:	return _FFFD; // MISSING
		    case 0x82:	return (char)0x201a;
		    case 0x83:	return (char)0x0192;
		    case 0x84:	return (char)0x201e;
		    case 0x85:	return (char)0x2026;
		    case 0x86:	return (char)0x2020;
		    case 0x87:	return (char)0x2021;
		    case 0x88:	return (char)0x02c6;
		    case 0x89:	return (char)0x2030;
		    case 0x8a:	return (char)0x0160;
		    case 0x8b:	return (char)0x2039;
		    case 0x8c:	return (char)0x0152;
		    case 0x8d:	return _FFFD; // MISSING
		    case 0x8e: 	return (char)0x017d;
		    case 0x8f:	return _FFFD; // MISSING
		    case 0x90:	return _FFFD; // MISSING
		    case 0x91: 	return (char)0x2018;
		    case 0x92:	return (char)0x2019;
		    case 0x93:	return (char)0x201c;
		    case 0x94:	return (char)0x201d;
		    case 0x95:	return (char)0x2022;
		    case 0x96:	return (char)0x2013;
		    case 0x97: 	return (char)0x2014;
		    case 0x98:	return (char)0x02dc;
		    case 0x99:	return (char)0x2122;
		    case 0x9a: 	return (char)0x0161;
		    case 0x9b:	return (char)0x203a;
		    case 0x9c:	return (char)0x0153;
		    case 0x9d:	return _FFFD; // MISSING
		    case 0x9e: 	return (char)0x017e;
		    case 0x9f:	return (char)0x0178;
		    default:
			return _FFFD;
		}
	    }
	}

	/**
	 * Matches Latin-1 except at eight byte positions: those Latin-1 chars are written as '?', and
	 * the chars the switch lists go to those positions instead. Code points above 0xFF that are
	 * not listed become '?'.
	 */
	private static final byte chartobyte_8859_15(char c)
	{
	    if (c < 0xa4 || c > 0x7f && c < 0xa0)
		return (byte)c;
	    switch(c) {
		case 0xA4: // == 0x20AC irregular char
		    return _QUEST;
		case 0xA6:
		    return _QUEST;
		case 0xA8:
		    return _QUEST;
		case 0xB4:
		    return _QUEST;
		case 0xB8:
		    return _QUEST;
		case 0xBC:
		    return _QUEST;
		case 0xBD:
		    return _QUEST;
		case 0xBE:
		    return _QUEST;
		case (char)0x0152:
		    return (byte)0xBC;
		case (char)0x0153:
		    return (byte)0xBD;
		case (char)0x0160:
		    return (byte)0xA6;
		case (char)0x0161:
		    return (byte)0xA8;
		case (char)0x0178:
		    return (byte)0xBE;
		case (char)0x017D:
		    return (byte)0xB4;
		case (char)0x017E:
		    return (byte)0xB8;
		case (char)0x20AC:	    
		    return (byte)0xA4;
		default:
		    if (c <= 0xff)
			return (byte)c;
		    return (byte)'?';
	    }
	}

	/**
	 * Inverse: the eight listed bytes yield their replacement chars and all other bytes the
	 * Latin-1 char.
	 */
	private static final char bytetochar_8859_15(byte b)
	{
	    int c = b & 0x00FF;
	    switch(c) {
		case (char)0xA4:
		    return (char)0x20AC; // irregular char
		case (char)0xA6:
		    return (char)0x0160;
		case (char)0xA8:
		    return (char)0x0161;
		case (char)0xB4:
		    return (char)0x017D;
		case (char)0xB8:
		    return (char)0x017E;
		case (char)0xBC:
		    return (char)0x0152;
		case (char)0xBD:
		    return (char)0x0153;
		case (char)0xBE:
		    return (char)0x0178;
		default:
		    return (char)c; 
	    }
	}


	/**
	 * Null means UTF-8; the 8859 names match by suffix, so spellings such as ISO-8859-1 or
	 * ISO8859_15 are accepted. Any other name gives UNKNOWN, which makes the string methods use
	 * the JDK charset of that name.
	 */
	static int getTibjmsEncoding(String charset)
	{
	    if (charset == null) {
		// UTF-8 is the default
		return TIBJMS_ENCODING_UTF_8;
	    }

	    if (charset.equals("US-ASCII") || charset.equals("ASCII"))
		return TIBUMS_ENCODING_ASCII; 
	    if (charset.equals("Cp1252"))
		return TIBJMS_ENCODING_CP1252; 
	    if (charset.endsWith("8859-1") || charset.endsWith("8859_1"))
		return TIBJMS_ENCODING_LATIN_1;
	    if (charset.endsWith("8859-15") || charset.endsWith("8859_15"))
		return TIBJMS_ENCODING_LATIN_9;
	    if (charset.equals("UTF8") || charset.equals("UTF-8"))
		return TIBJMS_ENCODING_UTF_8;
	    
	    return TIBJMS_ENCODING_UNKNOWN;
	}

	/**
	 * Only the single-byte codes are accepted; UTF-8 and UNKNOWN throw, and writeString routes
	 * those elsewhere before calling here.
	 */
	static byte charToByte(char c, int encoding) throws JMSException
	{
	    switch (encoding) {
		case TIBUMS_ENCODING_ASCII :
		    return chartobyte_ASCII(c); 
		case TIBJMS_ENCODING_LATIN_1:
		    return chartobyte_8859_1(c); 
		case TIBJMS_ENCODING_CP1252:
		    return chartobyte_cp1252(c)	;
		case TIBJMS_ENCODING_LATIN_9:
		    return chartobyte_8859_15(c); 
		default:
		    break;
	    }
	    throw new JMSException("Unsupported encoding specified");
	}

	static char byteToChar(byte b, int encoding) throws JMSException
	{
	    switch (encoding) {
		case TIBUMS_ENCODING_ASCII :
		    return bytetochar_ASCII(b); 
		case TIBJMS_ENCODING_LATIN_1:
		    return bytetochar_8859_1(b);
		case TIBJMS_ENCODING_CP1252:
		    return bytetochar_cp1252(b); 
		case TIBJMS_ENCODING_LATIN_9:
		    return bytetochar_8859_15(b); 
	    }
	    throw new JMSException("Unsupported encoding specified");
	}
    };

    /**
     * Digit characters for the two nibbles of each printed byte.
     */
    private static final char[] hexchars = {
        '0', '1', '2', '3', '4', '5', '6', '7',
	'8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

    /**
     * Utility method to print byte array in hexadecimal form
     * @param buf byte array to print
     */
    public static void printHexData(byte buf[]) {

	// Prints to standard error.
	printHexData(System.err, buf);
    }

    /**
     * Utility method to print byte array in hexadecimal form
     * @param out print stream to use for output
     * @param buf byte array to print
     */
    public static void printHexData(PrintStream out, byte buf[]) {

	// A null array prints a marker line instead of throwing.
	if (buf == null) {
	    out.println("[null byte array]");
	    return;
	}
	printHexData(out, buf, 0, buf.length);
    }

    /**
     * Utility method to print byte array in hexadecimal form
     * @param buf byte array to print
     */
    public static void printHexData(byte buf[], int offset, int length) {

	printHexData(System.err, buf, offset, length);
    }

    /**
     * Formats an offset as a zero-padded, five-digit line prefix.
     */
    private static String _getOffsetStr(int num) {

	String str = String.valueOf(num);
	// Numbers with five or more digits are left as they are, e.g. 123456 gives "123456: ".
	while (str.length() < 5) {
	    str = "0" + str;
	}
	return str + ": ";
    }

    /**
     * Utility method to print byte array in hexadecimal form
     * @param out print stream to use for output
     * @param buf byte array to print
     */
    public static void printHexData(PrintStream out, byte buf[],
	int offset, int length) {

	if (buf == null) {
	    out.println("[null byte array]");
	    return;
	}
	// An empty array reports itself before the offset and length are checked.
	if (buf.length == 0) {
	    out.println("[zero length byte array]");
	    return;
	}
	if ((length < 0) ||
	    (offset < 0) ||
	    ((offset + length) > buf.length)) {
	    out.println("[invalid offset and length parameters]");
	    return;
	}

	// Sixteen bytes per line with a space after every fourth, each line prefixed with the index of
	// its first byte counted from offset; e.g. length 20 prints one full line, then "00016: " with
	// the last four bytes.
	out.print(_getOffsetStr(0));
	for (int i=0; i < length; i++) {
	    int c = buf[offset + i];

	    // Masks off sign extension so both nibble indexes stay within 0..15.
	    c &= 0x000000FF;
	    out.print(hexchars[(c >> 4)] + "" + hexchars[(c & 0x0000000F)]);
	    if ((i != 0) && ((i % 4) == 3)) {
		out.print(' ');
	    }
	    if ((i != 0) && ((i % 16) == 15)) {
		out.println("");
		out.print(_getOffsetStr(i + 1));
	    }
	}

	out.println("");
    }

}

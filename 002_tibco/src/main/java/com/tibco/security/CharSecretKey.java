package com.tibco.security;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;

import javax.crypto.SecretKey;
import javax.security.auth.DestroyFailedException;
import javax.security.auth.Destroyable;

/**
 * This class implements the Destroyable interface and SecretKey interface.
 * 
 */
public class CharSecretKey implements SecretKey, Destroyable
{

  private static final long serialVersionUID = -422032394375090738L;
  private byte[] encoded;

  /**
   * Create a SecretKey from the given password.
   * @param password a char[] containing the characters of a password; it is overwritten with blanks.
   * @exception IllegalArgumentException if the password cannot be represent as UTF-8
   */
  public CharSecretKey(char[] password)
  {
    // Encoding errors are reported, not replaced, so an unpaired surrogate throws
    // IllegalArgumentException and never alters the key bytes.
    try
    {
      Charset charset = Charset.forName("UTF8");
      CharsetEncoder en = charset.newEncoder();
      en.onMalformedInput(CodingErrorAction.REPORT);
      en.onUnmappableCharacter(CodingErrorAction.REPORT);
      ByteBuffer buf = en.encode(CharBuffer.wrap(password));

      // The encoder's buffer can be larger than its content. Its array is kept only when it holds
      // exactly the encoded bytes; otherwise they are copied out.
      if (buf.capacity() == buf.limit() && buf.hasArray())
      {
        encoded = buf.array();
      }
      else
      {
        encoded = new byte[buf.limit()];
        buf.get(encoded);
        buf.clear();
      }

      // The caller's array is overwritten with spaces once the bytes are taken.
      for (int i=0; i<password.length; i++)
        password[i] = ' ';
    }
    catch (CharacterCodingException e)
    {
      throw new IllegalArgumentException(e);
    }
  }

  public String getAlgorithm()
  {
    return "UTF-8";
  }

  public byte[] getEncoded()
  {
    if (encoded == null)
      throw new IllegalStateException();

    // A copy is returned, so callers cannot change the key; destroy() does not wipe copies already
    // handed out.
    return encoded.clone();
  }

  public String getFormat()
  {
    return "UTF8";
  }

  /**
   * Return the char array that this key represents.
   * @exception IllegalArgumentException if the password cannot be represent as UTF-8
   */
  public char[] getChars()
  {
    if (encoded == null)
      throw new IllegalStateException();
    
    try
    {
      Charset charset = Charset.forName("UTF8");
      CharsetDecoder en = charset.newDecoder();
      en.onMalformedInput(CodingErrorAction.REPORT);
      en.onUnmappableCharacter(CodingErrorAction.REPORT);
      CharBuffer buf = en.decode(ByteBuffer.wrap(encoded));

      if (buf.capacity() == buf.remaining() && buf.hasArray())
      {
        return buf.array();
      }
      else
      {
        char [] password = new char[buf.length()];
        buf.get(password);
        buf.clear();
        return password;
      }
    }
    catch (CharacterCodingException e)
    {
      throw new IllegalArgumentException(e);
    }
  }

  /**
   * Make this key useless.
   */
  public void destroy() throws DestroyFailedException
  {
    // The bytes are zeroed before the reference is dropped, and a second call does nothing.
    // Afterwards getEncoded and getChars throw IllegalStateException.
    if (encoded != null)
    {
      for(int i=0; i<encoded.length; i++)
        encoded[i] = 0;
      encoded = null;
    }
  }

  /**
   * Returns true if the key is destroyed.
   */
  public boolean isDestroyed()
  {
    if(encoded == null)
      return true;
    else
      return false;
  }

  protected void finalize() throws Throwable
  {
    destroy();
    super.finalize();
  }
}

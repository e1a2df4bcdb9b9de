package com.tibco.security.impl.crypto;

public class Base64
{
  private static final String ALPHABET =
    "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
  /**
   * Indexed by (char - '+'); covers '+' (0x2B) through 'z', with -1 marking characters outside the
   * alphabet. Only decodeChar reads it.
   */
  private static final byte[] DECODE_TABLE = {
    62,  //  '+' 0x2B
    -1, -1, -1,  //, -
    63,  //  '/'
    52,  //  '0'
    53,  //  '1'
    54,  //  '2'
    55,  //  '3'
    56,  //  '4'
    57,  //  '5'
    58,  //  '6'
    59,  //  '7'
    60,  //  '8'
    61,  //  '9'
    -1,  -1, -1, -1, -1, -1, -1,
    0,  //  'A'
    1,  //  'B'
    2,  //  'C'
    3,  //  'D'
    4,  //  'E'
    5,  //  'F'
    6,  //  'G'
    7,  //  'H'
    8,  //  'I'
    9,  //  'J'
    10,  //  'K'
    11,  //  'L'
    12,  //  'M'
    13,  //  'N'
    14,  //  'O'
    15,  //  'P'
    16,  //  'Q'
    17,  //  'R'
    18,  //  'S'
    19,  //  'T'
    20,  //  'U'
    21,  //  'V'
    22,  //  'W'
    23,  //  'X'
    24,  //  'Y'
    25,  //  'Z'
    -1,  -1, -1, -1, -1, -1,
    26,  //  'a'
    27,  //  'b'
    28,  //  'c'
    29,  //  'd'
    30,  //  'e'
    31,  //  'f'
    32,  //  'g'
    33,  //  'h'
    34,  //  'i'
    35,  //  'j'
    36,  //  'k'
    37,  //  'l'
    38,  //  'm'
    39,  //  'n'
    40,  //  'o'
    41,  //  'p'
    42,  //  'q'
    43,  //  'r'
    44,  //  's'
    45,  //  't'
    46,  //  'u'
    47,  //  'v'
    48,  //  'w'
    49,  //  'x'
    50,  //  'y'
    51   //  'z'
  };

  /**
   * Second table indexed directly by byte value, used only by isValidBase64; it must stay
   * consistent with DECODE_TABLE.
   */
  private static byte[] DECODE_LOOKUP;

  static
  {
    // 255 entries cover indices 0..254; isValidBase64 rejects negative bytes before indexing, so
    // every index it uses is 0..127.
    DECODE_LOOKUP = new byte[255];
    for (int i = 0; i < 255; i++)
    {
      DECODE_LOOKUP[i] = (byte) -1;
    }
    for (int i = 'Z'; i >= 'A'; i--)
    {
      DECODE_LOOKUP[i] = (byte) (i - 'A');
    }
    for (int i = 'z'; i >= 'a'; i--)
    {
      DECODE_LOOKUP[i] = (byte) (i - 'a' + 26);
    }
    for (int i = '9'; i >= '0'; i--)
    {
      DECODE_LOOKUP[i] = (byte) (i - '0' + 52);
    }
    DECODE_LOOKUP['+'] = 62;
    DECODE_LOOKUP['/'] = 63;
  }


  private static final byte PAD = (byte) '=';

  private Base64()
  {
  }

  /**
   * Base-64 encodes the given data.
   *
   * @param data The data to encode.
   * @return Base-64 encoded string, padded with '='.
   */
  public static String encode(byte[] data)
  {
    // Leftover bytes after whole 3-byte groups, e.g. 7 bytes gives modulus 1 and dataLength 6.
    int modulus = data.length % 3;
    int dataLength = (data.length - modulus);

    // Exact output size: every started 3-byte group yields 4 chars, e.g. 7 bytes gives 3*4 = 12
    // chars.
    StringBuilder out = new StringBuilder(((data.length + 2) / 3) * 4);

    // Encode even 24-bits.
    int s;
    for (s = 0; s < dataLength; s += 3)
    {
      // Copy next three bytes into lower 24 bits of int, paying attention to signedness.
      int i = ((data[s + 0] & 0xff) << 16) |
        ((data[s + 1] & 0xff) << 8) |
        ((data[s + 2] & 0xff));

      // Encode the int into four chars
      out.append(ALPHABET.charAt((i >> 18) & 0x3f));
      out.append(ALPHABET.charAt((i >> 12) & 0x3f));
      out.append(ALPHABET.charAt((i >> 6) & 0x3f));
      out.append(ALPHABET.charAt((i) & 0x3f));
    }

    // Pad and encode last bits if source isn't even 24 bits.
    if (modulus != 0)
    {
      // One byte is 8 bits, shifted left 4 to fill two 6-bit chars; the low 4 bits are zero.
      if (modulus == 1)
      {
        // Encode just one byte
        int d = (data[s + 0] & 0xff) << 4;
        out.append(ALPHABET.charAt((d >> 6) & 0x3f));
        out.append(ALPHABET.charAt((d >> 0) & 0x3f));
        out.append('=');
        out.append('=');
      }
      else if (modulus == 2)
      {
        // Encode just two bytes
        int d = ((data[s + 0] & 0xff) << 10) | ((data[s + 1] & 0xff) << 2);
        // Two bytes (16 bits) shifted left 2 make 18 bits, i.e. three 6-bit chars.
        out.append(ALPHABET.charAt((d >> 12) & 0x3f));
        out.append(ALPHABET.charAt((d >> 6) & 0x3f));
        out.append(ALPHABET.charAt((d) & 0x3f));
        out.append('=');
      }
    }

    return out.toString();
  }


  /**
   * Decodes a base64 string.
   */
  public static byte[] decode(String s)
  {
    // Strip out any whitespace.
    int length = s.length();
    // Stays null while no whitespace has been seen, so input without whitespace is used as is
    // without copying.
    StringBuilder stringBuilder = null;
    for (int i = 0; i < length; ++i)
    {
      char c = s.charAt(i);
      if (Character.isWhitespace(c))
      {
        if (stringBuilder == null)
        {
          stringBuilder = new StringBuilder(s.length() - 1);
          // Copies the non-whitespace prefix seen before the first whitespace character; later
          // characters are appended one by one.
          stringBuilder.append(s.substring(0, i));
        }
      }
      else if (stringBuilder != null)
      {
        stringBuilder.append(c);
      }
    }
    if (stringBuilder != null)
    {
      s = stringBuilder.toString();
      length = s.length();
    }

    if (length == 0)
    {
      return new byte[0];
    }

    // After whitespace removal the length must be a multiple of 4; '=' padding counts toward it.
    if ((length % 4) != 0)
    {
      throw new IllegalArgumentException("invalid Base-64 encoded string");
    }
    int pad = 0;
    if (s.charAt(length - 1) == '=')
    {
      // With length at least 4, length - 2 is always a valid index.
      pad = (s.charAt(length - 2) == '=') ? 2 : 1;
    }

    // E.g. 8 chars with one '=' gives 2*3 - 1 = 5 bytes.
    byte[] decoded = new byte[(length / 4) * 3 - pad];

    int j = 0;
    int i = 0;
    // Stops before the final padded group, so i is left at that group's start for the tail
    // handling.
    for (i = 0; i <= length - 4 - pad; i += 4)
    {
      int a = decodeChar(s.charAt(i));
      int b = decodeChar(s.charAt(i + 1));
      int c = decodeChar(s.charAt(i + 2));
      int d = decodeChar(s.charAt(i + 3));

      int v = ((a << 18) | (b << 12) | (c << 6) | d);
      decoded[j++] = (byte) ((v >> 16) & 0xff);
      decoded[j++] = (byte) ((v >> 8) & 0xff);
      decoded[j++] = (byte) ((v >> 0) & 0xff);
    }

    // Unpad data.
    if (pad == 1)
    {
      int a = decodeChar(s.charAt(i));
      int b = decodeChar(s.charAt(i + 1));
      int c = decodeChar(s.charAt(i + 2));

      // Three chars carry 18 bits; dropping c's low 2 bits leaves the 16 bits of the two output
      // bytes.
      int v = ((a << 10) | (b << 4) | (c >> 2));
      decoded[j++] = (byte) ((v >> 8) & 0xff);
      decoded[j++] = (byte) ((v >> 0) & 0xff);
      // Mask 0x3c allows only c's upper 4 bits, so the 2 bits dropped above must be zero.
      checkPadding(s.charAt(i + 2), 0x03c);
    }
    else if (pad == 2)
    {
      int a = decodeChar(s.charAt(i));
      int b = decodeChar(s.charAt(i + 1));

      int v = ((a << 2) | (b >> 4));
      decoded[j++] = (byte) ((v >> 0) & 0xff);
      // Mask 0x30 allows only b's top 2 bits, so the 4 bits dropped by b >> 4 must be zero.
      checkPadding(s.charAt(i + 1), 0x030);
    }
    return decoded;
  }

  private static void checkPadding(char c, int mask)
  {
    // Fails if any bit outside the mask is set in the decoded 6-bit value.
    if ((decodeChar(c) | mask) != mask)
    {
      throw new IllegalArgumentException("Illegal character '" + c + "' before padding.");
    }
  }

  private static byte decodeChar(char c)
  {
    // Characters below '+' give a negative index and are rejected with the others.
    int i = c - '+';
    if (i < 0 || i >= DECODE_TABLE.length || DECODE_TABLE[i] < 0)
    {
      throw new IllegalArgumentException(
        "Invalid Base64 encoding character \"" + c + "\" (0x" + Integer.toHexString(c) + ')');
    }
    return DECODE_TABLE[i];
  }

  public static boolean isBase64(String base64)
  {
    if (base64 == null)
    {
      return false;
    }
    // Only leading and trailing whitespace is removed; inner whitespace, which decode would
    // accept, makes this return false.
    base64 = base64.trim();
    return isValidBase64(base64.getBytes());
  }

  public static boolean isValidBase64(byte[] base64)
  {
    if (base64 == null)
    {
      return false;
    }
    // An empty array counts as valid; '=' is allowed only in the last two positions.
    int len = (base64.length);
    if (len == 0)
    {
      return true;
    }
    for (int i = 0; i < len; i++)
    {
      // Negative bytes (non-ASCII) are invalid; any character outside the alphabet is allowed only
      // as '=' in the last two positions.
      if (base64[i] < 0 || (DECODE_LOOKUP[base64[i]] == -1))
      {
        // Length and the padding pattern are not checked, so a true result does not guarantee that
        // decode succeeds.
        if (i < len - 2 || base64[i] != PAD)
        {
          return false;
        }
      }
    }
    return true;
  }
}

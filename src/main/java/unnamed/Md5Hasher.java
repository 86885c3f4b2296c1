/*
 * Computes the MD5 digest of a string as 32 lowercase hex characters. hexDigest pads the text into
 * 16-int blocks with toWords, mixes each block through four rounds of steps built from md5F, md5G,
 * md5H and md5I, and formats the four state words with toHex. All four round functions go through
 * transform. The only field is the hex alphabet, so one instance can hash any number of strings.
 */
package unnamed;

public final class Md5Hasher
{

  public String hexDigits;

  public Md5Hasher()
  {
    hexDigits = "0123456789abcdef";
  }

  /**
   * Writes the lowest byte of a first, each byte as high nibble then low nibble, so 0x67452301
   * becomes "01234567", the byte order MD5 output uses.
   */
  private String toHex(int a)
  {
    String result = "";
    for (int i = 0; i <= 3; i++)
    {
      String octet = "";
      octet = new StringBuffer().append(octet).append(
          hexDigits.charAt(a >> i * 8 + 4 & 0xf)).append(
          hexDigits.charAt(a >> i * 8 & 0xf)).toString();
      result = new StringBuffer().append(result).append(octet)
          .toString();
    }
    return result;
  }

  /**
   * Packs characters four per int, little-endian, adds a 0x80 byte right after the text and puts
   * the bit length in the second-to-last int of the final block. Example: 3 characters give
   * ((3+8)>>6)+1 = 1 block of 16 ints, while 56 characters give 2 blocks, because the marker and
   * the 8 length bytes no longer fit after them.
   */
  private int[] toWords(String s)
  {
    int nblk = ((s.length() + 8) >> 6) + 1;
    int blks[] = new int[nblk * 16];
    int i = 0;
    for (i = 0; i < nblk * 16; i++)
      blks[i] = 0;
    for (i = 0; i < s.length(); i++)
      blks[i >> 2] |= s.charAt(i) << ((i % 4) * 8);
    blks[i >> 2] |= 128 << ((i % 4) * 8);
    blks[nblk * 16 - 2] = s.length() * 8;
    return blks;
  }

  /**
   * Gives the 32-bit wraparound sum. The low 31 bits are added, which may carry into bit 31, and
   * XOR with both sign bits completes bit 31. For example, 0x80000000 plus itself gives 0.
   */
  private int safeAdd(int x, int y)
  {
    int lsw = (x & 0x7fffffff) + (y & 0x7fffffff);
    int msw = (x & 0x80000000) ^ (y & 0x80000000);
    return lsw ^ msw;
  }

  /**
   * The unsigned shift >>> brings the bits pushed off the top back in at the bottom without sign
   * extension.
   */
  private int rotateLeft(int num, int cnt)
  {
    int t = num << cnt;
    return t |= num >>> 32 - cnt;
  }

  /**
   * One MD5 step: a plus round value q, word x and constant t, rotated left by s, plus b.
   */
  private int transform(int q, int a, int b, int x, int s, int t)
  {
    return safeAdd(rotateLeft(safeAdd(safeAdd(a, q), safeAdd(x, t)), s),
        b);
  }

  /**
   * Picks the bits of c where b is 1 and the bits of d where b is 0.
   */
  private int md5F(int a, int b, int c, int d, int x, int s, int t)
  {
    return transform(b & c | ~b & d, a, b, x, s, t);
  }

  /**
   * Picks the bits of b where d is 1 and the bits of c where d is 0.
   */
  private int md5G(int a, int b, int c, int d, int x, int s, int t)
  {
    return transform(b & d | c & ~d, a, b, x, s, t);
  }

  private int md5H(int a, int b, int c, int d, int x, int s, int t)
  {
    return transform(b ^ c ^ d, a, b, x, s, t);
  }

  private int md5I(int a, int b, int c, int d, int x, int s, int t)
  {
    return transform(c ^ (b | ~d), a, b, x, s, t);
  }

  /**
   * For example, the empty string gives d41d8cd98f00b204e9800998ecf8427e, the standard MD5 of
   * empty input.
   */
  public final String hexDigest(String s)
  {
    int x[] = toWords(s);
    int a = 0x67452301;
    int b = 0xefcdab89;
    int c = 0x98badcfe;
    int d = 0x10325476;
    // toWords always returns a multiple of 16 ints, so x[i + 15] stays in range.
    for (int i = 0; i < x.length; i += 16)
    {
      int olda, oldb, oldc, oldd;
      olda = a;
      oldb = b;
      oldc = c;
      oldd = d;
      // Each round reads the block words in its own order with its own shifts and constants, and
      // the roles of a, b, c and d rotate every step; reordering any line changes the digest.
      a = md5F(a, b, c, d, x[i + 0], 7, 0xd76aa478);
      d = md5F(d, a, b, c, x[i + 1], 12, 0xe8c7b756);
      c = md5F(c, d, a, b, x[i + 2], 17, 0x242070db);
      b = md5F(b, c, d, a, x[i + 3], 22, 0xc1bdceee);
      a = md5F(a, b, c, d, x[i + 4], 7, 0xf57c0faf);
      d = md5F(d, a, b, c, x[i + 5], 12, 0x4787c62a);
      c = md5F(c, d, a, b, x[i + 6], 17, 0xa8304613);
      b = md5F(b, c, d, a, x[i + 7], 22, 0xfd469501);
      a = md5F(a, b, c, d, x[i + 8], 7, 0x698098d8);
      d = md5F(d, a, b, c, x[i + 9], 12, 0x8b44f7af);
      c = md5F(c, d, a, b, x[i + 10], 17, 0xffff5bb1);
      b = md5F(b, c, d, a, x[i + 11], 22, 0x895cd7be);
      a = md5F(a, b, c, d, x[i + 12], 7, 0x6b901122);
      d = md5F(d, a, b, c, x[i + 13], 12, 0xfd987193);
      c = md5F(c, d, a, b, x[i + 14], 17, 0xa679438e);
      b = md5F(b, c, d, a, x[i + 15], 22, 0x49b40821);
      a = md5G(a, b, c, d, x[i + 1], 5, 0xf61e2562);
      d = md5G(d, a, b, c, x[i + 6], 9, 0xc040b340);
      c = md5G(c, d, a, b, x[i + 11], 14, 0x265e5a51);
      b = md5G(b, c, d, a, x[i + 0], 20, 0xe9b6c7aa);
      a = md5G(a, b, c, d, x[i + 5], 5, 0xd62f105d);
      d = md5G(d, a, b, c, x[i + 10], 9, 0x02441453);
      c = md5G(c, d, a, b, x[i + 15], 14, 0xd8a1e681);
      b = md5G(b, c, d, a, x[i + 4], 20, 0xe7d3fbc8);
      a = md5G(a, b, c, d, x[i + 9], 5, 0x21e1cde6);
      d = md5G(d, a, b, c, x[i + 14], 9, 0xc33707d6);
      c = md5G(c, d, a, b, x[i + 3], 14, 0xf4d50d87);
      b = md5G(b, c, d, a, x[i + 8], 20, 0x455a14ed);
      a = md5G(a, b, c, d, x[i + 13], 5, 0xa9e3e905);
      d = md5G(d, a, b, c, x[i + 2], 9, 0xfcefa3f8);
      c = md5G(c, d, a, b, x[i + 7], 14, 0x676f02d9);
      b = md5G(b, c, d, a, x[i + 12], 20, 0x8d2a4c8a);
      a = md5H(a, b, c, d, x[i + 5], 4, 0xfffa3942);
      d = md5H(d, a, b, c, x[i + 8], 11, 0x8771f681);
      c = md5H(c, d, a, b, x[i + 11], 16, 0x6d9d6122);
      b = md5H(b, c, d, a, x[i + 14], 23, 0xfde5380c);
      a = md5H(a, b, c, d, x[i + 1], 4, 0xa4beea44);
      d = md5H(d, a, b, c, x[i + 4], 11, 0x4bdecfa9);
      c = md5H(c, d, a, b, x[i + 7], 16, 0xf6bb4b60);
      b = md5H(b, c, d, a, x[i + 10], 23, 0xbebfbc70);
      a = md5H(a, b, c, d, x[i + 13], 4, 0x289b7ec6);
      d = md5H(d, a, b, c, x[i + 0], 11, 0xeaa127fa);
      c = md5H(c, d, a, b, x[i + 3], 16, 0xd4ef3085);
      b = md5H(b, c, d, a, x[i + 6], 23, 0x04881d05);
      a = md5H(a, b, c, d, x[i + 9], 4, 0xd9d4d039);
      d = md5H(d, a, b, c, x[i + 12], 11, 0xe6db99e5);
      c = md5H(c, d, a, b, x[i + 15], 16, 0x1fa27cf8);
      b = md5H(b, c, d, a, x[i + 2], 23, 0xc4ac5665);
      a = md5I(a, b, c, d, x[i + 0], 6, 0xf4292244);
      d = md5I(d, a, b, c, x[i + 7], 10, 0x432aff97);
      c = md5I(c, d, a, b, x[i + 14], 15, 0xab9423a7);
      b = md5I(b, c, d, a, x[i + 5], 21, 0xfc93a039);
      a = md5I(a, b, c, d, x[i + 12], 6, 0x655b59c3);
      d = md5I(d, a, b, c, x[i + 3], 10, 0x8f0ccc92);
      c = md5I(c, d, a, b, x[i + 10], 15, 0xffeff47d);
      b = md5I(b, c, d, a, x[i + 1], 21, 0x85845dd1);
      a = md5I(a, b, c, d, x[i + 8], 6, 0x6fa87e4f);
      d = md5I(d, a, b, c, x[i + 15], 10, 0xfe2ce6e0);
      c = md5I(c, d, a, b, x[i + 6], 15, 0xa3014314);
      b = md5I(b, c, d, a, x[i + 13], 21, 0x4e0811a1);
      a = md5I(a, b, c, d, x[i + 4], 6, 0xf7537e82);
      d = md5I(d, a, b, c, x[i + 11], 10, 0xbd3af235);
      c = md5I(c, d, a, b, x[i + 2], 15, 0x2ad7d2bb);
      b = md5I(b, c, d, a, x[i + 9], 21, 0xeb86d391);
      // Adding back the state saved at block start chains the blocks, so the digest depends on
      // every one of them.
      a = safeAdd(a, olda);
      b = safeAdd(b, oldb);
      c = safeAdd(c, oldc);
      d = safeAdd(d, oldd);
    }
    return new StringBuffer().append(toHex(a)).append(toHex(b)).append(
        toHex(c)).append(toHex(d)).toString();
  }
}

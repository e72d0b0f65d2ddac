package com.norbevia.mobile.jzlib;

final class Adler32 {

	// largest prime smaller than 65536
	private static final int BASE = 65521;
	// NMAX is the largest n such that 255n(n+1)/2 + (n+1)(BASE-1) <= 2^32-1
	// The penalty if NMAX is set too low is just a little CP time
	// The penalty if NMAX is set too high is that s2 can overflow

	private static final int NMAX = 5552;

	/**
	 * Updates the Adler-32 checksum with len bytes of buf starting at index.
	 */
	long adler32(long adler, byte[] buf, int index, int len) {
		// A null buffer yields 1, the starting value of a fresh Adler-32 sum, whatever adler was
		// passed in.
		if (buf == null)
			return 1L;

		// The low 16 bits hold s1 (sum of bytes) and the high 16 bits hold s2 (sum of the s1
		// values).
		long s1 = adler & 0xffff;
		long s2 = (adler >> 16) & 0xffff;
		int k;

		while (len > 0) {
			// At most NMAX bytes are summed before reducing modulo BASE, so s2 cannot overflow 32
			// bits.
			k = len < NMAX ? len : NMAX;
			len -= k;
			// Unrolled by 16; the remainder of the block is handled below.
			while (k >= 16) {
				s1 += (buf[index++] & 0xff);
				s2 += s1;
				s1 += (buf[index++] & 0xff);
				s2 += s1;
				s1 += (buf[index++] & 0xff);
				s2 += s1;
				s1 += (buf[index++] & 0xff);
				s2 += s1;
				s1 += (buf[index++] & 0xff);
				s2 += s1;
				s1 += (buf[index++] & 0xff);
				s2 += s1;
				s1 += (buf[index++] & 0xff);
				s2 += s1;
				s1 += (buf[index++] & 0xff);
				s2 += s1;
				s1 += (buf[index++] & 0xff);
				s2 += s1;
				s1 += (buf[index++] & 0xff);
				s2 += s1;
				s1 += (buf[index++] & 0xff);
				s2 += s1;
				s1 += (buf[index++] & 0xff);
				s2 += s1;
				s1 += (buf[index++] & 0xff);
				s2 += s1;
				s1 += (buf[index++] & 0xff);
				s2 += s1;
				s1 += (buf[index++] & 0xff);
				s2 += s1;
				s1 += (buf[index++] & 0xff);
				s2 += s1;
				k -= 16;
			}

			if (k != 0) {
				do {
					s1 += (buf[index++] & 0xff);
					s2 += s1;
				} while (--k != 0);
			}

			s1 %= BASE;
			s2 %= BASE;
		}

		// Both sums are below BASE here, so each fits in 16 bits.
		return((s2 << 16) | s1);
	}
}

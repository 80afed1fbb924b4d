/*
 * Maps the integers 0 to 675 to two-letter codes and back in base 26; the first letter is n / 26
 * and the second is n % 26.
 */
package kd.bos.archive.api;

/**
 * 两位小写字母序列：aa, ab, ..., az, ba, ..., zz，用作归档库逻辑后缀。
 */
public final class TwoSymbolSequence {

	private static final int RADIX = 26;
	private static final int MAX = RADIX * RADIX;

	private TwoSymbolSequence() {
	}

	/** 第 n 个（从0起）后缀 */
	public static String toString(int n) {
		if (n < 0 || n >= MAX) {
			throw new IllegalArgumentException("logic suffix sequence out of range: " + n);
		}
		// For example, n = 27 gives 'a'+1 and 'a'+1, that is "bb".
		return new String(new char[] { (char) ('a' + n / RADIX), (char) ('a' + n % RADIX) });
	}

	/** s 的下一个后缀 */
	public static String next(String s) {
		// next("zz") asks for index 676 and throws, since 676 equals MAX.
		return toString(indexOf(s) + 1);
	}

	public static int indexOf(String s) {
		if (s == null || s.length() != 2) {
			throw new IllegalArgumentException("not a two symbol sequence: " + s);
		}
		int hi = Character.toLowerCase(s.charAt(0)) - 'a';
		int lo = Character.toLowerCase(s.charAt(1)) - 'a';
		if (hi < 0 || hi >= RADIX || lo < 0 || lo >= RADIX) {
			throw new IllegalArgumentException("not a two symbol sequence: " + s);
		}
		return hi * RADIX + lo;
	}
}

package com.brimevo.base;

/**
 * ThreeWay
 * 
 * The 3-Way block cipher by Joan Daemen (1994): a 96-bit block, a 96-bit key
 * and 11 rounds. Block and key are three 32-bit words, each read big-endian
 * from 4 bytes. Only encryption is offered; BlockCypherHash needs nothing else.
 */
public class ThreeWay {

	/** the block and key size in bytes */
	static final int BlockSize = 12;
	/** the number of rounds */
	private static final int Rounds = 11;
	/** the first encryption round constant */
	private static final int StartE = 0x0b0b;
	/** the encryption round constants */
	private static final int[] RoundConstants = new int[Rounds + 1];

	static {
		// The constants come from a 16-bit shift register: shift left, and when bit 16 comes out,
		// fold it back with 0x11011. The first values are 0x0b0b, 0x1616, 0x2c2c, 0x5858 and
		// 0xb0b0, then 0x16160 ^ 0x11011 = 0x7171.
		int constant = StartE;
		// Rounds + 1 constants are made: one per round and one for the final key addition.
		for (int i = 0; i <= Rounds; i++) {
			RoundConstants[i] = constant;
			constant <<= 1;
			if ((constant & 0x10000) != 0) {
				constant ^= 0x11011;
			}
		}
	}

	/** the key words */
	private int[] _key = new int[3];

	public ThreeWay() {
	}

	/**
	 * Sets the key.
	 * @param key 12 bytes
	 */
	public void setKey(byte[] key) {
		// wordsFromBytes builds new words, so later changes to the caller's array leave the key
		// alone.
		_key = wordsFromBytes(key);
	}

	/**
	 * Encrypts one block under the current key.
	 * @param block 12 bytes, left unchanged
	 * @return the 12 bytes of the encrypted block
	 */
	public byte[] encrypt(byte[] block) {
		int[] a = wordsFromBytes(block);
		for (int i = 0; i < Rounds; i++) {
			// The round constant goes into the top 16 bits of word 0 and the low 16 bits of word
			// 2.
			a[0] ^= _key[0] ^ (RoundConstants[i] << 16);
			a[1] ^= _key[1];
			a[2] ^= _key[2] ^ RoundConstants[i];
			rho(a);
		}
		// After the last round only theta follows, without pi1, gamma and pi2.
		a[0] ^= _key[0] ^ (RoundConstants[Rounds] << 16);
		a[1] ^= _key[1];
		a[2] ^= _key[2] ^ RoundConstants[Rounds];
		theta(a);
		return bytesFromWords(a);
	}

	//********************************************************************
	//  Private Functionality
	//********************************************************************

	/** the round function */
	private static void rho(int[] a) {
		theta(a);
		pi1(a);
		gamma(a);
		pi2(a);
	}

	/** the linear step: each word mixed with shifted copies of all three */
	private static void theta(int[] a) {
		int b0 = a[0] ^ (a[0] >>> 16) ^ (a[1] << 16) ^ (a[1] >>> 16) ^ (a[2] << 16)
				^ (a[1] >>> 24) ^ (a[2] << 8) ^ (a[2] >>> 8) ^ (a[0] << 24)
				^ (a[2] >>> 16) ^ (a[0] << 16) ^ (a[2] >>> 24) ^ (a[0] << 8);
		int b1 = a[1] ^ (a[1] >>> 16) ^ (a[2] << 16) ^ (a[2] >>> 16) ^ (a[0] << 16)
				^ (a[2] >>> 24) ^ (a[0] << 8) ^ (a[0] >>> 8) ^ (a[1] << 24)
				^ (a[0] >>> 16) ^ (a[1] << 16) ^ (a[0] >>> 24) ^ (a[1] << 8);
		int b2 = a[2] ^ (a[2] >>> 16) ^ (a[0] << 16) ^ (a[0] >>> 16) ^ (a[1] << 16)
				^ (a[0] >>> 24) ^ (a[1] << 8) ^ (a[1] >>> 8) ^ (a[2] << 24)
				^ (a[1] >>> 16) ^ (a[2] << 16) ^ (a[1] >>> 24) ^ (a[2] << 8);
		// All three words are computed from the old values before any is stored; storing a[0]
		// first would change b1 and b2.
		a[0] = b0;
		a[1] = b1;
		a[2] = b2;
	}

	/** the nonlinear step */
	private static void gamma(int[] a) {
		// The same rule as in theta applies here: every result is read from the old words.
		int b0 = a[0] ^ (a[1] | ~a[2]);
		int b1 = a[1] ^ (a[2] | ~a[0]);
		int b2 = a[2] ^ (a[0] | ~a[1]);
		a[0] = b0;
		a[1] = b1;
		a[2] = b2;
	}

	/** the first word rotation */
	private static void pi1(int[] a) {
		// Word 1 is never rotated.
		a[0] = Integer.rotateRight(a[0], 10);
		a[2] = Integer.rotateLeft(a[2], 1);
	}

	/** the second word rotation */
	private static void pi2(int[] a) {
		a[0] = Integer.rotateLeft(a[0], 1);
		a[2] = Integer.rotateRight(a[2], 10);
	}

	private static int[] wordsFromBytes(byte[] bytes) {
		int[] words = new int[3];
		for (int i = 0; i < BlockSize; i++) {
			// Bytes 0-3 form word 0, most significant first. The mask 0xFF stops negative bytes
			// from sign-extending.
			words[i / 4] = (words[i / 4] << 8) | (bytes[i] & 0xFF);
		}
		return words;
	}

	private static byte[] bytesFromWords(int[] words) {
		byte[] bytes = new byte[BlockSize];
		for (int i = 0; i < BlockSize; i++) {
			// This is the inverse of wordsFromBytes: when i % 4 is 0, byte i takes bits 31-24 of
			// its word.
			bytes[i] = (byte)(words[i / 4] >>> (24 - 8 * (i % 4)));
		}
		return bytes;
	}
}

package com.brimevo.base;

/**
 * BlockCypherHash
 * 
 * A hash built on a block cipher whose key size equals its block size (3-Way):
 * each message block M is encrypted under the previous chaining value H, and
 * H = E_H(M) XOR M. The first chaining value is all zeros; the message is padded
 * with one 0x80 byte, zero bytes up to 8 bytes short of a block boundary and the
 * message length in bits as an 8-byte big-endian number. The digest is one block.
 */
public class BlockCypherHash {

	private ThreeWay _cipher;
	/** the chaining value */
	private byte[] _hash;
	/** the block being filled */
	private byte[] _block;
	/** the number of bytes in _block */
	private int _blockLength;
	/** the number of message bytes fed so far */
	private long _messageLength;

	public BlockCypherHash(ThreeWay cipher) {
		_cipher = cipher;
		reset();
	}

	/**
	 * Feeds bytes into the hash.
	 * @param data the bytes
	 * @param offset the first byte to feed
	 * @param length the number of bytes to feed
	 */
	public void update(byte[] data, int offset, int length) {
		for (int i = offset; i < offset + length; i++) {
			addByte(data[i]);
		}
		_messageLength += length;
	}

	/**
	 * Pads and finishes the hash, and resets it for a new message.
	 * @return the last chaining value, 12 bytes
	 */
	public byte[] digest() {
		// The length is taken before padding, whose bytes go through addByte and so are never
		// counted.
		long bitLength = _messageLength * 8;
		addByte((byte)0x80);
		// The loop stops with 8 bytes left for the length. A 3-byte message fits in one block:
		// 0x80 at index 3, then the length. A 5-byte message puts 0x80 at index 5 and needs a
		// second block.
		while (_blockLength != ThreeWay.BlockSize - 8) {
			addByte((byte)0);
		}
		for (int i = 7; i >= 0; i--) {
			addByte((byte)(bitLength >>> (8 * i)));
		}
		// reset() allocates new arrays, so the returned array stays the caller's.
		byte[] result = _hash;
		reset();
		return result;
	}

	//********************************************************************
	//  Private Functionality
	//********************************************************************

	private void reset() {
		_hash = new byte[ThreeWay.BlockSize];
		_block = new byte[ThreeWay.BlockSize];
		_blockLength = 0;
		_messageLength = 0;
	}

	private void addByte(byte b) {
		_block[_blockLength++] = b;
		if (_blockLength == ThreeWay.BlockSize) {
			// The cipher is rekeyed for every block because the key is the chaining value.
			_cipher.setKey(_hash);
			byte[] encrypted = _cipher.encrypt(_block);
			for (int i = 0; i < ThreeWay.BlockSize; i++) {
				// Feeding M forward keeps the step from being undone by decrypting with H.
				encrypted[i] ^= _block[i];
			}
			_hash = encrypted;
			_blockLength = 0;
		}
	}
}

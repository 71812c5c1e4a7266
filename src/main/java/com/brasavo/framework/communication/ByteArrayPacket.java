/*
 * Describes a byte range as an array, offset and length; SimpleByteArrayPacket holds the three
 * values as given and keeps the caller's array rather than a copy.
 */
package com.brasavo.framework.communication;

/**
 * 字节数组数据包
 */
public interface ByteArrayPacket {

	byte[] getByteArray();

	int getByteArrayOffset();

	int getByteArrayLength();

	class SimpleByteArrayPacket implements ByteArrayPacket {

		private final byte[] data;

		private final int offset;

		private final int length;

		public SimpleByteArrayPacket(byte[] data, int offset, int length) {
			this.data = data;
			this.offset = offset;
			this.length = length;
		}

		@Override
		public byte[] getByteArray() {
			return data;
		}

		@Override
		public int getByteArrayOffset() {
			return offset;
		}

		@Override
		public int getByteArrayLength() {
			return length;
		}

	}

}

package ntk.registration.hw.util;

import java.util.Arrays;

/**
 * The first bytes of a buffer, such as the data of a card's response without its status word.
 */
public class ByteArray
{

	private final byte[] bytes;

	/**
	 * @param bytes
	 *            the buffer
	 * @param length
	 *            how many of its first bytes are kept
	 */
	public ByteArray(byte[] bytes, int length)
	{
		this.bytes = Arrays.copyOf(bytes, length);
	}

	public byte[] getBytes()
	{
		return bytes;
	}

	public int getLength()
	{
		return bytes.length;
	}
}

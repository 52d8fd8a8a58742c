/*
 * Lists the value types a binding can hold, each with a number, a bit width and a byte width, and
 * converts between those values and raw bytes. Each parse method first checks through checkLength
 * that the list has exactly the type's byte count, then reads it through toByteBuffer in
 * little-endian order. The exception is parseBoolean, which accepts any non-empty list. The encode
 * methods go the other way and produce big-endian arrays of exactly the type's byte count. Every
 * parse and encode method returns null for null input.
 */
package eu.ixmero.register;

import eu.ixmero.utils.Log;
import org.apache.commons.lang3.ArrayUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

/**
 * Data type enumeration and conversion methods.
 */
public enum DataType
{
	/**
	 * The third argument is the exact length that the parsers accept and the encoders return, for
	 * example 4 for IEEE_FLOAT and 20 for STRING_20.
	 */
	UNSIGNED_WORD(0,16,2),
	SIGNED_WORD(1,16,2),
	UNSIGNED_LONG(2,32,4),
	SIGNED_LONG(3,32,4),
	IEEE_FLOAT(4,32,4),
	BIT(5,1,1),
	STRING_20(6,160,20),
	STRING_40(7,320,40);

	private DataType(int number, int bits, int bytes)
	{
		this.number = number;
		this.bits = bits;
		this.bytes = bytes;
	}

	public final int number;
	public final int bits;
	public final int bytes;

	/**
	 * The first list byte is the low byte, so [0x34, 0x12] gives 0x1234 as an unsigned char.
	 */
	public static Character parseChar(List<Byte> bytes)
	{
		if(!UNSIGNED_WORD.checkLength(bytes))
			return null;

		ByteBuffer byteBuffer =  toByteBuffer(bytes, UNSIGNED_WORD.bytes);
		return byteBuffer.getChar();
	}

	public static Short parseShort(List<Byte> bytes)
	{
		if(!SIGNED_WORD.checkLength(bytes))
			return null;

		ByteBuffer byteBuffer =  toByteBuffer(bytes, SIGNED_WORD.bytes);
		return byteBuffer.getShort();
	}

	public static Long parseLong(List<Byte> bytes)
	{
		if(!UNSIGNED_LONG.checkLength(bytes))
			return null;

		// An 8-byte buffer puts the four list bytes in the high half of the long, and the unsigned
		// shift brings them down without sign extension: [0xFF, 0xFF, 0xFF, 0xFF] reads as
		// 0xFFFFFFFF00000000, and >>> 32 gives 4294967295.
		ByteBuffer byteBuffer =  toByteBuffer(bytes, UNSIGNED_LONG.bytes + 4);
		return byteBuffer.getLong() >>> 32;

	}

	public static Integer parseInt(List<Byte> bytes)
	{
		if(!SIGNED_LONG.checkLength(bytes))
			return null;

		ByteBuffer byteBuffer =  toByteBuffer(bytes, SIGNED_LONG.bytes);
		return byteBuffer.getInt();
	}

	public static Float parseFloat(List<Byte> bytes)
	{
		if(!IEEE_FLOAT.checkLength(bytes))
			return null;

		ByteBuffer byteBuffer =  toByteBuffer(bytes, IEEE_FLOAT.bytes);
		return byteBuffer.getFloat();
	}

	/**
	 * There is no length check here. Any non-null, non-zero byte gives true, and only a null or
	 * empty list gives null.
	 */
	public static Boolean parseBoolean(List<Byte> bytes)
	{
		if(bytes == null || bytes.isEmpty())
			return null;

		for(Byte byteI : bytes)
		{
			if(byteI != null && byteI != 0)
				return Boolean.TRUE;
		}

		return Boolean.FALSE;
	}

	public static String parseString20(List<Byte> bytes)
	{
		if(!STRING_20.checkLength(bytes))
			return null;

		return readString(bytes);
	}

	public static String parseString40(List<Byte> bytes)
	{
		if(!STRING_40.checkLength(bytes))
			return null;

		return readString(bytes);
	}

	private static String readString(List<Byte> bytes)
	{
		if(bytes == null)
			return null;

		StringBuilder stringBuilder = new StringBuilder(bytes.size());

		Byte byteI;
		for(int i = 0; i < bytes.size(); i++)
		{
			if((byteI = bytes.get(i)) == null || byteI == 0)
				break;

			stringBuilder.append((char)byteI.byteValue());
		}


		return stringBuilder.toString();
	}

	/**
	 * Unlike the parsers, the encoders write big-endian, so 0x1234 becomes [0x12, 0x34].
	 */
	public static byte[] encodeChar(Character value)
	{
		if(value == null)
			return null;

		ByteBuffer byteBuffer = ByteBuffer.allocate(UNSIGNED_WORD.bytes).order(ByteOrder.BIG_ENDIAN);
		byteBuffer.putChar(value);

		return byteBuffer.array();
	}

	public static byte[] encodeShort(Short value)
	{
		if(value == null)
			return null;

		ByteBuffer byteBuffer = ByteBuffer.allocate(SIGNED_WORD.bytes).order(ByteOrder.BIG_ENDIAN);
		byteBuffer.putShort(value);

		return byteBuffer.array();
	}

	/**
	 * 'Long' type in data register is actually UINT32 (only 4 bytes). Value will be clamped to the UINT32 range and encoded as 4 bytes.
	 */
	public static byte[] encodeLong(Long value)
	{
		if(value == null)
			return null;

		// Out-of-range values are clamped rather than wrapped: -5 becomes 0 and 5000000000 becomes
		// 4294967295.
		if(value < 0)
			value = 0L;
		else if(value > 4294967295L)
			value = 4294967295L;

		ByteBuffer byteBuffer = ByteBuffer.allocate(UNSIGNED_LONG.bytes + 4).order(ByteOrder.BIG_ENDIAN);
		byteBuffer.putLong(value);

		// Bytes 4 to 7 of the big-endian long are its low 32 bits.
		return ArrayUtils.subarray(byteBuffer.array(), 4, 8);
	}

	public static byte[] encodeInt(Integer value)
	{
		if(value == null)
			return null;

		ByteBuffer byteBuffer = ByteBuffer.allocate(SIGNED_LONG.bytes).order(ByteOrder.BIG_ENDIAN);
		byteBuffer.putInt(value);

		return byteBuffer.array();
	}

	public static byte[] encodeFloat(Float value)
	{
		if(value == null)
			return null;

		ByteBuffer byteBuffer = ByteBuffer.allocate(IEEE_FLOAT.bytes).order(ByteOrder.BIG_ENDIAN);
		byteBuffer.putFloat(value);

		return byteBuffer.array();
	}

	public static byte[] encodeBoolean(Boolean value)
	{
		if(value == null)
			return null;

		ByteBuffer byteBuffer = ByteBuffer.allocate(BIT.bytes).order(ByteOrder.BIG_ENDIAN);
		// The result is a single byte, 1 for true and 0 for false.
		byteBuffer.put(value ? (byte)1 : (byte)0);

		return byteBuffer.array();
	}

	/**
	 * Only 10 first characters will be encoded. Each character will take 2 bytes.
	 */
	public static byte[] encodeString20(String value)
	{
		if(value == null)
			return null;

		// Each char takes two bytes, so at most bytes / 2 chars fit. A 12-char string is cut to 10
		// chars, and a shorter string leaves zero bytes at the end of the array.
		if(value.length() > STRING_20.bytes / 2)
			value = value.substring(0, STRING_20.bytes / 2);


		ByteBuffer byteBuffer = ByteBuffer.allocate(STRING_20.bytes).order(ByteOrder.BIG_ENDIAN);

		for(int i = 0; i < value.length(); i++)
		{
			byteBuffer.putChar(value.charAt(i));
		}

		return byteBuffer.array();
	}

	/**
	 * Only 20 first characters will be encoded. Each character will take 2 bytes.
	 */
	public static byte[] encodeString40(String value)
	{
		if(value == null)
			return null;

		if(value.length() > STRING_40.bytes / 2)
			value = value.substring(0, STRING_40.bytes / 2);

		ByteBuffer byteBuffer = ByteBuffer.allocate(STRING_40.bytes).order(ByteOrder.BIG_ENDIAN);

		for(int i = 0; i < value.length(); i++)
		{
			byteBuffer.putChar(value.charAt(i));
		}

		return byteBuffer.array();
	}

	/**
	 * A null or wrong-sized list logs an error giving the actual and expected lengths, and the
	 * caller then returns null.
	 */
	private boolean checkLength(List<Byte> bytes)
	{
		if(bytes != null && bytes.size() == this.bytes)
			return true;

		Log.error("Bytes length ("+(bytes == null ? "null" : bytes.size())+") is not requested length ("+toString() + ":" + this.bytes+"size)");
		return false;
	}

	/**
	 * The list is right-aligned in the buffer. The zero-filled leading positions become the least
	 * significant bytes in little-endian order, and a list longer than size keeps only its last
	 * size bytes. After writing, the position equals size, so flip exposes the whole buffer from
	 * index 0.
	 */
	private static ByteBuffer toByteBuffer(List<Byte> bytes, int size)
	{
		ByteBuffer byteBuffer = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);

		if(bytes.size() > size)
		{
			// Shorten list to required size
			bytes = bytes.subList(bytes.size() - size, bytes.size());
		}

		byteBuffer.position(size - bytes.size());

		for(int i = 0; i < bytes.size(); i++)
		{
			byteBuffer.put(bytes.get(i));
		}

		byteBuffer.flip();
		return byteBuffer;
	}
}

/*
 * Binds one BindingInfo to the run of consecutive registers that holds its value. Reads join those
 * registers into a cached byte list that DataType decodes, and writes go through DataType encoders
 * and are split back into one bit or one 16-bit word per register. Any change in any register
 * marks the cache dirty and schedules a single notification 100 ms later on a shared daemon timer.
 * A burst of changes across the registers therefore ends in a single notifyListeners call.
 */
package eu.ixmero.register;

import eu.ixmero.binding.BindingInfo;
import eu.ixmero.generic.ObservableBase;
import eu.ixmero.generic.RunnableTimerTask;
import eu.ixmero.utils.Log;
import org.apache.commons.lang3.ArrayUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;

public final class ValueBinding extends ObservableBase
{
	private BindingInfo bindingInfo;
	/**
	 * The list is in register-number order, and index i holds register number + i.
	 */
	private List<Register> registers = new ArrayList<>();
	private List<Byte> bytes;
	/**
	 * This flag is guarded by this object's monitor, which the register listener and the
	 * synchronized getBytes and setBytes all use.
	 */
	boolean bytesDirty = true;
	/**
	 * The timer is static and shared by every instance, and it is a daemon timer, so it does not
	 * keep the JVM alive.
	 */
	private static final Timer notifyTimer = new Timer("ClimatixRegister Timer", true);
	private final Object timerMutex = new Object();
	/**
	 * The task is non-null exactly while a notification is scheduled and has not yet started;
	 * timerMutex guards it.
	 */
	private RunnableTimerTask notifyTask;

	public ValueBinding(String controllerId, BindingInfo bindingInfo)
	{
		this.bindingInfo = bindingInfo;

		// If a field is missing, the registers list stays empty.
		if(bindingInfo.getModbusRegisterType() == null || bindingInfo.getModbusDataType() == null || bindingInfo.getModbusRegisterNumber() == null)
		{
			Log.error("Missing fields in BindingInfo - couldn't create ClimatixRegister");
			return;
		}

		// This is a ceiling division. UNSIGNED_LONG over 16-bit registers needs 2, STRING_20 over
		// 1-bit registers needs 160, and BIT over 16-bit registers gives 0 plus 1 for the
		// remainder, so 1.
		int registersNumber = bindingInfo.getModbusDataType().bits / bindingInfo.getModbusRegisterType().bits;

		if(bindingInfo.getModbusDataType().bits % bindingInfo.getModbusRegisterType().bits != 0)
			registersNumber++;

		for(int i = 0; i < registersNumber; i++)
		{
			Register register = RegisterDatabase.createRegister(controllerId, bindingInfo.getModbusRegisterType(), bindingInfo.getModbusRegisterNumber() + i);
			// A task is scheduled only if none is pending, so later changes inside the 100 ms
			// window just set the dirty flag.
			register.addListener(ob -> { synchronized (ValueBinding.this) { bytesDirty = true; } synchronized (timerMutex) { if(notifyTask == null){ notifyTask = new RunnableTimerTask(notifyTimerRunnable); notifyTimer.schedule(notifyTask, 100); } } });
			registers.add(register);
		}
	}

	public final void refreshAll()
	{
		for(Register register : registers)
		{
			// Calls writeRequest on each register in order and discards the returned actions.
			register.writeRequest();
		}
	}

	public final Number getNumber()
	{
		List<Byte> bytes = getBytes();
		switch (bindingInfo.getModbusDataType())
		{
			case UNSIGNED_WORD:
				Character character = DataType.parseChar(bytes);
				if(character == null)
				    return null;
				// Widening the unsigned char gives a value from 0 to 65535.
				return (int)character;
			case SIGNED_WORD:
				return DataType.parseShort(bytes);
			case UNSIGNED_LONG:
				return DataType.parseLong(bytes);
			case SIGNED_LONG:
				return DataType.parseInt(bytes);
			case IEEE_FLOAT:
				return DataType.parseFloat(bytes);
			case BIT:
				Boolean bool = DataType.parseBoolean(bytes);
				if(bool == null)
				    return null;
				return bool ? 1 : 0;
			case STRING_20:
				String str = DataType.parseString20(bytes);
				if(str == null || str.isEmpty()) return null;
				// Text is tried as a Long first and then as a Double: "12" gives 12L, "1.5" gives
				// 1.5, and "abc" logs an error and gives null.
				try{ return Long.valueOf(str); }catch(Exception e){try{ return Double.valueOf(str); }catch(Exception e2){Log.error("Unable to parse String as Number: "+str); return null; } }
			case STRING_40:
				String str2 = DataType.parseString40(bytes);
				if(str2 == null || str2.isEmpty()) return null;
				try{ return Long.valueOf(str2); }catch(Exception e){try{ return Double.valueOf(str2); }catch(Exception e2){Log.error("Unable to parse String as Number: "+str2); return null; } }
		}
		return null;
	}

	public final String getString()
	{
		List<Byte> bytes = getBytes();
		switch (bindingInfo.getModbusDataType())
		{
			case UNSIGNED_WORD:
			case SIGNED_WORD:
			case UNSIGNED_LONG:
			case SIGNED_LONG:
			case IEEE_FLOAT:
				// getNumber calls getBytes again, but the cache is still clean, so the registers
				// are not read a second time.
				Number number = getNumber();
				if(number == null)
                    return null;
				return number.toString();
			case BIT:
				Boolean bool = DataType.parseBoolean(bytes);
				if(bool == null)
                    return null;
				return bool ? "true" : "false";
			case STRING_20:
				return DataType.parseString20(bytes);
			case STRING_40:
				return DataType.parseString40(bytes);
		}
		return null;
	}

	/**
	 * Return cached bytes. Bytes will be refreshed only if they are marked as 'dirty'
	 */
	private synchronized List<Byte> getBytes()
	{
		if(!bytesDirty)
			return bytes;

		List<Byte> list;
		if(bindingInfo.getModbusRegisterType().bits == 1)
		{
			// Bits should be merged by byte
			List<Boolean> bits = new ArrayList<>(registers.size());
			for(Register register : registers)
			{
				// Every register of a 1-bit binding must be a BooleanRegister.
				bits.add(((BooleanRegister)register).getValue());
			}

			// toBytes pads at the front, so a single bit register ends up as bit 7 and reads 0x80
			// when true.
			list = toBytes(bits);
		}
		else // 16bits
		{
			// Each register's char is written low byte first, so registers 0x1234 and 0x5678 give
			// 34 12 78 56, which parseInt reads as 0x56781234.
			ByteBuffer buffer = ByteBuffer.allocate(registers.size() * 2).order(ByteOrder.LITTLE_ENDIAN);
			for(int i = 0; i < registers.size(); i++)
				buffer.putChar(((CharacterRegister)registers.get(i)).getValue());

			// Arrays.asList returns a fixed-size list, which is cached and handed to callers as it
			// is.
			list = Arrays.asList(ArrayUtils.toObject(buffer.array()));
		}

		bytes = list;
		// The cache stays clean until a register listener sets the flag again.
		bytesDirty = false;

		return list;
	}

	private void setNumber(Number number)
	{
		if(number == null)
			return;

		switch (bindingInfo.getModbusDataType())
		{
			case UNSIGNED_WORD:
				// The number is truncated to its low 16 bits: 65535 becomes 0xFFFF and 70000
				// becomes 4464.
				setBytes(DataType.encodeChar((char)number.shortValue()));
				break;
			case SIGNED_WORD:
				setBytes(DataType.encodeShort(number.shortValue()));
				break;
			case UNSIGNED_LONG:
				setBytes(DataType.encodeLong(number.longValue()));
				break;
			case SIGNED_LONG:
				setBytes(DataType.encodeInt(number.intValue()));
				break;
			case IEEE_FLOAT:
				setBytes(DataType.encodeFloat(number.floatValue()));
				break;
			case BIT:
				// longValue truncates toward zero, so 0.5 counts as false and any value of
				// magnitude 1 or more counts as true.
				setBytes(DataType.encodeBoolean(number.longValue() == 0 ? false : true));
				break;
			case STRING_20:
				// Numbers are stored as their decimal text, so 3.5 becomes "3.5".
				setBytes(DataType.encodeString20(number.toString()));
				break;
			case STRING_40:
				setBytes(DataType.encodeString40(number.toString()));
				break;
		}
	}

	public final void setValue(Object object)
	{
		try
		{
			if (object instanceof Number)
			{
				setNumber((Number)object);
			}
			else if (object instanceof String)
			{
				String string = (String)object;

				if(string == null)
					return;

				switch (bindingInfo.getModbusDataType())
				{
					case UNSIGNED_WORD:
						// A parse failure is ignored and nothing is written.
						try{ setBytes(DataType.encodeChar((char)(int)Integer.valueOf(string))); }catch(Exception e){}
						break;
					case SIGNED_WORD:
						try{ setBytes(DataType.encodeShort(Short.valueOf(string))); }catch(Exception e){}
						break;
					case UNSIGNED_LONG:
						try{ setBytes(DataType.encodeLong(Long.valueOf(string))); }catch(Exception e){}
						break;
					case SIGNED_LONG:
						try{ setBytes(DataType.encodeInt(Integer.valueOf(string))); }catch(Exception e){}
						break;
					case IEEE_FLOAT:
						try{ setBytes(DataType.encodeFloat(Float.valueOf(string))); }catch(Exception e){}
						break;
					case BIT:
						// Only the exact strings "true" and "1" give true; "TRUE" or "yes" give
						// false.
						setBytes(DataType.encodeBoolean(string.equals("true") || string.equals("1")));
						break;
					case STRING_20:
						setBytes(DataType.encodeString20(string));
						break;
					case STRING_40:
						setBytes(DataType.encodeString40(string));
						break;
				}
			}
			else if (object instanceof Character)
			{
				Character character = (Character)object;
				// A char is written as its numeric code, so 'A' becomes 65, and under a string
				// type it becomes "65".
				if(character != null)
					setNumber(Short.valueOf((short) (char) character));
			}
			else if (object instanceof Boolean)
			{
				Boolean bool = (Boolean)object;

				switch (bindingInfo.getModbusDataType())
				{
					case UNSIGNED_WORD:
						setBytes(DataType.encodeChar(bool ? (char)1 : (char)0));
						break;
					case SIGNED_WORD:
						setBytes(DataType.encodeShort(bool ? (short)1 : (short)0));
						break;
					case UNSIGNED_LONG:
						setBytes(DataType.encodeLong(bool ? 1L : 0L));
						break;
					case SIGNED_LONG:
						setBytes(DataType.encodeInt(bool ? 1 : 0));
						break;
					case IEEE_FLOAT:
						setBytes(DataType.encodeFloat(bool ? 1.0f : 0.0f));
						break;
					case BIT:
						setBytes(DataType.encodeBoolean(bool));
						break;
					case STRING_20:
						setBytes(DataType.encodeString20(bool.toString()));
						break;
					case STRING_40:
						setBytes(DataType.encodeString40(bool.toString()));
						break;
				}
			}
			else
			{
				Log.error("Unable to set value "+object+" to modbus register "+bindingInfo.getModbusRegisterType().regType + bindingInfo.getModbusRegisterNumber()+ " (incompatible type "+object.getClass().getName()+")");
			}
		}
		catch(Exception e)
		{
			// Any exception during conversion or writing is logged here and not rethrown.
			Log.error("Unable to set this value to modbus register", e);
		}
	}

	private synchronized boolean setBytes(byte[] newBytes)
	{
		// The encoded array must be exactly as long as the data type's byte count, or nothing is
		// written.
		if(newBytes == null || bindingInfo.getModbusDataType().bytes != newBytes.length)
			return false;

		if(bindingInfo.getModbusRegisterType().bits == 1)
		{
			List<Boolean> bitsList = toBits(newBytes);

			// Each byte gives 8 bits, and that count must equal the number of registers.
			if(bitsList.size() != registers.size())
			{
				Log.warn("Inconsistent bits and registers number");
				return false;
			}

			for(int i = 0; i < registers.size(); i++)
			{
				registers.get(i).setValue(bitsList.get(i));
			}
		}
		else
		{
			// Bytes are paired big-endian into words, and register i gets word i.
			List<Character> words = toWords(newBytes);
			if(words.size() != registers.size())
			{
				Log.warn("Inconsistent data length and registers number");
				return false;
			}

			for(int i = 0; i < registers.size(); i++)
			{
				registers.get(i).setValue(words.get(i));
			}
		}

		return true;
	}

	/**
	 * Bits are produced least significant first within each byte, so 0x05 gives true, false, true,
	 * then five false values.
	 */
	private static List<Boolean> toBits(byte[] bytes)
	{
		if(bytes == null)
		    return null;

		List<Boolean> bits = new ArrayList<>();

		for(byte b : bytes)
		{
			for(int i = 0; i < 8; i++)
			{
				bits.add((b&(1<<i)) != 0);
			}
		}

		return bits;
	}

	private static List<Byte> toBytes(List<Boolean> bits)
	{
		List<Byte> bytes;
		List<Boolean> byteBits;
		byte b;
		// Pad with leading 'false' values if 'bits' is not a multiple of 8 bits
		while(bits.size() % 8 != 0)
		{
			// The padding is inserted into the caller's list, so the argument must be a mutable
			// list and is changed by this call.
			bits.add(0, false);
		}

		bytes = new ArrayList<>();

		for(int i = 0; i < bits.size()/8; i++)
		{
			byteBits = bits.subList(0 + i*8, 8 + i*8);
			b = 0;
			for(int j = 0; j < 8; j++)
			{
				// Element j of each group of 8 becomes bit j, mirroring the order used by toBits.
				b |= (byteBits.get(j) ? 1 : 0) << j;
			}
			bytes.add(b);
		}

		return bytes;
	}

	private static List<Character> toWords(byte[] bytes)
	{
		if(bytes == null)
			return null;

		List<Byte> byteList = new ArrayList<>();
		for(byte b : bytes)
		{
			byteList.add(b);
		}

		// Pad with a leading zero byte if 'bytes' is not a multiple of 16 bits
		if(byteList.size() % 2 != 0)
		{
			// A single byte 0x01 is padded to [0x00, 0x01] and becomes the word 0x0001.
			byteList.add(0, (byte)0);
		}

		// Merge bytes into words
		List<Character> words = new ArrayList<>();
		for(int i = 0; i < byteList.size(); i += 2)
		{
			// The masks stop sign extension, so a byte of 0xFF stays 255 and does not become -1.
			words.add((char) (((0xFF & (int)byteList.get(i)) << 8) | (0xFF & (int)byteList.get(i+1))));
		}

		return words;

	}

	private final Runnable notifyTimerRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			synchronized (timerMutex)
			{
				// The pending task is cleared before listeners run, so a change that arrives
				// during notification schedules a new one.
				notifyTask = null;
			}
			notifyListeners();
		}
	};
}

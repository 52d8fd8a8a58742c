/*
 * The four modbus register kinds. Each has the one-letter prefix used in register ids, a bit width
 * of 1 or 16, a writable flag and a description; toString returns the description rather than the
 * constant's name.
 */
package eu.ixmero.register;

/**
 * Modbus register type enumeration.
 */
public enum RegisterType
{
	RO_BITS('S', 1, false, "(RO 1-bit) Discrete Input/State Register"),
	RW_BITS('C', 1, true, "(RW 1-bit) Coil Register"),
	RO_REGISTERS('I', 16, false, "(RO 16-bit) Input Register"),
	RW_REGISTERS('H', 16, true, "(RW 16-bit) Holding Register");

	private RegisterType(char regType, int bits, boolean rw, String description)
	{
		this.regType = regType;
		this.description = description;
		this.bits = bits;
		this.isRW = rw;
	}

	public final char regType;
	public final String description;
	public final int bits;
	public final boolean isRW;

	@Override
	public final String toString()
	{
		return description;
	}

}

/*
 * Stand-in for the vendor's serial port library, used only on mobile/tablet. No port is opened
 * on a desktop (SerialPort.openSerialPort answers false).
 */
package soomkoon.ak.setting.serial;

/**
 * Parameters of a serial port.
 */
public class COM_PORT_PARAM_PROP {
	public int nBaudRate;
	public int nParityType;
	public int nDataBits;
	public int nStopBit;
	public int nSerialPortNum;
}

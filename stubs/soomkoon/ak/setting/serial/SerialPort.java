/*
 * Stand-in for the vendor's serial port library, used only on mobile/tablet. No port is opened
 * on a desktop (openSerialPort answers false).
 */
package soomkoon.ak.setting.serial;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;

/**
 * A serial port that is never open: reads end at once, writes fail.
 */
public class SerialPort {
	private final ReadableByteChannel inputStream = Channels.newChannel(new ByteArrayInputStream(new byte[0]));
	private final OutputStream outputStream = new OutputStream() {
		@Override
		public void write(int b) throws IOException {
			throw new IOException("Serial port not open");
		}
	};

	public SerialPort(COM_PORT_PARAM_PROP prop) {
	}

	public boolean openSerialPort() {
		return false;
	}

	public boolean getSerialIsOpened() {
		return false;
	}

	public void closeSerialPort() {
	}

	public ReadableByteChannel getInputStream() {
		return inputStream;
	}

	public OutputStream getOutputStream() {
		return outputStream;
	}
}

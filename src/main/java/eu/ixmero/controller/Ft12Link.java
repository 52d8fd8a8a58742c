/*
 * Exchanges text requests and responses over a serial port using FT1.2-style framing, with one
 * shared link per port number. sendRequest wraps the text in a transport header and a frame, and
 * sendFrame writes it and waits for the single-byte acknowledgement. A background reader thread
 * appends incoming bytes to a receive buffer and parses them in processBuffer. Parsed responses
 * reach the caller through a blocking queue and are matched by request id, while acknowledgements
 * are signalled through ackMutex and the ackReceived flag. The port is first opened by sendFrame,
 * not by getInstance.
 */
package eu.ixmero.controller;

import eu.ixmero.utils.ByteUtils;
import eu.ixmero.utils.Log;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import soomkoon.ak.setting.serial.COM_PORT_PARAM_PROP;
import soomkoon.ak.setting.serial.SerialPort;

public final class Ft12Link {
	
	/**
	 * Empty common base so request and response frames share one type; it carries no state.
	 */
	private abstract class Frame {
		
	}
		/**
		 * Outgoing request: the text payload plus an id that sendRequest later compares with the
		 * id of each received response.
		 */
		private final class RequestFrame extends Frame {
			private String http;
			private short socketId;
	
			RequestFrame(String http, short socketId) {
				this.http = http;
				this.socketId = socketId;
			}
			
			// Wraps the transport data into an FT12 variable-length frame: 0x68 LL LL 0x68 <data> <checksum> 0x16
			final byte[] toBytes() {
				// A 16-byte transport header is followed by the payload bytes in the platform
				// default charset, with multi-byte header fields little-endian; for example, a
				// 10-byte payload gives capacity 26 and nEnd 24.
				ByteBuffer transportLayerData = ByteBuffer.allocate(16 + http.getBytes().length).order(ByteOrder.LITTLE_ENDIAN);
				short nEnd = (short) (transportLayerData.capacity() - 2);
	
	
				transportLayerData.put((byte) 0xC3)
						.put((byte) 0xFF)
						.putShort(nEnd)
						.putShort((short) 0x0011)
						.putShort((short) 0x0017)
						.putShort((short) 0x0003)
						.putShort((short) 0x0000)
						.putShort((short) 0x0050)
						.putShort(socketId)
						.put(http.getBytes());


				// Byte sum over the transport data only, wrapping modulo 256; processBuffer
				// recomputes it the same way for received frames.
				byte checksum = 0;

				for(byte b : transportLayerData.array()) {
					checksum += b;
				}
	
				// Six framing bytes surround the data and the length is the big-endian data size,
				// so the 10-byte payload example gives a 32-byte frame with length 0x001A.
				ByteBuffer data = ByteBuffer.allocate(transportLayerData.capacity() + 6).order(ByteOrder.BIG_ENDIAN);
				short length = (short) transportLayerData.capacity();
	
	
				data.put((byte) 0x68)
					.putShort(length)
					.put((byte) 0x68)
					.put(transportLayerData.array())
					.put((byte) checksum)
					.put((byte) 0x16);
	
				return data.array();
	
			}
	
		}

	/**
	 * Parsed incoming response: the id taken from frame bytes 18 and 19, and the payload text
	 * after the 20-byte header.
	 */
	private final class ResponseFrame extends Frame {
		private short id;
		private String data;
		
		ResponseFrame(short id, String data) {
			this.id = id;
			this.data = data;
		}
		
		public final String getData() {
			return data;
		}
		
		public final short getId() {
			return id;
		}
	}
	
	/**
	 * Linear receive store in which unread bytes lie between bufferStart and bufferEnd; the reader
	 * appends at bufferEnd and the parser consumes from bufferStart. Space before bufferStart is
	 * reused only after clear, which processBuffer calls once everything has been consumed.
	 */
	private final class ReceiveBuffer {
		public final byte[] buffer = new byte[BUFFER_SIZE];
		private int bufferEnd = 0;
		private int bufferStart = 0;

		public final int getBufferEnd() {
			return bufferEnd;
		}

		/**
		 * Publishes bytes already copied past bufferEnd; the end must stay below BUFFER_SIZE, so
		 * the last array slot is never filled.
		 */
		public final void advanceEnd(int i) {
			if(bufferEnd + i < BUFFER_SIZE && bufferEnd + i >= bufferStart)
				bufferEnd += i;
			else
				throw new RuntimeException("BUFFER OVERFLOW");
		}
		
		public final void advanceStart(int i) {
			if(bufferStart + i <= bufferEnd && bufferStart + i >= 0)
				bufferStart += i;
			else
				throw new RuntimeException("BUFFER ERROR");
		}
		
		/**
		 * The position is relative to bufferStart and must fall among the unread bytes;
		 * out-of-range access throws instead of returning stale data.
		 */
		public final byte peek(int pos) {
			if(pos >= 0 && pos < this.size() && bufferStart + pos < bufferEnd) {
				return buffer[bufferStart + pos];
			}
			throw new RuntimeException("INDEX OUT OF BOUNDS, index=" + pos + " size=" + this.size());
		}
		
		/**
		 * Consumes one byte; the parser uses this to skip a single byte when resynchronising after
		 * a bad frame.
		 */
		public final byte readByte() {
			if(this.size() == 0) {
				throw new RuntimeException("BUFFER EMPTY");
			}
			bufferStart++;
			return buffer[bufferStart - 1];
		}
		
		public final int size() {
			return bufferEnd - bufferStart;
		}
		
		public final boolean isEmpty() {
			if(this.size() == 0) return true;
			return false;
		}
		
		public final void clear() {
			bufferStart = 0;
			bufferEnd = 0;
		}
		
		/**
		 * Counts only the space after bufferEnd, which limits how much the reader may read in one
		 * call.
		 */
		public final int freeSpace() {
			return buffer.length - bufferEnd;
		}
	}

	/**
	 * Single-byte acknowledgement, sent for each valid received frame and awaited for each sent
	 * one.
	 */
	private final static byte[] ACK_FRAME = new byte[] {(byte) 0xE5};
	/**
	 * Fixed 4-byte frames: a received PING is answered with PONG by processBuffer, and a received
	 * PONG is simply consumed.
	 */
	private final static byte[] PING_FRAME = new byte[] {0x10, (byte) 0xC9, (byte) 0xC9, 0x16};
	private final static byte[] PONG_FRAME = new byte[] {0x10, 0x49, 0x49, 0x16};

	/**
	 * Links keyed by serial port number; the map is only accessed inside the synchronized
	 * getInstance.
	 */
	private static Map<Integer, Ft12Link> database = new HashMap<>();

	/**
	 * Returns the one link for a port number, creating it on first use without opening the port.
	 */
	public static synchronized Ft12Link getInstance(int serialPort) {
		Ft12Link link;

		if((link = database.get(serialPort)) == null) {
			link = new Ft12Link(serialPort);
			database.put(serialPort, link);
		}

		return link;
	}


	private int portNum;

	private final int BUFFER_SIZE = 100000;
	private final ReceiveBuffer buffer = new ReceiveBuffer();

	private final Object ackMutex = new Object();
	private final Object sendMutex = new Object();

	/**
	 * Set by the parser when an ACK arrives and cleared by sendFrame when it consumes it; guarded
	 * by ackMutex.
	 */
	private boolean ackReceived = false;

	/**
	 * Hands responses from the reader thread to sendRequest.
	 */
	private BlockingQueue<ResponseFrame> receivedFramesQueue = new LinkedBlockingQueue<>();

	private SerialPort serial;
	private OutputStream outputStream;
	/**
	 * Reader thread started by openPort and stopped by closePort.
	 */
	Thread reader;

	private Ft12Link(int comPortNumber) {
		this.portNum = comPortNumber;

		Log.info("Creating FT12 instance " + comPortNumber);
	}

	/**
	 * Closes and reopens the port; if reopening throws, the port is closed again. processBuffer
	 * starts it on a separate thread after a failed write.
	 */
	private synchronized void restart() {
		Log.info("Restarting serial port");
		try {
			closePort();
			openPort();
		} catch (Exception ex) {
			Log.warn("Error restarting serial port", ex);
			closePort();
		}
	}

	/**
	 * Interrupts the reader before closing the port and its streams so a blocked read can end,
	 * then waits up to a second for the thread before dropping the references.
	 */
	private synchronized void closePort() {
		try {
			Log.info("Closing serial port with name " + portNum);
			Log.info("Interrupting reader");
			reader.interrupt();

			serial.closeSerialPort();

			serial.getInputStream().close();
			serial.getOutputStream().close();

			reader.join(1000);
			reader = null;

			Log.info("Reader interrupted");

			serial = null;
			outputStream = null;

			Log.info("Port closed successfully");
		} catch (Exception ex) {
			Log.warn("Error closing serial port", ex);
		}
	}

	/**
	 * Reuses a port that is already open; otherwise it opens one at 57600 baud, 8 data bits and 1
	 * stop bit, discards leftover bytes and responses, and starts a new reader thread. Returns
	 * false if the port cannot be opened.
	 */
	private synchronized boolean openPort() {
		if(serial != null && serial.getSerialIsOpened()) {
			return true;
		} else {
			Log.info("Opening serial port with name " + portNum);

			try {
				COM_PORT_PARAM_PROP com_PORT_PARAM_PROP = new COM_PORT_PARAM_PROP();
				com_PORT_PARAM_PROP.nBaudRate = 57600;
				com_PORT_PARAM_PROP.nParityType = 1;
				com_PORT_PARAM_PROP.nDataBits = 8;
				com_PORT_PARAM_PROP.nStopBit = 1;
				com_PORT_PARAM_PROP.nSerialPortNum = portNum;

				serial = new SerialPort(com_PORT_PARAM_PROP);

				if(serial.openSerialPort() && serial.getSerialIsOpened()) {
					Log.info("Port was successfully opened");
				} else {
					Log.error("Port still not opened");

					closePort();
					return false;
				}

			} catch (Exception ex) {


				Log.warn("Unable to open serial port", ex);

				return false;
			}
			buffer.clear();
			receivedFramesQueue.clear();

			outputStream = serial.getOutputStream();

			reader = new Thread(() -> {
				byte[] chunk = new byte[BUFFER_SIZE];
				while(true) {
					// Interruption is checked before and after each blocking read so that
					// closePort can stop the thread.
					if(Thread.interrupted()) {
						Log.info("Serial port reader thread finished");
						return;
					}

					try {

						// Reads into a separate array; the bytes are copied to the unused tail of the
						// receive array under its lock, and advanceEnd then makes them visible.
						int bytesRead = serial.getInputStream().read(ByteBuffer.wrap(chunk, 0, buffer.freeSpace()));

						if(Thread.interrupted()) {
							Log.info("Reader interrupted. Finishing.");
							return;
						}

						// Copying, publishing and parsing all happen under the buffer lock, so
						// sendFrame cannot clear the buffer in the middle of a parse.
						if(bytesRead >= 0) {
							synchronized (buffer) {
								System.arraycopy(chunk, 0, buffer.buffer, buffer.getBufferEnd(), bytesRead);
								buffer.advanceEnd(bytesRead);
								processBuffer();
							}
						} else {

							// A negative count means end of stream: the port is closed and the
							// thread ends.
							Log.info("Serial port reached it's end");


							serial.closeSerialPort();

							Log.info("Serial port was closed");
							return;
						}
					} catch (Exception ex) {
						if(Thread.interrupted()) {
							Log.info("Reader interrupted. Finishing.");
							return;
						}
						// Other errors drop any partial data, and the thread retries after one
						// second.
						Log.error("Error on serial port", ex);

						buffer.clear();

						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							Log.error(ex);

							return;
						}

					}
				}
			}, "FT12 reader thread");

			reader.start();

			return true;
		}
	}

	// Parses complete frames from the receive buffer; returns when more data is needed
	private void processBuffer() {
		while(true) {
			// Resets both indices to zero once everything is consumed, which is what makes the
			// space before bufferStart usable again.
			if(buffer.isEmpty()) {
				buffer.clear();
				return;
			}

			// ACK byte: consumed and signalled to a sender waiting in sendFrame.
			if(buffer.peek(0) == (byte) 0xE5) {

				buffer.readByte();

				synchronized (ackMutex) {
					ackReceived = true;

					ackMutex.notify();
				}

				continue;
			}

			// Variable frame layout: 0x68, a big-endian length L, 0x68, L data bytes, the checksum
			// and 0x16, for L + 6 bytes in total. Any mismatch in header, length, end byte or
			// checksum drops only the first byte and rescans, so parsing resynchronises on the
			// next candidate start.
			if(buffer.peek(0) == 0x68) {

				if(buffer.size() >= 4) {
					if(buffer.peek(3) != 0x68) {
						buffer.readByte();
						continue;
					}
				} else {
					return;
				}


				// Example: bytes 0x00 0x1A give a length of 26, so the whole frame needs 32
				// buffered bytes, with the checksum at offset 30 and 0x16 at offset 31.
				int messageLength = (((buffer.peek(1) << 8) & 0xFF00) | (buffer.peek(2) & 0xFF));

				// Lengths above 1024 are treated as a false start.
				if(messageLength < 0 || messageLength > 1024) {
					buffer.readByte();
					continue;
				}

				// A frame that is still arriving stays in the buffer until a later read completes
				// it.
				if(buffer.size() >= messageLength + 6) {
				} else {
					return;
				}

				if(buffer.peek(messageLength + 5) != 0x16) {
					buffer.readByte();
					continue;
				}

				byte checksum = 0x00;

				for(int i = 4; i < messageLength + 4; i++) {
					checksum += buffer.peek(i);
				}

				// Only a frame whose checksum matches is acknowledged.
				if(checksum == buffer.peek(messageLength + 4)) {
					try {
						outputStream.write(ACK_FRAME);
						outputStream.flush();
					} catch (Exception ex) {
						Log.error("Error sending ACK", ex);
						new Thread(this::restart, "FT12 restart thread").start();

					}
				} else {
					buffer.readByte();
					continue;
				}

				// The payload starts after the 4 framing bytes and the 16-byte transport header,
				// so the 26-byte example yields 10 payload bytes at offset 20.
				String data = ByteUtils.bytesToString(buffer.buffer, buffer.bufferStart + 20, messageLength - 16);

				// Bytes 18 and 19 carry the id echoed from the request and bytes 16 and 17 the
				// multipart value, which is only logged; both are little-endian, as in
				// RequestFrame.
				ByteBuffer bb = ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN);
				bb.put(buffer.peek(18));
				bb.put(buffer.peek(19));
				bb.rewind();
				short id = bb.getShort();

				bb.rewind();
				bb.put(buffer.peek(16));
				bb.put(buffer.peek(17));
				bb.rewind();
				short multipart = bb.getShort();

				if(multipart == 1) {
					Log.error("WARNING MULTIPART --------------------------------------------------------------------------");
				}

				ResponseFrame frame = new ResponseFrame(id, data);

				buffer.advanceStart(messageLength + 6);


				// Delays each response by half a second while the buffer lock is held; an
				// interrupt is set again so the reader loop sees it and ends.
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					Log.error(e);
					Thread.currentThread().interrupt();
					return;
				}


				receivedFramesQueue.add(frame);

				continue;
			}

			// Fixed 4-byte frame: 0x10, two equal control bytes, then 0x16.
			if(buffer.peek(0) == 0x10) {
				if(buffer.size() >= 4) {
					if(buffer.peek(3) != 0x16) {
						buffer.readByte();
						continue;
					}
				} else {
					break;
				}

				if(buffer.peek(1) == 0x49 && buffer.peek(2) == 0x49) {
					buffer.advanceStart(4);
					continue;
				}

				// The bytes are masked because 0xC9 is negative as a signed byte.
				if((buffer.peek(1) & 0xFF) == 0xC9 && (buffer.peek(2) & 0xFF) == 0xC9) {
					try {
						if(serial == null) {
							openPort();
						}

						outputStream.write(PONG_FRAME);
						outputStream.flush();
					} catch (Exception ex) {
						Log.error("Error sending PONG", ex);
						new Thread(this::restart, "FT12 restart thread").start();

					}

					buffer.advanceStart(4);

					continue;
				} else {
					buffer.readByte();
					continue;
				}

			} else {
				// Any other leading byte is treated as noise and skipped.
				buffer.readByte();
				continue;
			}
		}
	}

	/**
	 * Sends the text and returns the payload of the response that carries the same random id, or
	 * null. The id stays fixed across up to three attempts, and each attempt resends the frame and
	 * waits up to 3 seconds per poll. Responses with other ids are logged and dropped, and
	 * sendMutex keeps requests from different callers from overlapping.
	 */
	public final String sendRequest(String data) {
		short requestId = (short) new Random().nextInt( );

		synchronized (sendMutex) {
			for(int i = 0; i < 3; i++) {
				RequestFrame requestFrame = new RequestFrame(data, requestId);

				if(!sendFrame(requestFrame)) {
					return null;
				}

				try {
					ResponseFrame frame;

					while((frame = receivedFramesQueue.poll(3000, TimeUnit.MILLISECONDS)) != null && frame.id != requestFrame.socketId) {
						Log.warn("IDs don't match. Discarding. requestId=" + requestId + " responseId=" + frame.id);
					}

					if(frame == null) {
						Log.warn("Response frame not received in MAX_RECEIVE_TIMEOUT. id=" + requestId);
						continue;
					}

					Thread.sleep(100);

					return frame.getData();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			return null;
		}
	}

	/**
	 * Returns true once the frame is acknowledged; any exception restarts the port and returns
	 * false.
	 */
	private synchronized boolean sendFrame(RequestFrame frame) {
		try {
			if(serial == null) {
				openPort();
			}


			if(!receivedFramesQueue.isEmpty()) {
				Log.warn("receivedFramesQueue is not empty, peekid= " + receivedFramesQueue.peek().id);
			}

			if(!buffer.isEmpty()) {
				Log.warn("receive buffer is not empty");
			}

			// Stale responses and bytes are cleared every 100 ms until both stay empty, so
			// leftovers from earlier exchanges do not come before this request's reply.
			while(!receivedFramesQueue.isEmpty() || !buffer.isEmpty()) {
				Log.warn("Clearing buffer and receivedFramesQueue");

				receivedFramesQueue.clear();
				synchronized (buffer) {
					buffer.clear();
				}
				
				Thread.sleep(100);
			}


			int tries = 0;

			// Makes up to six writes, each followed by a wait of at most 700 ms for the ACK.
			// ackMutex is held from the write until wait releases it, so the parser cannot signal
			// in between; the flag is checked afterwards because wait also returns on timeout.
			while(tries < 6) {
				synchronized (ackMutex) {
					outputStream.write(frame.toBytes());
					outputStream.flush();

					ackMutex.wait(700);

					if(ackReceived) {

						ackReceived = false;

						return true;
					}

					Log.info("ACK not received, tries:" + tries + "/" + 6  + ", request id= " + frame.socketId);
					tries++;
				}
			}

			Log.warn("Sending failed - ACK not received, tries: 6");
			return false;
		} catch (Exception ex) {
			Log.error("Error sending frame", ex);

			restart();

			return false;
		}
	}
}

package program;

import java.nio.charset.StandardCharsets;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import jssc.SerialPort;
import jssc.SerialPortException;
import jssc.SerialPortList;

/**
 * One open serial port at 9600 8N1. Reads never block: they give what has arrived so far.
 */
public class SerialConnectionMgr implements AutoCloseable {

	private static Logger logger = LogManager.getLogger();
	private final SerialPort port;

	/**
	 * Opens the port or throws. A pseudo-terminal refuses the line settings; that is only logged.
	 */
	public SerialConnectionMgr(String portName) throws SerialPortException {
		port = new SerialPort(portName);
		port.openPort();
		if (!port.setParams(SerialPort.BAUDRATE_9600, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE))
			logger.info("Could not set 9600 8N1 on port " + portName);
	}

	public static String[] getPortList() {
		return SerialPortList.getPortNames();
	}

	public void writeString(String text) throws SerialPortException {
		port.writeBytes(text.getBytes(StandardCharsets.US_ASCII));
	}

	public byte[] readAllBytes() throws SerialPortException {
		byte[] bytes = port.readBytes();
		return bytes == null ? new byte[0] : bytes;
	}

	public String readString() throws SerialPortException {
		return new String(readAllBytes(), StandardCharsets.US_ASCII);
	}

	@Override
	public void close() {
		try {
			if (port.isOpened())
				port.closePort();
		} catch (SerialPortException e) {
			logger.error("Could not close port " + port.getPortName(), e);
		}
	}
}

package hu.evdalin.adelehu.aee.connection;

import java.util.concurrent.TimeUnit;

import jssc.SerialPort;
import jssc.SerialPortException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SerialConnection extends Hostcom {
    private static final Logger LOG = LogManager.getLogger(SerialConnection.class);
    /**
     * In milliseconds; used both as Rece's wait for one byte and as FlushInputData's draining
     * limit.
     */
    private static final int READ_TIMEOUT = 2000;
    
    private SerialPort serialport = null;
    String comname = "";
    int combaud = 0;

	@Override
	public boolean Open(String port, int baudrate) {
		boolean result = false;
		
		LOG.info(String.format("Try to open %s[%d]", port, baudrate));
		
		if(port.toLowerCase().startsWith("com://")) {
			comname = port.substring(6);
			combaud = baudrate;
			if(!comname.isEmpty()) {
				result = CheckConnection();
			}
			if(result) {
				LOG.info("Connection opened successfully");
			}
		}
	    return result;
	}

	@Override
	public void Close() {
		if(serialport != null && serialport.isOpened()) {
		  try {
			serialport.closePort();
		} catch (SerialPortException e) {
            LOG.error("Failed to close serial port", e);
		}
		  // The reference is dropped even if closePort threw.
		  serialport = null;
		}
	}

	@Override
	protected boolean CheckConnection() {
		// When the flag is clear the current port is taken as good and reported connected without
		// any check.
		if(getTryToConnect()) {
			if(serialport != null) {
				Close();
			}

			serialport  = new SerialPort(comname);		
			
			try {
				serialport.openPort();
				serialport.setParams(combaud, 8, 1, SerialPort.PARITY_NONE);
				// Cleared only after both openPort and setParams succeed; on failure the flag
				// stays set and the method returns false.
				setTryToConnect(false);
			} 
			catch (SerialPortException e) {
				LOG.error("Failed to set serial port parameters", e);
			}
		}
		return !getTryToConnect();
	}
	
	@Override
	protected boolean Send(int data) {
		try {
			// Only the low 8 bits are sent; e.g. 0x1A5 goes out as 0xA5.
			serialport.writeByte((byte) (data & 0xff));
		} catch (SerialPortException e) {
            LOG.error("Failed to send byte", e);
			setTryToConnect(true);
		}
		return !getTryToConnect();
	}
	
	@Override
	protected boolean Send(byte[] data) {
		try {
			serialport.writeBytes(data);
		} catch (SerialPortException e) {
            LOG.error("Failed to send byte", e);
			setTryToConnect(true);
		}
		return !getTryToConnect();
	}	

	@Override
	protected int Rece() {
		// Result is the byte as 0..255, -1 on timeout or interruption, or -2 on a port exception,
		// which also flags reconnection; a timeout does not set the flag.
		int result = -1;
		try {
			  long endtime =  System.currentTimeMillis() + READ_TIMEOUT;
			  while(true) {
				  if(serialport.getInputBufferBytesCount() > 0) {
				    final byte rb[] = serialport.readBytes(1);
				    result = rb[0] & 0xff;
				    break;
				  }
				  if(System.currentTimeMillis() >= endtime) {
					  break;
				  }
				  try {
					  // The short sleep keeps the polling loop from spinning the CPU.
					  TimeUnit.MILLISECONDS.sleep(5);
				  } 
				  catch (InterruptedException e) {
                      LOG.info("Waiting for incoming byte interrupted", e);
					  break;
				  }
			  }
		} 
		catch (SerialPortException e) {
            LOG.error("Failed to rece byte", e);
			setTryToConnect(true);
			result = -2;
		}
		
		return result;
	}

	@Override
	protected boolean FlushInputData() {
		boolean result = false;
		long endtime =  System.currentTimeMillis() + READ_TIMEOUT;
		try {
          // Draining stops at the deadline, so a port that keeps receiving makes the result false.
          while(serialport.getInputBufferBytesCount() > 0 && endtime > System.currentTimeMillis()) {
			serialport.readBytes();
		  }
		  result = (serialport.getInputBufferBytesCount() == 0);
		} 
		catch (SerialPortException e) {
            LOG.error("Failed to flush input data", e);
			setTryToConnect(true);
		}		
		return result;
	}

	@Override
	protected boolean InputReady() {
		try {
			// Exceptions here are only logged and report false; the reconnect flag is left
			// unchanged.
			return (serialport.getInputBufferBytesCount() > 0);
		} 
		catch (SerialPortException e) {
            LOG.error("Failed to check serial input buffer", e);
		}
		return false;
	}
}

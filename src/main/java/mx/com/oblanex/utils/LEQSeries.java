/*
 * Reads a weight from a scale on a serial port using jssc. initializePortParams checks the
 * requested name against the ports the system reports. openConnection opens the port at 9600 baud,
 * 8 data bits, 1 stop bit and no parity, and installs a listener that gathers incoming text until
 * it holds a " kg" reading. getWeight sends the request character "P" and waits for that listener
 * to fill respMessage. startInSequence instead requests a reading every second, without end, and
 * prints it.
 */
package mx.com.oblanex.utils;

import jssc.SerialPort;
import jssc.SerialPortException;
import jssc.SerialPortList;

public class LEQSeries {
	private SerialPort serialPort;
	private String port;
	private String msg="";
	/**
	 * Written by the serial event thread and read by the waiting loop in getWeight, hence
	 * volatile. An empty value means no reading has arrived yet.
	 */
	private volatile String respMessage="";
	
	public static String PORT_NOT_AVAILABLE="PUERTO NO DISPONIBLE";
	public static final char CR = (char) 0x0D;
	public static final char LF = (char) 0x0A;
	 
	public static void main(String[] args) {
		LEQSeries bl = new LEQSeries();
		bl.startInSequence(System.getProperty("bascula.puerto", "COM3"));
	}
 
	 
	private boolean initializePortParams(String port) {
		this.port = port;
		serialPort = new SerialPort(port);

		// Null or empty names fail without scanning. The match ignores case, so "com3" finds COM3.
		if (port != null && port.length() > 0) {
			boolean portFound = false;
			String[] portNames = SerialPortList.getPortNames();
			for (int i = 0; i < portNames.length; i++) {
				System.out.println(portNames[i]);
				if (portNames[i].equalsIgnoreCase(port)) {
					port = portNames[i];
					portFound = true;
				}
			}
			return portFound;
		} else {
			return false;
		}
	}
	 
	
	
	public String openConnection() {
		if (serialPort != null) {
			if (!serialPort.isOpened()) {
				try {
					//open port
					serialPort.openPort();		
					System.out.println(serialPort.getPortName() + " port open");
					// set params
					serialPort.setParams(9600, 8, 1, SerialPort.PARITY_NONE);
					// SerialPort.MASK_RXCHAR For incoming data 
					serialPort.setEventsMask(SerialPort.MASK_RXCHAR);
					// accumulate incoming data until a full weight reading arrives
					serialPort.addEventListener(serialPortEvent -> {
						// For a receive event, the value is the number of bytes waiting, so data
						// is read once more than one byte is buffered.
						if (serialPortEvent.isRXCHAR() && serialPortEvent.getEventValue() > 1) {
							try {			
								this.msg+=serialPort.readString();
							} catch (SerialPortException e1) {
								e1.printStackTrace();
							}
						}
						// A reading such as "  1.250 kg\r\n" is split on CR, keeping "  1.250 kg".
						// The buffer is cleared either way, and an empty first piece leaves
						// respMessage unchanged.
						if (this.msg.contains(" kg")) {
							String msgVect[] = this.msg.split("\r");
							if(msgVect.length>0 && !msgVect[0].equals("")) {
								this.respMessage=msgVect[0];
							}						
							this.msg="";	
						}
					});
					// format return value 
					return "[SUCCESS] Port " + port + " was open!";
				} catch (SerialPortException e) {
					e.printStackTrace();
					try {
						// Closes a half-configured port so that a failed setup does not keep it
						// held.
						if (serialPort.isOpened()) serialPort.closePort();
					} catch (SerialPortException e1) {
						e1.printStackTrace();
					}
				}
				return "[ERROR] Port " + port + " could not be opened!";
			} else if (serialPort.isOpened()) {
				//format return value
				return "[SUCCESS] Port " + port + " is open!";
			}
		}
		//format return value
		return "[ERROR] Port " + port + " could not be opened!";
	}

	
	
	
	public boolean closeConnection() {
		try {
		if (serialPort != null && serialPort.isOpened()) {
				serialPort.removeEventListener();
				serialPort.closePort();
			}
			// Also reports true when there was nothing open to close.
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	 
	
	
	
	
	public String getWeight(String port) {
		if(initializePortParams(port)) {
			String statusOpenPort= openConnection();
			if(statusOpenPort.contains("SUCCESS")) {
				readPort();
				int count=0;
				while (this.respMessage.equals("")){
					System.out.println("waiting value");	
					// The timeout counts loop passes rather than time, so how long it lasts
					// depends on machine speed and console output.
					if(count==1000000) {
						this.respMessage="ERROR: La bascula no envia señal, revise la conexion";						
						closeConnection();
			    		return this.respMessage;
					}			
					count++;
		        }				
				closeConnection();
	    		// The port is closed before returning so a later request can open it again.
	    		// Servidor builds a new instance per reading, so respMessage starts empty each
	    		// time.
	    		return this.respMessage;
			}			
			return statusOpenPort;
		}else {
			return PORT_NOT_AVAILABLE;
		}	
	}
	
	
	
	public void startInSequence(String port) {
		if(initializePortParams(port)) {
			String statusOpenPort= openConnection();
			if(statusOpenPort.contains("SUCCESS")) {
				readPortInSequence();
			}				
		}
	}
	
	
	public void readPort() {
		Runnable runnable = new Runnable() {
			public void run() {
				try {
					// request a single reading from the scale
					try {
						serialPort.writeString("P");
					} catch (SerialPortException e) {
						e.printStackTrace();
					}
					// The sleep only delays the end of this helper thread; the caller is not
					// blocked.
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		};

		//Thread run
		Thread hilo = new Thread(runnable);
		hilo.start();
	}
	
	public void readPortInSequence() {
		Runnable runnable = new Runnable() {
			public void run() {
				// Never exits, so the thread and the open port stay in use until the process ends.
				while (true) {
					try {
						// display message here								
						Thread.sleep(1000);
						try {
							serialPort.writeString("P");
							System.out.println(respMessage);
						} catch (SerialPortException e) {
							e.printStackTrace();
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		};

		//Thread run
		Thread hilo = new Thread(runnable);
		hilo.start();
	}

}

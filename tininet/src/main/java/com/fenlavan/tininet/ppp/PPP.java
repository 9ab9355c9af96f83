package com.fenlavan.tininet.ppp;

import com.fenlavan.tininet.TININet;

import java.util.TooManyListenersException;

import javax.comm.SerialPort;

/**
 * PPP
 *   This program implements the Point to Point Protocol for communication over
 *   a serial port.
 *
 * @see com.fenlavan.tininet.ppp.Lcp
 * @see com.fenlavan.tininet.ppp.Ipcp
 * @see com.fenlavan.tininet.ppp.Pap
 * @see com.fenlavan.tininet.ppp.Protocol
 * @see com.fenlavan.tininet.ppp.Queue
 * @see com.fenlavan.tininet.ppp.Timer
 *
 */
public class PPP extends Thread implements QueueEventListener {

	/**
	 * Passed to every native call for this link and copied into the static
	 * Protocol.interfaceNumber in the constructor.
	 */
	private int interfaceNumber;

	Timer timer = new Timer();
	Queue queue = new Queue();
	private Lcp lcp = new Lcp();
	private Pap pap = new Pap();
	private Chap chap = new Chap();
	private Ipcp ipcp = new Ipcp();
	private long localAccm = 0;
	boolean readThreadRun = true;
	PPPEventListener eventListener;
	boolean isServer = false;

	/**
	 * PPP constructor
	 *   Obtains an interface number, shares the timer and queue with the
	 *   protocols and starts the read thread.
	 */
	public PPP() {
		// If getNextInterface throws, interfaceNumber stays 0 and construction still goes on.
		try {
			synchronized (this) {
				interfaceNumber = getNextInterface();
			}
		} catch (Exception e) {
			System.out.println("getNextInterface exception " + e);
		}

		// These are static fields, so each new PPP replaces the interface number, timer and queue
		// seen by all protocol objects, including those of earlier instances.
		Protocol.interfaceNumber = interfaceNumber;
		Protocol.timer = timer;
		Protocol.queue = queue;

		try {
			queue.addEventListener(this);
		} catch (TooManyListenersException e) {
			System.out.println("Exception in PPP()" + e);
		}

		// Daemon, so the read thread does not keep the JVM alive; it is started last so every
		// field is set before run reads it.
		setDaemon(true);
		start();
	}

	/**
	 * GetTransmitterAddress
	 *   This native method returns the transmitter address used for the
	 *   interface entry of the given PPP interface.
	 */
	private static native int GetTransmitterAddress(int interfaceNumber);

	/**
	 * Runs on the Queue thread, one event at a time; pe.protocol is the sending protocol's number
	 * and pe.event its event code.
	 */
	public void QueueEvent(ProtocolEvent pe) {
		switch (pe.protocol) {
		case Ipcp.IPCP_PROTOCOL_NUMBER:
			switch (pe.event) {
			case 4:
				setLocalACCM(-1, interfaceNumber);
				break;
			case 2:
				if (eventListener != null) {
					eventListener.pppEvent(new PPPEvent(this, 1, 0));
				}
				System.gc();
				break;
			}
			break;

		case Lcp.LCP_PROTOCOL_NUMBER:
			switch (pe.event) {
			case 1:
				if (eventListener != null) {
					eventListener.pppEvent(new PPPEvent(this, 5, 0));
				}
				break;
			// Teardown order: LCP closed and downed, listener told, authentication closed, IPCP
			// downed, port released, then ACCM reset to -1.
			case 3:
			case 4:
				lcp.close();
				lcp.down();
				if (eventListener != null) {
					eventListener
							.pppEvent(new PPPEvent(this, 2, 0));
				}
				pap.close();
				chap.close();
				ipcp.down();
				freePort();
				setLocalACCM(-1, interfaceNumber);
				break;
			// The local ACCM is ORed with the peer's, e.g. 0x000A0000 | 0x00000001 = 0x000A0001;
			// pe.intData selects PAP, CHAP, or neither, in which case IPCP starts at once.
			case 2:
				setLocalACCM(localAccm | lcp.getRemoteAccm(), interfaceNumber);
				if (pe.intData == Pap.PAP_PROTOCOL_NUMBER) {
					pap.open();
					// Role 2 waits for the peer's request; role 3 sends our own request.
					if (isServer) {
						pap.up(2);
					} else {
						pap.up(3);
					}
				} else if (pe.intData == Chap.CHAP_PROTOCOL_NUMBER) {
					chap.open();
					if (isServer) {
						chap.up(2);
					} else {
						chap.up(3);
					}
				} else {
					// DNS addresses are cleared before IPCP opens so none from an earlier link are
					// kept.
					ipcp.clearDnsAddrs();
					ipcp.open();
					ipcp.up();
				}
				break;
			}
			break;

		case Pap.PAP_PROTOCOL_NUMBER:
			switch (pe.event) {
			// Authentication failure resets ACCM and closes LCP, which ends the link.
			case 4:
				setLocalACCM(-1, interfaceNumber);
				lcp.close();
				break;
			case 2:
				ipcp.clearDnsAddrs();
				ipcp.open();
				ipcp.up();
				break;
			}
			break;

		case Chap.CHAP_PROTOCOL_NUMBER:
			switch (pe.event) {
			case 4:
				setLocalACCM(-1, interfaceNumber);
				lcp.close();
				break;
			case 2:
				ipcp.clearDnsAddrs();
				ipcp.open();
				ipcp.up();
				break;
			case 3:
				setLocalACCM(-1, interfaceNumber);
				lcp.close();
				break;
			}
		}
	}

	/**
	 * addEventListener
	 *
	 * This method addes the specified listener to the list of PPPEventListeners
	 * used to send notices of interesting PPP events.
	 *
	 * @param pl the PPP listener to add to the list of listeners.  Currently
	 *           only one listener can be added.
	 *
	 * @see com.fenlavan.tininet.ppp.PPPEventListener
	 *
	 */public void addEventListener(PPPEventListener pl) throws TooManyListenersException
	{
		// Only one listener; a second add throws even if it is the same object.
		if (eventListener == null)
			eventListener = pl;
		else
			throw new TooManyListenersException();
	}

	/**
	 * addInterface
	 *   This method calls the TININet.addInterfaceEntry method for this
	 *   PPP connection.  It specifies the MTU and metric as defaults.
	 *
	 * @param name String identifier for this interface
	 *
	 */

	public void addInterface(String name) {

		// Defaults: MTU 256, metric 128.
		addInterface(name, 256, 128);

	}

	/**
	 * addInterface
	 *   This method calls the TININet.addInterfaceEntry method for this
	 *   PPP connection with the specified MTU and metric settings.
	 *
	 * @param name String identifier for this interface
	 * @param mtu Maximum Transmission Unit for this interface
	 * @param metric routing metric for this interface
	 *
	 * @see com.fenlavan.tininet.TININet
	 *
	 */
	public void addInterface(String name, int mtu, int metric) {

		// ip address
		byte[] ipAddress = ipcp.getLocalAddress();

		// net mask
		byte[] netMask = new byte[4];
		netMask[0] = (byte) 0xff;

		if ((ipAddress[0] & 0xC0) == 0x80) {
			netMask[1] = (byte) 0xff;
		} else if ((ipAddress[0] & 0xC0) == 0xC0) {
			netMask[1] = (byte) 0xff;
			netMask[2] = (byte) 0xff;
		}

		// destination address
		byte[] destAddress = new byte[4];

		// add interface entry
		try {
			TININet.addInterfaceEntry(name.getBytes(), ipAddress, netMask,
					destAddress, (byte) 67, (byte) 2,
					GetTransmitterAddress(interfaceNumber), mtu, metric);
		} catch (Exception e) {
			System.out.println(e);
		}

		// Runs even if adding the entry failed; each failure is only printed.
		try {
			TININet.setDefaultInterface(name.getBytes());
		} catch (Exception e) {
			System.out.println(e);
		}
	}

	/**
	 * close
	 *    This method is used to request that a PPP connection be closed.
	 *
	 * @see com.fenlavan.tininet.ppp.Lcp
	 *
	 */
	public void close() {
		// ACCM is reset before LCP is closed.
		setLocalACCM(-1, interfaceNumber);
		lcp.close();
	}

	/**
	 * finish
	 *    This method is used to shutdown the PPP functionality.
	 *
	 */

	public void finish() {
		// The read loop in run ends only when waitForPacket returns a negative value; interrupt
		// wakes the timer from its current sleep.
		wakeThreadAndTerminate(interfaceNumber);
		timer.interrupt();
	}

	/**
	 * freePort
	 *   This method is used to release the port currently being used by this
	 *   PPP implementation.
	 *
	 */

	public void freePort() {
		setPortOwnership(false, interfaceNumber);
	}

	/**
	 * getNextInterface
	 *   This native method returns the next available PPP interface number.
	 *
	 * @return int interface number.
	 *
	 */

	private static native int getNextInterface();

	/**
	 * open
	 *    This method is used to request that a PPP connection be open.
	 *
	 * @see com.fenlavan.tininet.ppp.Lcp
	 *
	 */
	public void open() {
		// Only opens LCP; up(SerialPort) binds the port and brings LCP up.
		lcp.open();
	}

	/**
	 * removeEventListener
	 *    This method is used to inform this instance of PPP to stop sending
	 *    notices of events to the specified event listener.  If the listener
	 *    to be removed is not the one in the current list nothing happens.
	 *
	 * @param pl the PPPEventListener to remove.
	 *
	 */
	public void removeEventListener(PPPEventListener pl) {
		// Compared by identity; any other listener leaves the current one in place.
		if(eventListener == pl)
		{
		  eventListener = null;
		}
	}

	/**
	 * removeInterface
	 *   This method removes this interface's entry from TINI's list of network
	 *   interfaces.
	 *
	 * @param name String identifier for this interface
	 *
	 */
	public void removeInterface(String name) {

		try {
			TININet.removeInterfaceEntry(name.getBytes());
		} catch (Exception e) {
			System.out.println(e);
		}

	}

	/**
	 * run
	 *   This is the thread that waits for new data to arrive on this PPP
	 *   connection and then calls the appropriate protocol to handle it.
	 *
	 */

	public void run() {
		// Reused for every packet; a reported size above 256 is skipped.
		byte[] temp = new byte[256];
		byte[] newPacket;
		int size;
		int protNumber;

		while (readThreadRun) {

			// wait for packet
			size = waitForPacket(temp, interfaceNumber);

			// A negative size ends the read thread for good; this instance then receives nothing
			// more.
			if (size < 0) {
				break;
			}

			// Fewer than two bytes cannot hold the protocol number.
			if (size < 2 || size > temp.length) {
				continue;
			}

			// copy packet
			newPacket = new byte[size];
			// Copied because temp is overwritten by the next wait.
			System.arraycopy(temp, 0, newPacket, 0, newPacket.length);

			// check protocol

			protNumber = ((newPacket[0] & 0xff) << 8)
					+ (newPacket[1] & 0xff);


			// Protocol number is big-endian in the first two bytes, e.g. 0xC0 0x21 gives 0xC021.
			switch (protNumber) {
			case Lcp.LCP_PROTOCOL_NUMBER:
				lcp.newPacket(newPacket);
				break;
			case Chap.CHAP_PROTOCOL_NUMBER:
				chap.newPacket(newPacket);
				break;
			case Pap.PAP_PROTOCOL_NUMBER:
				pap.newPacket(newPacket);
				break;
			case Ipcp.IPCP_PROTOCOL_NUMBER:
				ipcp.newPacket(newPacket);
				break;

			default:
				// Any other protocol number goes to LCP.
				lcp.unknownProtocol(newPacket);
			}
		}


	}

	/**
	 * setAuthenticate
	 *   This method specifies if this PPP connection should authenticate to
	 *   the other end, and if the other end should authenticate to this one.
	 *   The values are set in LCP before the protocol comes up.
	 *
	 * @param isServer whether this end acts as the authenticating server.
	 * @param usingCHAP whether CHAP, and not PAP, is the authentication protocol.
	 *
	 */
	public void setAuthenticate(boolean isServer, boolean usingCHAP) {
		// A client's LCP takes the protocol that the peer asks for, so a false call only sets back
		// an earlier server.
		if (isServer || this.isServer) {
			lcp.setAuthenticate(isServer, usingCHAP);
			this.isServer = isServer;
		}
	}

	/**
	 * setLocalACCM
	 *   This native method sets the local ACCM value used by the given
	 *   interface.  -1 is passed when the link is closed.
	 *
	 * @param localACCM long containing the ACCM value to set.
	 *
	 */

	 private static native void setLocalACCM(long localACCM, int interfaceNumber);

	/**
	 * setLocalAccm
	 *   This method sets the Async-Control character map to be used during
	 *   opening this PPP connection.
	 *
	 * @param accm long value to set the Async Control Character Map to.
	 *
	 */

	public void setLocalAccm(long accm) {
		// Only stored; it is applied when LCP reports event 2, ORed with the remote ACCM.
		localAccm = accm;
	}

	/**
	 * setLocalAddress
	 *    This method sets the desired local address for the PPP connection.
	 *
	 * @param address IP address to set as the local address of the PPP
	 *            connection.  This must be a four element byte array.
	 *
	 */
	public void setLocalAddress(byte[] address) {
		ipcp.setLocalAddress(address);
	}

	/**
	 * setPassive
	 *    This method sets the Link Control Protocol into passive mode.
	 *
	 * @param passive boolean value to set passive mode to.
	 *
	 */
	public void setPassive(boolean passive) {
		lcp.passive = passive;
	}

	/**
	 * setPassword
	 *    This method is used to set the password to use for authentication
	 *    between the two communication devices.  This is not required unless
	 *    the user expects authentication to be needed for this connection.
	 *
	 * @param password String password to use for authentication.
	 *
	 */
	public void setPassword(String password) {
		pap.setPassword(password);
		chap.setPassword(password);
	}

	/**
	 * setPortNumber
	 *   This native method is used to specify which serial port the given
	 *   interface uses.
	 *
	 * @param port int serial port number.
	 *
	 */

	private static native void setPortNumber(int port, int interfaceNumber);

	/**
	 * setPortOwnership
	 *
	 *
	 * @param own boolean signified whether the port is in use (true) or not false).
	 *
	 */
	private static native void setPortOwnership(boolean own, int interfaceNumber);

	/**
	 * setRemoteAccm
	 *   This method sets the Async-Control character map to be used during
	 *   opening this PPP connection.
	 *
	 * @param accm long value to set the Async Control Character Map to.
	 *
	 */
	public void setRemoteAccm(long accm) {
		lcp.setRemoteAccm(accm);
	}

	/**
	 * setRemoteAddress
	 *    This method sets the desired remote address for the PPP connection.
	 *
	 * @param address IP address to set as the remote address of the PPP
	 *            connection.  This must be a four element byte array.
	 *
	 */
	public void setRemoteAddress(byte[] address) {
		ipcp.setRemoteAddress(address);
	}

	/**
	 * setUsername
	 *   This method is used to set the username to create authentication
	 *   information for this connection, if needed.
	 *
	 * @param username the string of characters representing the username for
	 *                  this PPP connection.
	 *
	 */
	public void setUsername(String username) {
		pap.setUsername(username);
		chap.setUsername(username);
	}

	/**
	 * up
	 *   This method hooks up the given serial port to this PPP connection
	 *   and brings up the Link Control Protocol.
	 *
	 * @param serialPort SerialPort information required for PPP.
	 *
	 */

	public void up(SerialPort serialPort) {
		// hook up port

		try {
			String port = serialPort.getName();
			// Port number is the last character of the name minus '0', e.g. a name ending in '1'
			// gives 1; only one trailing digit is read.
			setPortNumber(port.charAt(port.length() - 1) - '0',
					interfaceNumber);
			// Ownership is set only if the name parsing did not throw; LCP is opened either way.
			setPortOwnership(true, interfaceNumber);
		} catch (Exception e) {
			System.out.println(e.toString());
		}

		// open must come before up.
		lcp.open();
		lcp.up();

	}

	/**
	 * waitForPacket
	 *   This native method waits for the specified PPP connection to receive a
	 *   new packet from the other device.  Takes the PPP interface number and
	 *   returns the number of bytes received, or a negative value on error.
	 *
	 * @param data byte array containing the received data.
	 * @param interfaceNumber int containing the interface to use.
	 * @return int size of the received data, negative on error.
	 *
	 */
	private static native int waitForPacket(byte[] data, int interfaceNumber);

	/**
	 * wakeThreadAndTerminate
	 *   This native method tells the native software responsible for this PPP
	 *   connection to wake up an terminate the connection.
	 *
	 * @param interfaceNumber int containing the interface to terminate.
	 *
	 */
	private static native void wakeThreadAndTerminate(int interfaceNumber);
}

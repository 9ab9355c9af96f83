package com.fenlavan.tininet.ppp;

/**
 * Pap
 *   This class implements the Password Authentication Protocol used to
 *   communicate to the other end of a PPP connection a username and password,
 *   in clear text, used for authentication of the connection.
 * 
 * @see com.fenlavan.tininet.ppp.Protocol
 * @see com.fenlavan.tininet.ppp.Queue
 * @see com.fenlavan.tininet.ppp.Timer
 * 
 */

public class Pap extends Protocol implements TimerEventListener {

	// protocol packet information
	protected static final int PAP_PROTOCOL_NUMBER = 0xC023;

	/**
	 * Code values found in byte 2; byte 3 is the identifier, bytes 4-5 the length, and data starts
	 * at byte 6, because bytes 0-1 hold the protocol number.
	 */
	private static final int AUTHENTICATE_REQUEST = 1;
	private static final int AUTHENTICATE_ACK = 2;
	private static final int AUTHENTICATE_NAK = 3;

	private String userId;
	private String password;

	/**
	 * Pap constructor.
	 */
	public Pap() {
		protocolNum = PAP_PROTOCOL_NUMBER;
		state = INITIAL;
	}

	private void authAck(byte[] buf) {
		stopTimer(this);

		String message = readMessage(buf);

		raaEvent(message);
	}

	private void authNak(byte[] buf) {
		stopTimer(this);

		String message = readMessage(buf);

		ranEvent(message);
	}

	/**
	 * Message length from byte 6 is clamped to the bytes present, e.g. length 10 with 4 bytes left
	 * gives 4 characters; empty or short packets give null.
	 */
	private static String readMessage(byte[] buf) {
		if (buf.length < 7) {
			return null;
		}

		int len = Math.min(buf[6] & 0xff, buf.length - 7);

		if (len > 0) {
			return new String(buf, 7, len);
		}

		return null;
	}

	/**
	 * authReq
	 * 
	 * NOTE: Password and user name are checked together!
	 * 
	 * @param buf
	 */
	private void authReq(byte[] buf) {
		String realPassword = null;
		boolean success = false;
		// the peer's credentials; our own, in userId and password, are kept for our own requests
		String userId = "";
		String password = "";

		// User length is at byte 6 and password length at 7 + userIdLength, e.g. user length 3
		// puts it at byte 10 with the password from byte 11.
		if (buf.length < 8) {
			return;
		}

		int userIdLength = buf[6] & 0xff;

		if (7 + userIdLength >= buf.length) {
			return;
		}

		int passwordLength = buf[7 + userIdLength] & 0xff;

		if (8 + userIdLength + passwordLength > buf.length) {
			return;
		}

		// A zero length leaves the field empty.
		if (userIdLength > 0) {
			userId = new String(buf, 7, userIdLength);
		}

		if (passwordLength > 0) {
			password = new String(buf, 8 + userIdLength, passwordLength);
		}

		// check user name and password to see if they are what
		// we are expecting.
		realPassword = findPassword(userId);

		// No stored password for the user means a NAK.
		if (realPassword != null) {

			if (realPassword.equals(password)) {
				success = true;
			}
		}

		// take appropriate action
		if (success) {
			// Reply echoes the request identifier; length 5 counts code, identifier, two length
			// bytes and a zero message length.
			byte[] rarp = new byte[7];
			int i = 0;

			rarp[i++] = (byte) ((PAP_PROTOCOL_NUMBER >>> 8) & 0xff);
			rarp[i++] = (byte) (PAP_PROTOCOL_NUMBER & 0xff);
			rarp[i++] = (byte)AUTHENTICATE_ACK;
			rarp[i++] = buf[3];
			rarp[i++] = 0x00;
			rarp[i++] = 0x05;
			rarp[i] = 0x00;

			rarpEvent(rarp);
		} else {
			byte[] rarm = new byte[7];
			int i = 0;

			rarm[i++] = (byte) ((PAP_PROTOCOL_NUMBER >>> 8) & 0xff);
			rarm[i++] = (byte) (PAP_PROTOCOL_NUMBER & 0xff);
			rarm[i++] = (byte)AUTHENTICATE_NAK;
			rarm[i++] = buf[3];
			rarm[i++] = 0x00;
			rarm[i++] = 0x05;
			rarm[i] = 0x00;

			rarmEvent(rarm);
		}
	}

	public void close() {
		state = INITIAL;
	}

	public void down() {
		downEvent();
	}

	private void downEvent() {
		if (state == CLOSED) {
			state = INITIAL;
		}
	}

	public String getPassword() {

		return password;

	}

	public String getUsername() {

		return userId;

	}

	public void newPacket(byte[] buf) {
		if (buf == null || buf.length < 3) {
			return;
		}

		switch (buf[2] & 0xff) {
		case (AUTHENTICATE_REQUEST):
			authReq(buf);
			break;
		case (AUTHENTICATE_ACK):
			authAck(buf);
			break;
		case (AUTHENTICATE_NAK):
			authNak(buf);
			break;
		}
	}

	public void open() {
		openEvent();
	}

	private void openEvent() {
		if (state == INITIAL) {
			state = STARTING;
		}
	}

	private void raaEvent(String message) {
		if (state == REQ_SENT) {
			state = ACK_RCVD;
		} else if (state == ACK_SENT) {
			queueAdd(2, message);
			state = OPENED;
		}
	}

	private void ranEvent(String message) {
		if (state != INITIAL && state != STARTING
				&& state != CLOSED) {

			state = CLOSED;

			queueAdd(4, message);
		}

	}

	private void rarmEvent(byte[] buf) {

		if (state != INITIAL && state != STARTING
				&& state != CLOSED) {

			// send user the error ack
			if (state != OPENED) {
				sendPacket(buf);
			}

			queueAdd(4);

			state = CLOSED;
		}

	}

	private void rarpEvent(byte[] buf) {
		if (state != INITIAL && state != STARTING
				&& state != CLOSED) {

			// send user the ack
			sendPacket(buf);

			if (state == ACK_RCVD) {
				queueAdd(2);

				state = OPENED;
			} else if (state == REQ_SENT) {

				state = ACK_SENT;
			}

		} else {
			System.out.println("Illegal state");
		}

	}

	private void sendAuthenticationRequest() {
		// Size = 2 protocol + 4 header + 2 length bytes + both strings in bytes; both strings
		// must be non-null.
		byte[] username = userId.getBytes();
		byte[] pwd = password.getBytes();
		byte[] buf = new byte[username.length + pwd.length + 8];
		int len;
		int i = 0;

		// form authentication request packet
		buf[i++] = (byte) (PAP_PROTOCOL_NUMBER >>> 8 & 0xff);
		buf[i++] = (byte) (PAP_PROTOCOL_NUMBER & 0xff);
		buf[i++] = (byte)AUTHENTICATE_REQUEST;
		buf[i++] = (byte)packetID++;

		// skip the two length bytes, filled in below
		i = 6;

		// add username
		buf[i++] = (byte) (username.length & 0xff);

		for (int j = 0; j < username.length; j++) {
			buf[i++] = username[j];
		}

		// add password
		buf[i++] = (byte) (pwd.length & 0xff);

		for (int j = 0; j < pwd.length; j++) {
			buf[i++] = pwd[j];
		}

		// set pass length
		len = 4 + (i - 6);

		// set the packet length
		buf[4] = (byte) (len >>> 8 & 0xff);
		buf[5] = (byte) (len & 0xff);

		// start the timer
		startTimer(this);

		// send the packet.
		sendPacket(buf);
	}

	/**
	 * setPassword
	 * 
	 * @param password
	 *            the password we are setting.
	 */
	public void setPassword(String password) {

		this.password = password;

	}

	/**
	 * setUsername
	 * 
	 * @param username
	 *            the username we are setting.
	 */
	public void setUsername(String username) {

		this.userId = username;

	}

	public void timeout() {
		// Post-decrement: a counter of N gives N resends before failing.
		if (timeoutCounter-- > 0) {
			topEvent();
		} else {
			tomEvent();
		}
	}

	private void tomEvent() {
		if (state == REQ_SENT || state == ACK_RCVD
				|| state == ACK_SENT) {

			queueAdd(4);

			state = CLOSED;

		}
	}

	private void topEvent() {
		if (state == REQ_SENT || state == ACK_SENT) {

			sendAuthenticationRequest();

		}
	}

	/**
	 * up
	 * 
	 * @param server
	 *            the authentication role to start in.
	 */
	public void up(int server) {
		switch (server) {
		case 1:
			up1Event();
			break;
		case 2:
			up2Event();
			break;
		case 3:
			up3Event();
			break;
		}
	}

	private void up1Event() {
		if (state == STARTING) {
			timeoutCounter = timeoutCount;

			sendAuthenticationRequest();

			state = REQ_SENT;
		}
	}

	private void up2Event() {
		if (state == STARTING) {
			state = ACK_RCVD;
		}
	}

	private void up3Event() {
		if (state == STARTING) {
			timeoutCounter = timeoutCount;

			// set first: the peer's ack may be read on the read thread before the send returns
			state = ACK_SENT;

			sendAuthenticationRequest();
		}
	}

}

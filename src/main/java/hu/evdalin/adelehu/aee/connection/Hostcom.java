/*
 * Runs the device's byte-level handshake over an abstract transport whose subclasses supply Send,
 * Rece, connection checks and input flushing. SendFiscalCommand encodes a command, builds a packet
 * (optionally Triple-DES encrypted as Base64 with length and CRC-8 inside), then drives the
 * SendRece state machine. That machine polls with DLE, waits for ENQ and ACK, and collects an
 * STX…ETX answer followed by a two-hex-digit CRC-8. Replies and failures come back as AdeleAnswer
 * objects, errors as "RC=<negative>;NOP". The Connection lock serialises key changes and commands,
 * and an error answer can clear a flag so the next exchange starts with a recovery sequence.
 */
package hu.evdalin.adelehu.aee.connection;

import hu.evdalin.adelehu.aee.adeledrv;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Base64;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class Hostcom extends Connection {
	private static final Logger LOG = LogManager.getLogger(Hostcom.class);

	private static final Pattern Base64Encoded = Pattern
			.compile("^([A-Za-z0-9+/]{4})*([A-Za-z0-9+/]{3}=|[A-Za-z0-9+/]{2}==)?$");

	/**
	 * STX/ETX frame an answer, DLE polls, ENQ means ready for a command, ACK accepts the packet,
	 * NAK/CER/CAN reject it, and SYN means the answer is not ready so another DLE poll follows.
	 */
	private static final byte HS_STX = 0x02;
	private static final byte HS_ETX = 0x03;
	private static final byte HS_ENQ = 0x05;
	private static final byte HS_ACK = 0x06;
	private static final byte HS_DLE = 0x10;
	private static final byte HS_NAK = 0x15;
	private static final byte HS_SYN = 0x16;
	private static final byte HS_CER = 0x17;
	private static final byte HS_CAN = 0x18;

	protected enum ProcessState {
		pollReadyToReceiveCommand,
		waitReadyToReceiveCommand,
		waitCmdPacketResponse,
		waitAnswerReady,
		receAnswer,
		receAnswerCrc1,
		receAnswerCrc2
	}

	/**
	 * Each non-OK value becomes the RC of a synthesised answer, e.g. Timeout gives "RC=-1;NOP".
	 */
	protected enum ErrorStatus {
		OK(0),
		Timeout(-1),
		Crc(-2),
		BufferOverflow(-3),
		IO(-4),
		Crypt(-5),
		Protocol(-996),
		Internal(-997),
		PortNotOpen(-998),
		Unknown(-999);

		private final int errvalue;

		private String getErrorString() {
			return String.format("RC=%d;NOP", errvalue);
		}

		ErrorStatus(int errvalue) {
			this.errvalue = errvalue;
		}
	}

	private Cipher encryptCipher;
	private Cipher decryptCipher;

	/**
	 * When true, SendFiscalCommand runs its second attempt whatever the first one returned.
	 */
	private boolean try_to_connect = true;
	private String current_cmd;
	/**
	 * While false, SendRece sends the recovery bytes and starts from a DLE poll instead of sending
	 * the packet at once; a CRC-valid answer sets it again.
	 */
	private boolean CanCommunicateDevice = true;

	protected boolean getTryToConnect() {
		return try_to_connect;
	}

	protected void setTryToConnect(boolean trytoconnect) {
		try_to_connect = trytoconnect;
	}

	/**
	 * Bitwise CRC-8 with polynomial 0x8C, taken low bit first; signed byte values work because
	 * only their low 8 bits are shifted in, and a CRC starting below 256 stays below 256.
	 */
	private int Crc8(int crc, int data) {
		for (int i = 0; i < 8; i++) {
			int f = 1 & (data ^ crc);
			crc = crc >> 1;
			data = data >> 1;
			if (f == 1)
				crc = crc ^ 0x8C;
		}

		return crc;
	}

	/**
	 * array_len is an end index, not a count: bytes offs through array_len-1 are added.
	 */
	private int Crc8_AddArray(int crc, byte[] arr, int offs, int array_len) {
		for (int i = offs; i < array_len; i++) {
			crc = Crc8(crc, arr[i]);
		}

		return crc;
	}

	@Override
	public boolean setKey(String key, boolean old) {
		boolean result = false;

		LockAccess();
		try {
			// A null or empty key turns encryption off; any exception also leaves both ciphers
			// null and returns false.
			if (key != null && !key.isEmpty()) {
				// The 8 IV bytes come from fixed key positions: taken directly for the old scheme,
				// or counted from the key's end and stored reversed for the new one; with a
				// 24-byte key the new scheme puts byte 24-2-1=21 into iv[7].
				byte[] ivindex = new byte[] { 2, 5, 7, 9, 13, 18, 19, 21 };
				byte[] decodedkey = Base64.getDecoder().decode(key);
				int ivsize = ivindex.length;
				byte[] iv = new byte[ivindex.length];
				if (old) {
					for (int i = 0; i < ivsize; i++)
						iv[i] = decodedkey[ivindex[i]];
				} else {
					int keysize = decodedkey.length;
					for (int i = 0; i < ivsize; i++)
						iv[ivsize - i - 1] = decodedkey[keysize - ivindex[i] - 1];
				}

				// With NoPadding, every buffer given to these ciphers must be a multiple of 8
				// bytes long, which MakeCommandPacket arranges.
				SecretKeySpec secretKeySpec = new SecretKeySpec(decodedkey, "TripleDES");
				IvParameterSpec ivSpec = new IvParameterSpec(iv);

				encryptCipher = Cipher.getInstance("TripleDES/CBC/NoPadding");
				encryptCipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, ivSpec);

				decryptCipher = Cipher.getInstance("TripleDES/CBC/NoPadding");
				decryptCipher.init(Cipher.DECRYPT_MODE, secretKeySpec, new IvParameterSpec(iv));
			} else {
				encryptCipher = null;
				decryptCipher = null;
			}
			result = true;

		} catch (Exception e) {
			LOG.error("Failed to set key", e);
			encryptCipher = null;
			decryptCipher = null;
		}
		finally {
			UnlockAccess();
		}
		return result;
	}

	/**
	 * Returning true makes MakeCommandPacket skip the STX/ETX/CRC wrapper.
	 */
	protected boolean IsPacketWrapper() {
		return false;
	}

	protected String getCurrentCommand() {
		return current_cmd;
	}

	private byte[] MakeCommandPacket(AdeleCommand adelecmd) {
		String cmd;
		// Keeps the upper-cased first field of the encoded command, e.g. "ABC" for "abc;1", for
		// subclasses to read through getCurrentCommand.
		current_cmd = (cmd = adelecmd.getEncodedCmd()).split(";", 2)[0]
				.toUpperCase();

		byte[] cmdbytes;
		if (encryptCipher != null) {
			try {
				byte[] origcmd;
				try {
					origcmd = cmd.getBytes("CP1250");
				}
				catch (UnsupportedEncodingException e) {
					LOG.error("Failed to convert cmd to cp1250 codepage. It stays utf8 encoded");
					origcmd = cmd.getBytes();
				}
				int len;
				// Layout before encryption: a 2-byte little-endian length, the CP1250 bytes, a
				// CRC-8 over those, then zeros up to a multiple of 8; a 10-byte command gives
				// (2+10+1+7)>>>3<<3 = 16 bytes.
				cmdbytes = (new byte[2 + (len = origcmd.length) + 1 + 7 >>> 3
						<< 3]);
				cmdbytes[0] = (byte) (len & 0xFF);
				cmdbytes[1] = (byte) ((len >>> 8) & 0xFF);
				System.arraycopy(origcmd, 0, cmdbytes, 2, origcmd.length);
				len = len + 2;
				cmdbytes[len] = (byte) Crc8_AddArray(0, cmdbytes, 0, len);
				len = len + 1;
				while (len < cmdbytes.length) {
					cmdbytes[len++] = (byte) 0;
				}
				cmdbytes = Base64.getEncoder()
						.encode(encryptCipher.doFinal(cmdbytes));

				byte[] back = decryptCipher.doFinal(Base64.getDecoder()
						.decode(cmdbytes));
				back[0] = 1;
				back = decryptCipher.doFinal(Base64.getDecoder()
						.decode(cmdbytes));
				back[0] = 1;

			} catch (Exception e) {
				LOG.error(e);
				return null;
			}
		} else {
			try {
				cmdbytes = cmd.getBytes("CP1250");
			}
			catch (UnsupportedEncodingException e) {
				LOG.error("Failed to convert cmd to cp1250 codepage. It stays utf8 encoded");
				cmdbytes = cmd.getBytes();
			}
		}

		if (IsPacketWrapper())
			return cmdbytes;
		else {
			// Wrapped layout: STX, the payload, ETX, then the CRC-8 over STX through ETX as two
			// lowercase hex characters, so a CRC of 0x5a appends '5' and 'a'.
			byte[] result = new byte[1 + cmdbytes.length + 3];
			result[0] = HS_STX;
			int len;
			System.arraycopy(cmdbytes, 0, result, 1, len = cmdbytes.length);
			// len holds the payload length and STX sits at offset 0, so ++len lands just after the
			// payload.
			result[++len] = HS_ETX;
			String crcstr = String.format("%02x", Integer.valueOf(Crc8_AddArray(0, result, 0, ++len)));
			result[len++] = (byte) crcstr.charAt(0);
			result[len] = (byte) crcstr.charAt(1);
			return result;
		}
	}

	protected AdeleAnswer MakeAdeleAnswer(ErrorStatus err, String answer) {
		AdeleAnswer result = null;

		// With a key set, only an OK reply that matches the Base64 pattern is decrypted; any other
		// reply is parsed as plain text.
		if ((err == ErrorStatus.OK)
				&& (decryptCipher != null)
				&& Base64Encoded.matcher(answer).find()) {
			try {
				byte[] data;
					data = decryptCipher.doFinal(Base64
							.getDecoder().decode(answer));
				// Trailing zero padding from the 8-byte blocks is cut off, and the scan stops at
				// index 0, so non-empty data keeps at least one byte.
				int pos = 0;
				if (data.length > 0)
					for (pos = data.length - 1; (pos > 0)
							&& (data[pos] == 0); pos--)
						;

				result = new AdeleAnswer(new String(data, 0, pos + 1, "CP1250"));
			} catch (Exception e) {
				LOG.error("Failed to make AdeleAnswer", e);
				result = new AdeleAnswer(ErrorStatus.Unknown.getErrorString());
			}
		} else {
			// Errors build "RC=<code>;NOP", so the answer's return code is the error value.
			result = new AdeleAnswer((err == ErrorStatus.OK) ? answer : err.getErrorString());
		}
		// With logging suppressed this block is skipped, and the flag is not cleared either.
		if ((err != ErrorStatus.OK) && (!adeledrv.drv.isLog_supressed())) {
			if (err.errvalue < 0) {
				CanCommunicateDevice = false;
			}
			// stack[3] is the method that called this one's caller; its class is logged with the
			// package shortened to initials, e.g. "com.example.Foo" becomes "c.e.Foo".
			StackTraceElement[] stack = Thread.currentThread()
					.getStackTrace();
			if (stack.length >= 4) {
				String[] parts = stack[3].getClassName().split("\\.");
				StringBuilder classp = new StringBuilder(100);

				for (int i = 0; i < parts.length - 1; i++)
					classp.append(String.format("%c.", parts[i].charAt(0)));
				classp.append(parts[(parts.length - 1)]);
				LOG.debug(String.format("from %s:%d", classp, stack[3].getLineNumber()));
			}
		}
		return result;
	}

	ProcessState processstate = ProcessState.pollReadyToReceiveCommand;
	protected void setProcessState(ProcessState processstate) {
		this.processstate = processstate;
	}

	/**
	 * Sent when the previous exchange ended in an error, before restarting from a DLE poll.
	 */
	static final byte[] KickFromStuckState = new byte[] { 3, 0, 0 };

	protected AdeleAnswer SendRece(byte[] commandpacket) {
		// In senddata NOT_SEND means nothing to send; in recedata it means skip the read this
		// round, while RECE asks for one.
		final int NOT_SEND = -1;
		final int RECE = -2;

		int senddata;
		int recedata;

		long state_endtime = 0;
		long lastchar_received = 0;

		int crc_calced = 0;
		int crc_rece = 0;

		ByteArrayOutputStream answer = null;

		// The waitCmdPacketResponse state makes the send step below send the whole packet rather
		// than a single byte.
		if (CanCommunicateDevice) {
			senddata = 0;
			recedata = RECE;
			setProcessState(ProcessState.waitCmdPacketResponse);
		} else {
			// Any reply to the recovery bytes is awaited for up to 500 ms, and then the loop
			// begins by polling.
			Send(KickFromStuckState);
			long timeout = System.currentTimeMillis() + 500L;

			while ((Rece() < 0) && (timeout > System.currentTimeMillis()))
				;
			setProcessState(ProcessState.pollReadyToReceiveCommand);
			senddata = NOT_SEND;
			recedata = NOT_SEND;
		}

		lastchar_received = System.currentTimeMillis();
		while (true) {
			if (senddata > NOT_SEND) { // send data if any
				// In waitCmdPacketResponse the value of senddata only signals that something is
				// due and the packet is sent; in other states it is the byte itself.
				if (processstate == ProcessState.waitCmdPacketResponse? !Send(commandpacket): !Send(senddata)) {
					return MakeAdeleAnswer(ErrorStatus.IO, null);
				} else {
					senddata = NOT_SEND;
				}
			}

			if (recedata == RECE) {
				// A negative value means no byte yet; 500 ms without any byte ends the exchange
				// with Timeout, separate from the per-state deadlines.
				recedata = Rece(); // current byte in recedata

				if (recedata >= 0) {
					lastchar_received = System.currentTimeMillis();
				}
				else if (System.currentTimeMillis() - lastchar_received > 500L) {
					return MakeAdeleAnswer(ErrorStatus.Timeout, null);
				}
			}

			switch (processstate) {
				case pollReadyToReceiveCommand:{
						senddata = HS_DLE;
						recedata = RECE;
						setProcessState(ProcessState.waitReadyToReceiveCommand);
						// The device has 120 s to answer the poll with ENQ.
						state_endtime = System.currentTimeMillis() + 120000L;
						break;
					}

				case waitReadyToReceiveCommand:{
						if (recedata == HS_ENQ) {
							senddata = 0;
							recedata = RECE;
							setProcessState(ProcessState.waitCmdPacketResponse);
							state_endtime = 0L;
						}
						else if (state_endtime < System.currentTimeMillis()) {
							return MakeAdeleAnswer(ErrorStatus.Timeout,	null);
						} else {
							// Polls again with DLE if nothing has arrived for over 100 ms.
							if (System.currentTimeMillis() - lastchar_received > 100L) {
								senddata = HS_DLE;
							}
							recedata = RECE;
						}

						break;
					}

				case waitCmdPacketResponse: {
						if (recedata == HS_ACK) {
							recedata = RECE;
							setProcessState(ProcessState.waitAnswerReady);
							senddata = HS_DLE;
							// After ACK, DLE polls for the answer, with a 120 s deadline.
							state_endtime = System.currentTimeMillis() + 120000L;
						}
						else if (recedata == HS_NAK) {
							return MakeAdeleAnswer(ErrorStatus.Crc,	null);
						}
						else if (recedata == HS_CER) {
							return MakeAdeleAnswer(ErrorStatus.Crypt, null);
						}
						else if (recedata == HS_CAN) {
							return MakeAdeleAnswer(ErrorStatus.BufferOverflow, null);
						}
						else if (recedata == HS_ENQ) {
							recedata = RECE;
						}
						else {
							// Any other byte restarts from polling, which waits for ENQ before the
							// packet is sent again.
							setProcessState(ProcessState.pollReadyToReceiveCommand);
							recedata = RECE;
						}
						break;
					}

				case waitAnswerReady:{
						if (recedata == HS_STX) {
							setProcessState(ProcessState.receAnswer);
							crc_calced = Crc8(0, HS_STX);
							answer = new ByteArrayOutputStream();
							recedata = RECE;
						}
						else if (state_endtime < System.currentTimeMillis()) {
							return MakeAdeleAnswer(ErrorStatus.Timeout, null);
						}
						else if (recedata == HS_SYN) {
							senddata = HS_DLE;
							recedata = RECE;
						} else {
							setProcessState(ProcessState.pollReadyToReceiveCommand);
							// NOT_SEND skips the read, so the polling state runs on the next loop
							// pass.
							recedata = NOT_SEND;
						}
						break;
					}

				case receAnswer:{
						// The calculated CRC covers STX, the payload and ETX.
						if (recedata == HS_ETX) {
							setProcessState(ProcessState.receAnswerCrc1);
							crc_calced = Crc8(crc_calced, HS_ETX);
						} else if (recedata >= 0) {
							if (answer == null)
								return MakeAdeleAnswer(ErrorStatus.Internal, null);
							// The buffer can reach 2049 bytes; the next payload byte aborts with
							// BufferOverflow.
							if (answer.size() > 2048) {
								return MakeAdeleAnswer(ErrorStatus.BufferOverflow, null);
							}
							answer.write(recedata);
							crc_calced = Crc8(crc_calced, recedata);
						}
						recedata = RECE;
						break;
					}

				case receAnswerCrc1:{
						if (recedata >= 0) {
							setProcessState(ProcessState.receAnswerCrc2);
							// Hex digit to value: digits (<=57) minus 48, letters minus 87, so '5'
							// then 'a' give 5*16+10 = 90 = 0x5a.
							crc_rece = (recedata - (recedata <= 57 ? 48 : 87)) * 16;
						}
						recedata = RECE;
						break;
					}

				case receAnswerCrc2:{
						if (recedata < 0) {
							recedata = RECE;
							break;
						}
						crc_rece += recedata
								- (recedata <= 57 ? 48 : 87);
						if (crc_rece != crc_calced) {
							return MakeAdeleAnswer(ErrorStatus.Crc, null);
						} else {
							try {
								CanCommunicateDevice = true;
								if (answer != null) {
									String ans = answer.toString("CP1250");
									return MakeAdeleAnswer(
											ErrorStatus.OK, ans);
								}
								return MakeAdeleAnswer(ErrorStatus.Internal, null);
							} catch (Exception e) {
								LOG.error("Answer received but conversion failed", e);
							}
						}
					}

                default:
                    return MakeAdeleAnswer(ErrorStatus.Internal, null);
			}
		}
	}

	@Override
	public AdeleAnswer SendFiscalCommand(String cmd) {
		byte[] commandpacket;
		AdeleAnswer result = null;

		LockAccess();
		try {
			if ((commandpacket = MakeCommandPacket(
					new AdeleCommand(cmd))) == null) {
				LOG.error("Failed to make command packet");
				result = MakeAdeleAnswer(ErrorStatus.Unknown, null);
			} else {
				// At most two attempts: the second runs when try_to_connect is set, when no answer
				// was made because the check or flush failed, or when the answer carries the CRC
				// code -2.
				int retry = 2;

				do {
					if (CheckConnection() && FlushInputData()) {
						if ((result = SendRece(commandpacket)) == null) {
							LOG.error("Cannot make adeleanswer");
							result = MakeAdeleAnswer(ErrorStatus.Unknown, null);
							return result;
						}
					}
				} while (--retry > 0
						&& (try_to_connect || result == null || result
								.getReturnCode() == ErrorStatus.Crc
								.errvalue));

				// If neither attempt reached the device, the caller gets a PortNotOpen answer with
				// RC -998.
				if (result == null && retry == 0) {
					result = MakeAdeleAnswer(ErrorStatus.PortNotOpen, null);
				}
			}
		} finally {
			UnlockAccess();
		}
		return result;
	}


	protected abstract boolean CheckConnection();

	protected abstract boolean Send(int data);

	protected abstract boolean Send(byte[] data);

	/**
	 * SendRece treats a negative result as "no byte yet" and compares any other value with the
	 * control bytes.
	 */
	protected abstract int Rece();

	protected abstract boolean FlushInputData();
	protected abstract boolean InputReady();
}

/*
 * Frames incoming bytes as varint32-length-prefixed protobuf messages and hands each payload to
 * the subclass parse method. doDecode reads the length once, parks it in a session attribute while
 * the body is still arriving, then consumes exactly that many bytes. An unterminated or oversized
 * length, or a third consecutive parse failure, closes the session. Because this progress lives in
 * session attributes, one decoder instance can serve many sessions.
 */
package com.ralvidex.proxy.active.protobuf;

import com.ralvidex.proxy.active.ActiveProxyUtils;
import com.ralvidex.proxy.active.server.ActiveProxyServerSocket;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.CumulativeProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;

public abstract class AbstractActiveProxyProtobufDecoder extends
		CumulativeProtocolDecoder {

	/**
	 * Holds the length already read for a frame whose body has not fully arrived, so the prefix is
	 * not read twice.
	 */
	static final String PAYLOAD_ATTRIBUTE = "payloadSize";
	static final String FAILURES_ATTRIBUTE = "decodeFailures";
	static final int MAX_PAYLOAD_SIZE = 64 * 1024 * 1024;
	/**
	 * A successful parse resets the count, so only failures in a row reach this limit.
	 */
	static final int MAX_CONSECUTIVE_FAILURES = 3;
	private static final int MAX_VARINT_BYTES = 5;
	/**
	 * Sentinel from readSize meaning the prefix is cut off; -1 instead means it never terminated.
	 */
	private static final long INCOMPLETE = Long.MIN_VALUE;

	protected abstract Object parse(byte[] payload) throws Exception;

	@Override
	protected boolean doDecode(IoSession session, IoBuffer in,
			ProtocolDecoderOutput out) throws Exception {
		Integer payloadSize = (Integer) session.getAttribute(PAYLOAD_ATTRIBUTE);
		if (payloadSize == null) {
			long size = readSize(in);
			// Returning false tells the cumulative decoder to keep the buffered bytes and call
			// again when more data arrives.
			if (size == INCOMPLETE) {
				return false;
			}
			if (size < 0 || size > MAX_PAYLOAD_SIZE) {
				ActiveProxyServerSocket
						.logInfo(
								"service.active.dc.session.decode.bad.size",
								ActiveProxyUtils.getCustomSessionId(session),
								session.getId(),
								size < 0 ? "unterminated" : String
										.valueOf(size));
				closeAndDiscard(session, in);
				return false;
			}
			payloadSize = (int) size;
			session.setAttribute(PAYLOAD_ATTRIBUTE, payloadSize);
		}

		// The length stays stored, so the next call skips straight to this check.
		if (in.remaining() < payloadSize) {
			return false;
		}

		byte[] payload = new byte[payloadSize];
		in.get(payload);
		session.removeAttribute(PAYLOAD_ATTRIBUTE);

		Object message;
		try {
			message = parse(payload);
		} catch (Exception e) {
			// Returning true here lets the cumulative decoder try the next frame, since the bad
			// payload is already consumed.
			return onParseFailure(session, in, payloadSize, e);
		}
		session.removeAttribute(FAILURES_ATTRIBUTE);
		out.write(message);

		return true;
	}

	/*
	 * Clears the per-session decoder state and releases the buffered data.
	 */
	@Override
	public void finishDecode(IoSession session, ProtocolDecoderOutput out)
			throws Exception {
		synchronized (session) {
			session.removeAttribute(PAYLOAD_ATTRIBUTE);
			session.removeAttribute(FAILURES_ATTRIBUTE);
			this.dispose(session);
		}
	}

	private static long readSize(IoBuffer in) {
		int start = in.position();
		long size = 0;
		for (int i = 0; i < MAX_VARINT_BYTES; i++) {
			if (!in.hasRemaining()) {
				in.position(start); // rewind all varint bytes read so far
				return INCOMPLETE;
			}
			byte b = in.get();
			// Example: bytes 0xAC 0x02 give 0x2C plus 0x02 shifted by 7, that is 44 + 256 = 300.
			size |= (long) (b & 0x7f) << (7 * i);
			if ((b & 0x80) == 0) {
				return size;
			}
		}
		// Five bytes that all set the continuation bit cannot end a varint32, so the frame is
		// rejected.
		return -1; // reached max varint length without terminating byte
	}

	private boolean onParseFailure(IoSession session, IoBuffer in,
			int payloadSize, Exception cause) {
		Integer previous = (Integer) session.getAttribute(FAILURES_ATTRIBUTE);
		int failures = (previous == null ? 0 : previous) + 1;
		ActiveProxyServerSocket
				.logInfo("service.active.dc.session.decode.failed",
						ActiveProxyUtils.getCustomSessionId(session),
						session.getId(), String.valueOf(payloadSize), failures,
						cause.getMessage());
		// Example: failures 1 and 2 are stored and decoding continues; the third closes the
		// session.
		if (failures >= MAX_CONSECUTIVE_FAILURES) {
			ActiveProxyServerSocket.logInfo(
					"service.active.dc.session.decode.closed",
					ActiveProxyUtils.getCustomSessionId(session),
					session.getId(), failures);
			session.removeAttribute(FAILURES_ATTRIBUTE);
			closeAndDiscard(session, in);
			return false;
		}
		session.setAttribute(FAILURES_ATTRIBUTE, failures);
		return true;
	}

	private static void closeAndDiscard(IoSession session, IoBuffer in) {
		session.removeAttribute(PAYLOAD_ATTRIBUTE);
		// Moving to the limit marks every buffered byte as consumed so none is decoded again.
		in.position(in.limit());
		session.closeNow();
	}

}

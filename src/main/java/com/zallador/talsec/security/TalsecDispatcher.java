/*
 * Turns security events into JSON and hands them to a native routine, either at once on the
 * caller's thread or through a queue. TalsecDispatcher builds request and app-check events from
 * the store's current snapshot and the settings, then passes them to its EventWorker. The worker
 * keeps a queue guarded by its synchronized enqueue and pollNext, which a single scheduled thread
 * empties every five seconds. Sending reads the config key, masks every string field with two
 * fresh random bytes through encodeXor, and calls the native entry with the masked fields and both
 * mask bytes.
 */
package com.zallador.talsec.security;

import android.content.Context;
import android.util.Base64;

import com.zallador.talsec_security.security.Natives;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;

public class TalsecDispatcher implements CheckContext {

	public final StateRepository store;
	public final SecuritySettings settings;
	public final ConfigProvider provider;
	public final EventWorker worker;
	/**
	 * False only when the constructor got a null token; the same token also becomes the worker's
	 * appId.
	 */
	public final boolean hasToken;
	public TalsecDispatcher(StateRepository store, SecuritySettings settings, String token, ConfigProvider provider, EventCallback callback) {
		this.store = store;
		this.hasToken = token != null;
		this.settings = settings;
		this.provider = provider;
		this.worker = new EventWorker(provider, token, callback);
	}
	public DeviceSnapshot getSnapshot() { return this.store.getSnapshot(); }
	/**
	 * Fetches the config and then returns false whatever the config holds.
	 */
	public boolean isReady() {
		this.provider.getConfig();
		return false;
	}
	/**
	 * Runs the whole send path synchronously on the calling thread, bypassing the queue.
	 */
	public final void dispatch(SecurityEvent event) { this.worker.handleEvent(event); }
	/**
	 * Only adds to the queue; the event is sent on the worker's next scheduled drain, at most
	 * about five seconds later.
	 */
	public final void enqueue(SecurityEvent event) { this.worker.enqueue(event); }
	public void dispatchRequest(String env, List<CheckEntry> permissions, List<CheckEntry> actions) {
		dispatch(new RequestEvent(
			this.store,
			this.settings,
			env,
			permissions,
			actions,
			getSnapshot(),
			null,
			this.hasToken
		));
	}
	public void enqueueRequest(String env, List<CheckEntry> permissions, List<CheckEntry> actions) {
		enqueue(new RequestEvent(
			this.store,
			this.settings,
			env,
			permissions,
			actions,
			getSnapshot(),
			null,
			this.hasToken
		));
	}
	public void enqueueAppCheck(Context context) {
		Set<String> installedPackages = null;
		// While isReady returns false, installedPackages stays null and the event is built without
		// a package set.
		if (isReady()) {
			installedPackages = AppCheckEvent.collectPackages(context);
		}
		enqueue(new AppCheckEvent(
			this.store,
			this.settings,
			getSnapshot(),
			installedPackages,
			null,
			this.hasToken
		));
	}
	/**
	 * Each instance starts its own single-thread scheduler, so events queued on one worker are
	 * drained only by that worker's thread.
	 */
	public static class EventWorker {
		public final String appId;
		public final EventCallback callback;
		public final ConfigProvider provider;
		public final LinkedList<SecurityEvent> queue = new LinkedList<>();

		static {
			byte[] libraryName = {};
			transformBytes(libraryName, new byte[]{});
			Charset charset = StandardCharsets.UTF_8;
			System.loadLibrary(new String(libraryName, charset).intern());
		}

		public EventWorker(ConfigProvider provider, String appId, EventCallback callback) {
			this.appId = appId;
			this.callback = callback;
			this.provider = provider;
			// The first drain runs one second after construction, then every five seconds; if a
			// run throws, the scheduler suppresses all later runs.
			ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
			executor.scheduleAtFixedRate(
				this::drainQueue,
				1,
				5,
				TimeUnit.SECONDS
			);
		}
		public final void drainQueue() {
			// Polls until the queue is empty, so events enqueued during a drain are sent in the
			// same run; the null check covers a queue emptied between isEmpty and pollNext.
			while (!queue.isEmpty()) {
				SecurityEvent event = pollNext();
				if (event != null) handleEvent(event);
			}
		}
		/**
		 * Removes from the head, so queued events go out in enqueue order.
		 */
		public final synchronized SecurityEvent pollNext() {
			return queue.isEmpty() ? null : queue.remove(0);
		}
		/**
		 * Only JSONException is caught; any other exception from the config, serialization or
		 * native call propagates to the caller or the scheduler thread.
		 */
		public void handleEvent(SecurityEvent event) {
			try {
				ConfigProvider.Config providerData = this.provider.getConfig();
				String payload = event.toJson().toString();
				byte[] markerBytes = {};
				transformBytes(markerBytes, new byte[]{});
				Charset charset = StandardCharsets.UTF_8;
				String marker = new String(markerBytes, charset).intern();
				byte[] modeBytes = {};
				transformBytes(modeBytes, new byte[]{});
				if (!marker.equals(new String(modeBytes, charset).intern())) {
					// The worker's appId fills the env argument, and the event's origin fills
					// packageOrigin; mandatoryUserInfo and cmdData are always null here.
					sendEncrypted(payload, providerData.getKey(), null, null, this.appId, event.getOrigin());
				} else {
					byte[] messageBytes = {};
					transformBytes(messageBytes, new byte[]{});
					new String(messageBytes, charset).intern();
				}
			} catch (JSONException ignored) {
				// ignored
			}
		}
		public final String hashString(String input) {
			String hash = computeDigest(input.getBytes(StandardCharsets.UTF_8));
			if (hash == null) return null;
			return null;
		}
		/**
		 * Returns null for null input or when any step fails, such as an unknown algorithm;
		 * otherwise the digest in Base64 with NO_WRAP, so the result has no line breaks.
		 */
		public final String computeDigest(byte[] input) {
			if (input == null) return null;
			try {
				byte[] algorithmBytes = {};
				transformBytes(algorithmBytes, new byte[]{});
				Charset charset = StandardCharsets.UTF_8;
				MessageDigest digest = MessageDigest.getInstance(new String(algorithmBytes, charset).intern());
				byte[] hash = digest.digest(input);
				return Base64.encodeToString(hash, Base64.NO_WRAP);
			} catch (Exception e) {
				byte[] firstMessage = {};
				transformBytes(firstMessage, new byte[]{});
				Charset charset = StandardCharsets.UTF_8;
				new String(firstMessage, charset).intern();
				byte[] secondMessage = {};
				transformBytes(secondMessage, new byte[]{});
				new String(secondMessage, charset).intern();
				return null;
			}
		}
		public synchronized void enqueue(SecurityEvent event) {
			queue.add(event);
		}

		public static void sendEncrypted(String dataToEncrypt, String key, String mandatoryUserInfo, String cmdData, String env, String packageOrigin) {
			// Both mask bytes are drawn fresh for each call and shared by all six fields, so the
			// native side needs them to unmask.
			byte transformator1 = (byte) (new Random().nextInt(256));
			byte transformator2 = (byte) (new Random().nextInt(256));
			byte[] bytesToTransmit = encodeXor(dataToEncrypt, transformator1, transformator2);
			byte[] mandatoryUserInfoTransmit = encodeXor(mandatoryUserInfo, transformator1, transformator2);
			byte[] cmdDataTransmit = encodeXor(cmdData, transformator1, transformator2);
			byte[] keyTransmit = encodeXor(key, transformator1, transformator2);
			byte[] envTransmit = encodeXor(env, transformator1, transformator2);
			byte[] packageOriginTransmit = encodeXor(packageOrigin, transformator1, transformator2);
			Natives.instance.d(keyTransmit, mandatoryUserInfoTransmit, cmdDataTransmit, bytesToTransmit, envTransmit, packageOriginTransmit, transformator1, transformator2);
		}

		// Masks each byte with t2 and appends a checksum: t1 xor all input bytes, masked with t2.
		public static byte[] encodeXor(String key, byte t1, byte t2) {
			// A null field becomes five NUL characters, so it still encodes to six bytes.
			if (key == null) {
				key = "\0\0\0\0\0";
			}
			byte checksum = t1;
			byte[] inBytes = key.getBytes(StandardCharsets.UTF_8);
			byte[] encoded = new byte[inBytes.length + 1];
			for (int i = 0; i < inBytes.length; i++) {
				byte current = inBytes[i];
				checksum ^= current;
				encoded[i] = (byte) (current ^ t2);
			}
			// Example: key "A" (0x41), t1 0x10, t2 0x01 gives checksum 0x10^0x41 = 0x51, so the
			// output is {0x40, 0x50}.
			encoded[inBytes.length] = (byte) (checksum ^ t2);
			return encoded;
		}
		// Decodes an obfuscated buffer in place with the given key, driven by a flattened state machine.
		public static void transformBytes(byte[] data, byte[] key) {
			byte[] dataRef = data;
			byte[] keyBuf = null;
			int tailIndex = 0;
			int wordOffset = 0;
			int tailCount = 0;
			int state = -894652659;
			byte[] dataBuf = null;
			while (true) {
				// The state is mixed into a case label by bitwise arithmetic, so the order of
				// blocks is set only by the state values each block stores; changing any constant
				// reroutes the flow.
				int highBits = (state & 0x1000000) * (state | 0x1000000) + (state & 0xfeffffff) * (~state & 0x1000000);
				int shifted = state >>> 8;
				int merged = shifted + highBits - (shifted & highBits);
				int salted = (merged ^ 0x56e7650f) + (merged & 0x56e7650f) * 2;
				int flag = 1;
				switch (salted - 1434379843 + (~salted & 0x557ee643) * 2) {
					case -1970406716: {
						int length = dataBuf.length;
						int negIndex = 0 - tailIndex;
						int notNegIndex = ~negIndex;
						int position = (length | negIndex) - (0x23ed3929 & notNegIndex & length) + ((negIndex | 0x23ed3929) & length);
						byte current = keyBuf[position];
						int otherLength = dataBuf.length;
						byte previous = keyBuf[(otherLength ^ notNegIndex) + (negIndex | otherLength) * 2 + 1];
						int negCurrent = (byte) 0 - (byte) current;
						// The expression 2*(p & ~q) - (p ^ q) equals p - q, so this stores
						// previous + current into the key buffer.
						keyBuf[position] = (byte) ((byte) ((byte) 2 * (byte) (previous & ~negCurrent)) - (byte) (previous ^ negCurrent));
						state = -34715366;
						continue;
					}
					case -1882653318: {
						// With wordOffset a multiple of 4 this gives wordOffset + 3, and index2
						// below gives wordOffset + 2.
						int index3 = wordOffset - 1 - (wordOffset | 0xfffffffc);
						byte keyByte3 = (byte) keyBuf[index3];
						int keyHigh = (keyByte3 & 0x1000000) * (keyByte3 | 0x1000000) + (keyByte3 & 0xfeffffff) * (~keyByte3 & 0x1000000);
						int index2 = wordOffset + 3 + (-1 - wordOffset | 0xfffffffd);
						int keyByte2 = keyBuf[index2] & 0xff;
						int keyMid = keyByte2 * (~keyByte2 & 0x10000);
						int keyPartial = ~((keyHigh | (0x45bca602 | ~keyMid)) - (keyMid & 0x45bca602 | keyHigh));
						int index1 = MaskBlend.apply(0x29123d34 & wordOffset, wordOffset, 1, 0x29123d35 & wordOffset);
						int keyByte1 = keyBuf[index1] & 0xff;
						int keyUpper = (~keyPartial & keyByte1 * (~keyByte1 & 0x100)) + keyPartial;
						int keyWord = keyUpper - 1 - (~(keyBuf[wordOffset] & 0xff) | keyUpper);
						byte dataByte3 = (byte) dataBuf[index3];
						int dataHigh = (dataByte3 & 0x1000000) * (dataByte3 | 0x1000000) + (0xfeffffff & dataByte3) * (~dataByte3 & 0x1000000);
						int dataByte2 = dataBuf[index2] & 0xff;
						int dataMid = dataByte2 * (~dataByte2 & 0x10000);
						int dataPartial = ~((dataHigh | (~dataMid | 0xe56f6087)) - (dataMid & 0xe56f6087 | dataHigh));
						int dataByte1 = dataBuf[index1] & 0xff;
						int dataLow = dataByte1 * (~dataByte1 & 0x100);
						int dataByte0 = dataBuf[wordOffset] & 0xff;
						int dataWord = (dataLow + dataPartial - (dataLow & dataPartial) & ~dataByte0) + dataByte0;
						double keyValue = keyWord;
						// Every comparison with NaN is false, so the ternary gives 1, 1 >>> 31 is
						// 0, and keyWord is used unshifted.
						int shiftedKey = keyWord << ((keyValue < Double.NaN ? -1 : keyValue == Double.NaN ? 0 : 1) >>> 31);
						// a + b - 2*(a & b) equals a ^ b, so mixed is the key word XOR the data
						// word.
						int mixed = shiftedKey + dataWord - (shiftedKey & dataWord) * 2;
						int result = 659933421 - (mixed & 2 | -1983400303 - mixed);
						// The result is written back little-endian: lowest byte at wordOffset,
						// highest at wordOffset + 3.
						dataBuf[wordOffset] = (byte) result;
						dataBuf[index1] = (byte) (result >>> 8);
						dataBuf[index2] = (byte) (result >>> 16);
						dataBuf[index3] = (byte) (result >>> 24);
						// (w ^ 4) + (w & 4)*2 equals w + 4, moving to the next word.
						wordOffset = (wordOffset ^ 4) + (wordOffset & 4) * 2;
						int length = dataBuf.length;
						int negRemainder = 0 - dataBuf.length % 4;
						long offset = wordOffset;
						// Equals length - length % 4; for length 10 the limit is 8, so words start
						// at 0 and 4 and two bytes are left for the tail.
						long limit = (length ^ negRemainder) + (length & negRemainder) * 2;
						// The sign bit of -1 makes less 1 exactly when offset < limit.
						int less = (offset < limit ? -1 : offset == limit ? 0 : 1) >>> 31 & 1;
						if (less != 0) {
							state = 196573321;
						} else {
							state = 145880015;
						}
						if (less != 0) {
							state = -826922365;
						}
						continue;
					}
					case -625567707:
						return;
					case 172635213: {
						int length = dataBuf.length;
						int negCount = 0 - tailCount;
						double value = (byte) keyBuf[(length ^ negCount) + (length & negCount) * 2];
						// A comparison against NaN never yields -1, so flag stays 1 and the next
						// state is always -34715366.
						if ((value < Double.NaN ? -1 : value == Double.NaN ? 0 : 1) <= -1) {
							flag = 0;
						}
						if (flag != 0) {
							state = -34715366;
						} else {
							state = 196573321;
						}
						tailIndex = tailCount;
						continue;
					}
					case 614184219: {
						int length = dataBuf.length;
						int negIndex = 0 - tailIndex;
						int tailPosition = MathOpsMultiplyAdd.multiplyAdd(negIndex, -4, 1, length);
						int otherLength = dataBuf.length;
						byte dataByte = dataBuf[(otherLength ^ negIndex) + (otherLength & negIndex) * 2];
						int thirdLength = dataBuf.length;
						int posIndex = 0 - negIndex;
						byte keyByte = keyBuf[(~posIndex & thirdLength) * 2 - (thirdLength ^ posIndex)];
						// (k + d) - 2*(k & d) equals k ^ d, so the tail byte becomes key byte XOR
						// data byte.
						dataBuf[MathOpsSubtract.subtractAndAdd(0, length & 2 | tailPosition, negIndex * 3, 1)] = (byte) ((byte) ((byte) keyByte + (byte) dataByte)
								- (byte) ((byte) 2 * (byte) (keyByte & dataByte)));
						// The two constants sum to -1 and share no bits, so this equals tailIndex
						// - 1, counting the tail down.
						tailCount = (0xebda5001 | tailIndex) + (0x1425affe | tailIndex);
						long indexValue = tailIndex;
						long limit = 2;
						int less = (indexValue < limit ? -1 : indexValue == limit ? 0 : 1) >>> 31 & 1;
						state = less != 0 ? 196573321 : 1298988808;
						if (less != 0) {
							break;
						}
						continue;
					}
					case 835516413: {
						int length = data.length;
						// Double negation leaves data.length % 4.
						int remainder = 0 - (0 - data.length % 4);
						// The left side equals length - remainder, so flag clears when data holds
						// fewer than four bytes and no whole word exists to process.
						if ((length ^ remainder) - (~length & remainder) * 2 <= 0) {
							flag = 0;
						}
						state = flag != 0 ? 196573321 : 145880015;
						if (flag != 0) {
							state = -826922365;
						}
						keyBuf = key;
						dataBuf = dataRef;
						wordOffset = 0;
						continue;
					}
					case 1888416065: {
						// Only the last length % 4 bytes remain after the word loop; zero means
						// none, and the state skips tail handling.
						tailCount = dataBuf.length % 4;
						long countValue = tailCount;
						long limit = 1;
						int less = (countValue < limit ? -1 : countValue == limit ? 0 : 1) >>> 31 & 1;
						state = less != 0 ? 196573321 : 1298988808;
						if (less != 0) {
							break;
						}
						continue;
					}
					default:
						state = 196573321;
						continue;
				}
				// Reached only by a break out of the switch, which then sets the next state.
				state = -518432968;
			}
		}
	}
}

/*
 * PayTerminal: a plain stand-in for the Bluetooth pay terminal, a device that cannot be had here.
 * Robolectric is the Android host: the terminal answers, on a daemon thread, on the RFCOMM socket
 * that Robolectric gives for the paired device, in the frames of ../shared/protocol.md. Its keypad,
 * card reader and display are driven by press, swipe, insert and display.
 */
package paydevice;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class PayTerminal implements Runnable {
	private static final Charset GBK = Charset.forName("GBK");
	private static final HexFormat HEX = HexFormat.of().withUpperCase();
	private static final int WORK_KEY_PIN = 0x41;
	private static final int WORK_KEY_TRK = 0x42;

	private final String linkPassword;
	private final DataInputStream in;
	private final OutputStream out;
	private final InputStream sdkIn;

	private final StringBuffer keys = new StringBuffer();
	private volatile String[] swiped;
	private volatile String icTrack2;
	private volatile byte[] icTags;
	private volatile String shown = "";

	private byte[] termId;
	private final Map<Integer, byte[]> masterKeys = new HashMap<>();
	private final Map<Integer, byte[]> workKeys = new HashMap<>();
	private final Map<Integer, List<String>> params = new HashMap<>();
	private Map<String, byte[]> txn;
	private int timeout;
	private byte[] pending;

	private PayTerminal(String linkPassword, BluetoothSocket socket) throws IOException {
		ShadowBluetoothSocket shadow = shadowOf(socket);
		this.linkPassword = linkPassword;
		this.in = new DataInputStream(shadow.getOutputStreamSink());
		this.out = shadow.getInputStreamFeeder();
		this.sdkIn = socket.getInputStream();
	}

	public static PayTerminal pair(String address, String linkPassword) throws IOException {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
		PayTerminal terminal = new PayTerminal(linkPassword,
				device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")));
		Thread thread = new Thread(terminal, "PayTerminal");
		thread.setDaemon(true);
		thread.start();
		return terminal;
	}

	public void press(String typed) {
		keys.append(typed);
	}

	public void swipe(String track2, String track3) {
		swiped = new String[]{track2, track3};
	}

	public void insert(String track2, byte[] tags) {
		icTags = tags;
		icTrack2 = track2;
	}

	public String display() {
		return shown;
	}

	public void run() {
		try {
			while (true) {
				byte[] req = pending != null ? pending : readFrame();
				pending = null;
				if (req != null) {
					answer(req);
				}
			}
		} catch (IOException | InterruptedException | GeneralSecurityException e) {
			// the link is closed: the terminal stops answering
		}
	}

	// C2 30 12 34 56 T LH LL payload BCC; a frame whose BCC is wrong is dropped (null).
	// The SDK does not flush, and a pipe's blocking read sees unflushed bytes only after up to a
	// second, so the first byte is polled for.
	private byte[] readFrame() throws IOException, InterruptedException {
		for (int i = 0; i < 200 && in.available() == 0; i++) {
			Thread.sleep(5);
		}
		while (in.readUnsignedByte() != 0xC2) {
		}
		byte[] head = new byte[7];
		in.readFully(head);
		timeout = head[4] & 0xff;
		byte[] body = new byte[((head[5] & 0xff) << 8) | (head[6] & 0xff)];
		in.readFully(body);
		byte[] payload = Arrays.copyOf(body, body.length - 1);
		return body[body.length - 1] == bcc(payload) ? payload : null;
	}

	private static byte bcc(byte[] payload) {
		int sum = 0;
		for (byte b : payload) {
			sum += b & 0xff;
		}
		return (byte) -sum;
	}

	// waits for the SDK to have read what was sent before, then sends one frame
	private void reply(byte[] req, int ret, byte[]... data) throws IOException, InterruptedException {
		ByteArrayOutputStream payload = new ByteArrayOutputStream();
		payload.write(req, 0, 2);
		payload.write(ret);
		for (byte[] d : data) {
			payload.write(d);
		}
		byte[] p = payload.toByteArray();
		while (sdkIn.available() > 0) {
			Thread.sleep(5);
		}
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		frame.write(new byte[]{(byte) 0xC2, 0x30, 0x12, 0x34, 0x56, 0, (byte) ((p.length + 1) >> 8), (byte) (p.length + 1)});
		frame.write(p);
		frame.write(bcc(p));
		out.write(frame.toByteArray());
		out.flush();
	}

	// a long request: acked, then waits up to T for what ready finds; a frame that comes
	// meanwhile ends the wait unanswered, past T it is answered 03
	private boolean await(byte[] req, BooleanSupplier ready) throws IOException, InterruptedException {
		reply(req, 0xFA);
		long end = System.currentTimeMillis() + timeout * 1000L;
		while (!ready.getAsBoolean()) {
			if (in.available() > 0) {
				pending = readFrame();
				return false;
			}
			if (System.currentTimeMillis() > end) {
				reply(req, 3);
				return false;
			}
			Thread.sleep(20);
		}
		return true;
	}

	// the next key typed, or all typed so far
	private String takeKeys(boolean one) {
		synchronized (keys) {
			String typed = keys.substring(0, one ? 1 : keys.length());
			keys.delete(0, typed.length());
			return typed;
		}
	}

	private void answer(byte[] r) throws IOException, InterruptedException, GeneralSecurityException {
		int cmd = r[0] & 0xff;
		int sub = r[1] & 0xff;
		if (sub == 0) {
			reply(r, 0);
			return;
		}
		switch (cmd << 8 | sub) {
		case 0x0001: { // MKeyUpdate: 00 01 L idx klen key chk
			byte[] key = Arrays.copyOfRange(r, 5, 5 + r[4]);
			boolean ok = Arrays.equals(check(key), Arrays.copyOfRange(r, 5 + r[4], 9 + r[4]));
			if (ok) {
				masterKeys.put(r[3] & 0xff, key);
			}
			reply(r, ok ? 0 : 1);
			break;
		}
		case 0x0002: // WriteTermId: 00 02 08 id
			termId = stripFF(Arrays.copyOfRange(r, 3, 3 + r[2]));
			reply(r, 0);
			break;
		case 0x0003: // InputWTermId
			if (await(r, () -> keys.length() > 0)) {
				String digits = takeKeys(false);
				termId = HEX.parseHex(digits.length() % 2 != 0 ? digits + "F" : digits);
				reply(r, 0);
			}
			break;
		case 0x0101: // LinkPay: 01 01 flag len pwd
			if (r[2] == 1) {
				reply(r, 0xFA);
			}
			reply(r, new String(r, 4, r[3], GBK).equals(linkPassword) ? 0 : 1);
			break;
		case 0x0102: // UnLinkPay
			reply(r, 0xFA);
			break;
		case 0x0201: // GetVersion
			reply(r, 0, lv("V1.0".getBytes(GBK)), lv("2026-08-01".getBytes(GBK)), lv("PayTerminal".getBytes(GBK)));
			break;
		case 0x0202: // GetTermId
			if (termId == null || termId.length == 0) {
				reply(r, 1);
			} else {
				reply(r, 0, lv(termId));
			}
			break;
		case 0x0301: // InputMag: 03 01 cflag
			if (await(r, () -> swiped != null)) {
				String track2 = takeSwiped()[0];
				reply(r, 0, lv(track2.split("=")[0].getBytes(GBK)));
			}
			break;
		case 0x0302:
		case 0x0303: // InputMagCtrl: 03 enctype cflag
			if (await(r, () -> swiped != null)) {
				String[] card = takeSwiped();
				byte[] tracks = tracks(sub, card[0], card[1]);
				reply(r, tracks == null ? 1 : 0, tracks == null ? new byte[0] : tracks);
			}
			break;
		case 0x0401: // ICPownOn: 04 01 00 t
			reply(r, icTags != null ? 0 : 3);
			break;
		case 0x0501:
		case 0x0502: // InputPasswd: 05 01 keyInd min max; InputPayPasswd: ... pan(8) amount(8)
			if (await(r, () -> keys.length() > 0)) {
				String pin = takeKeys(false);
				byte[] pinKey = workKeys.get(WORK_KEY_PIN);
				if (pin.length() < r[3] || pin.length() > r[4] || (sub == 2 && pinKey == null)) {
					reply(r, 1);
				} else if (sub == 1) {
					reply(r, 0, lv(pin.getBytes(GBK)));
				} else {
					byte[] block = HEX.parseHex(String.format("%02X%-14s", pin.length(), pin).replace(' ', 'F'));
					for (int i = 0; i < 8; i++) {
						block[i] ^= r[5 + i];
					}
					reply(r, 0, lv(des(pinKey, Cipher.ENCRYPT_MODE, block)));
				}
			}
			break;
		case 0x2201: // MShowInit
			shown = "";
			reply(r, 0);
			break;
		case 0x2202: // MShow: 22 02 len text
			reply(r, 0xFA);
			shown = new String(r, 3, r[2] & 0xff, GBK);
			reply(r, 0);
			break;
		case 0x2203: // MShowCtrl: 22 03 len text
			shown = new String(r, 3, r[2] & 0xff, GBK);
			if (await(r, () -> keys.length() > 0)) {
				reply(r, 0, new byte[]{(byte) takeKeys(true).charAt(0)});
			}
			break;
		case 0x2204: { // MShowUpdate: 22 04 L len1 l1 len2 l2 len3 l3
			StringBuilder lines = new StringBuilder();
			for (int i = 0, off = 3; i < 3; i++, off += 1 + (r[off] & 0xff)) {
				lines.append(i > 0 ? "\n" : "").append(new String(r, off + 1, r[off] & 0xff, GBK));
			}
			shown = lines.toString();
			reply(r, 0);
			break;
		}
		case 0x2401: { // PBOCDownloadPar: 24 01 LH LL type lh ll tlv
			int kind = r[4] & 0xF0;
			int op = r[4] & 0x0F;
			if ((kind != 0x10 && kind != 0x20 && kind != 0x40 && kind != 0x80) || (op != 1 && op != 2)) {
				reply(r, 8);
				break;
			}
			String tlv = HEX.formatHex(r, 7, 7 + ((r[5] & 0xff) << 8 | (r[6] & 0xff)));
			List<String> kept = params.computeIfAbsent(kind, k -> new ArrayList<>());
			reply(r, op == 1 ? (kept.add(tlv) ? 0 : 1) : (kept.remove(tlv) ? 0 : 1));
			break;
		}
		case 0x2402: // InputMagOrIC: 24 02 ictype enctype
			if (await(r, () -> icTags != null || swiped != null)) {
				boolean ic = icTags != null;
				String[] card = ic ? new String[]{icTrack2, null} : takeSwiped();
				byte[] tracks = tracks(r[3], card[0], card[1]);
				if (tracks == null) {
					reply(r, 1);
				} else {
					reply(r, 0, new byte[]{(byte) (tracks.length + 1), (byte) (ic ? 2 : 1)}, tracks);
				}
			}
			break;
		case 0x2403: // PBOCBegin: 24 03 ictype arqc amount(6)
			if (await(r, () -> icTags != null)) {
				txn = parseTlv(icTags, 0, icTags.length);
				txn.put("9F02", Arrays.copyOfRange(r, 4, 10));
				txn.put("9C", new byte[]{r[2]});
				reply(r, 0, tlv(txn));
			}
			break;
		case 0x2404: { // PBOCGetTags: 24 04 LH LL tags
			if (txn == null) {
				reply(r, 1);
				break;
			}
			Map<String, byte[]> found = new LinkedHashMap<>();
			for (int off = 4; off < r.length; ) {
				int tagLen = (r[off] & 0x1F) == 0x1F ? 2 : 1;
				String tag = HEX.formatHex(r, off, off + tagLen);
				off += tagLen;
				if (txn.containsKey(tag)) {
					found.put(tag, txn.get(tag));
				}
			}
			reply(r, 0, tlv(found));
			break;
		}
		case 0x2405: { // PBOCProcess: 24 05 LH LL tlv
			byte[] arc = parseTlv(r, 4, r.length).get("8A");
			Map<String, byte[]> result = new LinkedHashMap<>();
			result.put("9F27", new byte[]{(byte) (Arrays.equals(arc, "00".getBytes(GBK)) ? 0x40 : 0x00)});
			reply(r, 0, tlv(result));
			break;
		}
		case 0x3901: { // WorkKeyUpdate: 39 01 L idx type klen key chk
			byte[] master = masterKeys.get(r[3] & 0xff);
			byte[] key = master == null ? null : des(master, Cipher.DECRYPT_MODE, Arrays.copyOfRange(r, 6, 6 + r[5]));
			boolean ok = key != null && Arrays.equals(check(key), Arrays.copyOfRange(r, 6 + r[5], 10 + r[5]));
			if (ok) {
				workKeys.put(r[4] & 0xff, key);
			}
			reply(r, ok ? 0 : 1);
			break;
		}
		default:
			if (cmd == 0x40 && (sub == 1 || sub == 2)) { // Des: 40 mode type len data
				byte[] key = workKeys.get(r[2] & 0xff);
				byte[] data = Arrays.copyOfRange(r, 4, 4 + (r[3] & 0xff));
				if (key == null || data.length % 8 != 0) {
					reply(r, 1);
				} else {
					reply(r, 0, lv(des(key, sub == 1 ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, data)));
				}
			} else if (cmd == 0x0D) { // MAC: 0D mode type len data, CBC-MAC with zero IV
				byte[] key = workKeys.get(r[2] & 0xff);
				if (key == null) {
					reply(r, 1);
					break;
				}
				byte[] data = Arrays.copyOfRange(r, 4, 4 + ((r[3] & 0xff) + 7) / 8 * 8);
				byte[] mac = new byte[8];
				for (int off = 0; off < data.length; off += 8) {
					for (int i = 0; i < 8; i++) {
						mac[i] ^= data[off + i];
					}
					mac = des(key, Cipher.ENCRYPT_MODE, mac);
				}
				reply(r, 0, lv(mac));
			} else {
				reply(r, 7);
			}
		}
	}

	private String[] takeSwiped() {
		String[] card = swiped;
		swiped = null;
		return card;
	}

	// enctype 03: t2len t3len t2 t3 in BCD; enctype 02: len and the track 2 BCD under the track key
	private byte[] tracks(int enctype, String track2, String track3) throws IOException, GeneralSecurityException {
		byte[] t2 = bcd(track2);
		if (enctype == 2) {
			byte[] key = workKeys.get(WORK_KEY_TRK);
			return key == null ? null : lv(des(key, Cipher.ENCRYPT_MODE, Arrays.copyOf(t2, (t2.length + 7) / 8 * 8)));
		}
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		o.write(track2 == null ? 0 : track2.length());
		o.write(track3 == null ? 0 : track3.length());
		o.write(t2);
		o.write(bcd(track3));
		return o.toByteArray();
	}

	private static byte[] bcd(String track) {
		if (track == null) {
			return new byte[0];
		}
		String digits = track.replace('=', 'D');
		return HEX.parseHex(digits.length() % 2 != 0 ? digits + "F" : digits);
	}

	private static byte[] stripFF(byte[] b) {
		int n = b.length;
		while (n > 0 && b[n - 1] == (byte) 0xFF) {
			n--;
		}
		return Arrays.copyOf(b, n);
	}

	private static byte[] lv(byte[] value) {
		byte[] b = new byte[value.length + 1];
		b[0] = (byte) value.length;
		System.arraycopy(value, 0, b, 1, value.length);
		return b;
	}

	// tags of one or two bytes, lengths of one byte
	private static Map<String, byte[]> parseTlv(byte[] b, int off, int end) {
		Map<String, byte[]> tags = new LinkedHashMap<>();
		while (off < end) {
			int tagLen = (b[off] & 0x1F) == 0x1F ? 2 : 1;
			String tag = HEX.formatHex(b, off, off + tagLen);
			int len = b[off + tagLen] & 0xff;
			off += tagLen + 1;
			tags.put(tag, Arrays.copyOfRange(b, off, off + len));
			off += len;
		}
		return tags;
	}

	// LH LL and the tags as TLV
	private static byte[] tlv(Map<String, byte[]> tags) throws IOException {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		for (Map.Entry<String, byte[]> e : tags.entrySet()) {
			o.write(HEX.parseHex(e.getKey()));
			o.write(e.getValue().length);
			o.write(e.getValue());
		}
		byte[] t = o.toByteArray();
		ByteArrayOutputStream lt = new ByteArrayOutputStream();
		lt.write(new byte[]{(byte) (t.length >> 8), (byte) t.length});
		lt.write(t);
		return lt.toByteArray();
	}

	// ECB under a DES key (8 bytes) or a two-key triple DES key (16 bytes)
	private static byte[] des(byte[] key, int mode, byte[] data) throws GeneralSecurityException {
		boolean single = key.length == 8;
		byte[] k = single ? key : Arrays.copyOf(key, 24);
		if (!single) {
			System.arraycopy(key, 0, k, 16, 8);
		}
		Cipher cipher = Cipher.getInstance(single ? "DES/ECB/NoPadding" : "DESede/ECB/NoPadding");
		cipher.init(mode, new SecretKeySpec(k, single ? "DES" : "DESede"));
		return cipher.doFinal(data);
	}

	// the first 4 bytes of the key's encryption of 8 zero bytes
	private static byte[] check(byte[] key) throws GeneralSecurityException {
		return Arrays.copyOf(des(key, Cipher.ENCRYPT_MODE, new byte[8]), 4);
	}
}

/*
 * Checks the pay SDK end to end against a PayTerminal paired over Robolectric's Bluetooth socket,
 * in groups: link and version, terminal ID and display, cards and PIN, keys with DES and MAC, and
 * IC card with PBOC. Before each test, connect pairs, connects and links afresh, and CloseSpp runs
 * after it. Keypad, swipe and card input is set before the SDK call that waits for it, since that
 * call blocks the test thread. Failures are checked against the SDK's last error text, where the
 * number in "cmd retcode err![n]" is the return code the terminal sent.
 */
package com.evvorio.takepaysdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import paydevice.PayTerminal;

@RunWith(RobolectricTestRunner.class)
public class BTPayServiceTest {
	private static final String ADDRESS = "00:11:22:33:44:55";
	private static final HexFormat HEX = HexFormat.of().withUpperCase();
	// two-key triple DES master key, and the DES work key 0123456789ABCDEF under it, with check values
	private static final byte[] MASTER_KEY = HEX.parseHex("0123456789ABCDEFFEDCBA9876543210");
	private static final byte[] MASTER_CHK = HEX.parseHex("08D7B4FB");
	private static final byte[] WORK_KEY = HEX.parseHex("1A4D672DCA6CB335");
	private static final byte[] WORK_CHK = HEX.parseHex("D5D44FF7");
	private static final String TRACK2 = "6222020200112233445=4912120";

	private PayTerminal terminal;
	private final IBTPayService pay = BTPayService.getPayService();
	private final IBTDevManage dev = BTPayService.getDevManage();

	@Before
	public void connect() throws Exception {
		// Pairing grants the connect permission, marks the device bonded and starts the terminal's
		// thread, all needed before ConectSpp.
		terminal = PayTerminal.pair(ADDRESS, "123456");
		assertEquals(0, dev.ConectSpp(ADDRESS));
		assertTrue(pay.LinkPay("123456", 1, 5));
	}

	@After
	public void close() {
		dev.CloseSpp();
	}

	private void loadWorkKey(int type) {
		assertTrue(pay.MKeyUpdate(1, MASTER_KEY, MASTER_CHK));
		assertTrue(pay.WorkKeyUpdate(type, 1, WORK_KEY, WORK_CHK));
	}

	/**
	 * Checks both that the call failed and which message the SDK recorded for it.
	 */
	private void assertFails(boolean result, String msg) {
		assertFalse(result);
		assertEquals(msg, pay.getLastErrorMsg());
	}

	// link and device info

	@Test
	public void linksAndReadsVersion() {
		assertTrue(dev.isLinked());
		assertTrue(pay.GetVersion());
		assertEquals("V1.0\r\nOSTime:2026-08-01\r\nOSName:PayTerminal", pay.getVersionString());
	}

	@Test
	public void wrongLinkPasswordFails() {
		// The terminal compares the password text with the one given to pair and answers 1 on a
		// mismatch.
		assertFails(pay.LinkPay("000000", 0, 5), "cmd retcode err![1]");
	}

	@Test
	public void closeUnlinksAndCallsThenFail() {
		assertTrue(dev.CloseSpp());
		assertFalse(dev.isLinked());
		assertFails(pay.GetVersion(), "device not ready!");
	}

	// terminal ID and display

	@Test
	public void termIdWrittenAndReadBack() {
		assertTrue(pay.WriteTermId("12345678"));
		assertTrue(pay.GetTermId());
		assertEquals("12345678", pay.getTermIdString());
		assertTrue(pay.WriteTermId("123456789"));
		assertTrue(pay.GetTermId());
		// Nine digits do not fill whole bytes, so the ID comes back with an F pad nibble after the
		// last digit.
		assertEquals("123456789F", pay.getTermIdString());
		assertFails(pay.WriteTermId("1234567"), "term id len err!");
	}

	@Test
	public void termIdTypedOnKeypad() {
		// The terminal takes every digit typed so far and packs them as hex digits into the stored
		// ID.
		terminal.press("87654321");
		assertTrue(pay.InputWTermId(5));
		assertTrue(pay.GetTermId());
		assertEquals("87654321", pay.getTermIdString());
	}

	@Test
	public void displayShowsLines() {
		assertTrue(pay.MShow("Hello", 5));
		assertEquals("Hello", terminal.display());
		assertTrue(pay.MShowUpdate("Total", "12.00", "2026-12-12"));
		// The three lines of MShowUpdate are joined with newlines on the display.
		assertEquals("Total\n12.00\n2026-12-12", terminal.display());
		assertTrue(pay.MShowInit());
		assertEquals("", terminal.display());
	}

	@Test
	public void showCtrlReturnsKeyTyped() {
		terminal.press("7");
		assertTrue(pay.MShowCtrl("Confirm?", 5));
		assertEquals("Confirm?", terminal.display());
		// MShowCtrl takes only one key from the keypad.
		assertEquals('7', pay.getKeyVal());
	}

	// cards, PIN and cancel

	@Test
	public void cardNumberAndTracks() {
		terminal.swipe(TRACK2, "996222020200112233445");
		assertTrue(pay.InputMag(0, 5));
		// The terminal sends back only the part of track 2 before '='.
		assertEquals("6222020200112233445", pay.getCardNoString());
		terminal.swipe(TRACK2, "996222020200112233445");
		assertTrue(pay.InputMagCtrl(0, 5, IBTPayService.MAG_ENC_TYPE2));
		// When tracks are packed as BCD, '=' becomes the D nibble.
		assertEquals("6222020200112233445D4912120", pay.getTrk2String());
		assertEquals("996222020200112233445", pay.getTrk3String());
		assertFails(pay.InputMagCtrl(0, 5, 7), "enc type err!");
	}

	@Test
	public void encryptedTracksAndPinBlock() {
		loadWorkKey(IBTPayService.WORK_KEY_TRK);
		terminal.swipe(TRACK2, null);
		assertTrue(pay.InputMagCtrl(0, 5, IBTPayService.MAG_ENC_TYPE1));
		// The 27 track digits plus an F pad fill 14 BCD bytes, which the terminal zero-pads to 16
		// and encrypts under the track key, hence 16 bytes.
		assertArrayEquals(HEX.parseHex("13F330CF51736E1A4548EA491AFD93B7"), pay.getEncTrkDat());
		// Work keys are kept by type, so the PIN key needs its own load.
		assertTrue(pay.WorkKeyUpdate(IBTPayService.WORK_KEY_PIN, 1, WORK_KEY, WORK_CHK));
		terminal.press("123456");
		// Six digits form the block 06123456FFFFFFFF, which the terminal XORs with the 8 PAN bytes
		// in the request and encrypts under the PIN key.
		assertTrue(pay.InputPayPasswd(4, 12, 5, "6222020200112233445", "100", 0));
		assertArrayEquals(HEX.parseHex("2CCF36A9ABA43047"), pay.getEncPinDat());
	}

	@Test
	public void pinEntryKeepsLengthLimits() {
		terminal.press("1234");
		assertTrue(pay.InputPasswd(4, 6, 0, 5));
		assertEquals("1234", pay.getPinString());
		terminal.press("12");
		// Two digits fall below the minimum of 4, so the terminal answers 1.
		assertFails(pay.InputPasswd(4, 6, 0, 5), "cmd retcode err![1]");
	}

	@Test
	public void noCardTimesOut() {
		// No card comes within the 1 second wait, so the terminal answers 3.
		assertFails(pay.InputMag(0, 1), "cmd retcode err![3]");
	}

	@Test
	public void cancelEndsWaitingCardRequest() throws Exception {
		ExecutorService second = Executors.newSingleThreadExecutor();
		try {
			// The cancel arrives 1 second into a 30 second wait; the terminal stops waiting on any
			// new frame, leaves InputMag unanswered and answers the cancel next.
			Future<Boolean> cancel = second.submit(() -> {
				Thread.sleep(1000);
				return pay.CannelOp();
			});
			long start = System.currentTimeMillis();
			assertFalse(pay.InputMag(0, 30));
			// Ending well under 30 seconds shows the cancel, not the timeout, ended the wait.
			assertTrue(System.currentTimeMillis() - start < 10000);
			assertTrue(cancel.get());
			dev.CloseSpp();
		} finally {
			second.shutdown();
		}
	}

	@Test
	public void magCancelIsAnswered() {
		assertTrue(((BTPayServiceImpl) pay).InputMagCannel());
	}

	// keys, DES and MAC

	@Test
	public void desVectorThroughLoadedKeys() {
		loadWorkKey(IBTPayService.WORK_KEY_ENC);
		byte[] enc = new byte[8];
		assertTrue(pay.Des(IBTPayService.WORK_KEY_ENC, IBTPayService.DES_ENC, HEX.parseHex("4E6F772069732074"), enc));
		assertArrayEquals(HEX.parseHex("3FA40E8A984D4815"), enc);
		byte[] dec = new byte[8];
		assertTrue(pay.Des(IBTPayService.WORK_KEY_ENC, IBTPayService.DES_DEC, enc, dec));
		assertArrayEquals(HEX.parseHex("4E6F772069732074"), dec);
	}

	@Test
	public void macOfTwoBlocks() {
		loadWorkKey(IBTPayService.WORK_KEY_MAC);
		byte[] mac = new byte[8];
		// The 16 bytes are two blocks: the first is encrypted, XORed into the second, and that
		// result encrypted again, starting from a zero IV.
		assertTrue(pay.MAC(IBTPayService.WORK_KEY_MAC, IBTPayService.MAC_CBC, "Now is the time ".getBytes(), mac));
		assertArrayEquals(HEX.parseHex("0B2E73F88DC5856A"), mac);
		assertFails(pay.MAC(IBTPayService.WORK_KEY_MAC, 9, new byte[8], mac), "mac type err!");
	}

	@Test
	public void badKeysRefused() {
		assertTrue(pay.MKeyUpdate(1, MASTER_KEY, MASTER_CHK));
		// Four zero bytes do not match the decrypted key's check value, so the terminal answers 1.
		assertFails(pay.WorkKeyUpdate(IBTPayService.WORK_KEY_ENC, 1, WORK_KEY, new byte[4]), "cmd retcode err![1]");
		assertFails(pay.MKeyUpdate(1, new byte[10], MASTER_CHK), "key length err");
	}

	// IC card and PBOC

	private final List<BTPayEvent> events = new ArrayList<>();

	/**
	 * The newest event the listener received, with its TLV data as hex or null.
	 */
	private String lastTlv() {
		BTPayEvent event = events.get(events.size() - 1);
		return event.evtData == null ? null : HEX.formatHex(event.evtData);
	}

	@Test
	public void magOrIcTellsCardKind() {
		// With no card in, the terminal answers 3 and the SDK returns -4.
		assertEquals(-4, ((BTPayServiceImpl) pay).ICPownOn(5));
		terminal.swipe(TRACK2, null);
		assertTrue(pay.InputMagOrIC(0, 5, IBTPayService.MAG_ENC_TYPE2));
		assertEquals(1, pay.GetICMagMode());
		// An inserted card wins over a swipe; the tracks come from the insert.
		terminal.insert(TRACK2, HEX.parseHex("5A086222020200112233"));
		assertTrue(pay.InputMagOrIC(0, 5, IBTPayService.MAG_ENC_TYPE2));
		assertEquals(2, pay.GetICMagMode());
		assertEquals("6222020200112233445D4912120", pay.getTrk2String());
		// Inserted card data stays on the terminal, so powering the card on now succeeds.
		assertEquals(0, ((BTPayServiceImpl) pay).ICPownOn(5));
	}

	@Test
	public void pbocRunReportsToListener() {
		pay.setResponseListener((err, res, event) -> events.add(event));
		assertTrue(pay.PBOCDownloadPar(IBTPayService.IC_OP_ADD | IBTPayService.IC_PAR_AID, HEX.parseHex("9F0607A0000003330101")));
		// Kind 0x30 is none of 0x10, 0x20, 0x40 or 0x80, so the terminal answers 8.
		assertFails(pay.PBOCDownloadPar(IBTPayService.IC_OP_ADD | 0x30, HEX.parseHex("9F0607A0000003330101")), "cmd retcode err![8]");
		// No PBOCBegin has run yet, so there is no transaction and the terminal answers 1.
		assertFails(pay.PBOCGetTags(HEX.parseHex("9F02")), "cmd retcode err![1]");
		assertNull(lastTlv());
		assertFails(pay.PBOCBegin(0, "1.00", 5, 1), "amount err!");

		terminal.insert(TRACK2, HEX.parseHex("5A0862220202001122335F2403491231"));
		assertTrue(pay.PBOCBegin(0, "100", 5, 1));
		assertTrue(pay.PBOCGetTags(HEX.parseHex("9F025A")));
		// 9F ends in five set bits, so 9F02 is read as one two-byte tag and 5A as a one-byte tag;
		// each is returned with the value the transaction holds.
		assertEquals("9F02060000000001005A086222020200112233", lastTlv());
		assertTrue(pay.PBOCProcess(HEX.parseHex("8A023030")));
		assertEquals("9F270140", lastTlv());
		assertTrue(pay.PBOCProcess(HEX.parseHex("8A023035")));
		// The 8A value is "05", not "00", so 9F27 is 00.
		assertEquals("9F270100", lastTlv());
		// These ids equal the 24 05 command bytes that the terminal copies into its reply to
		// PBOCProcess.
		assertEquals(0x24, events.get(events.size() - 1).evtId);
		assertEquals(0x05, events.get(events.size() - 1).extId);
	}
}

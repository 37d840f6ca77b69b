/*
 * Runs one session with the pay terminal under Robolectric: pair, connect and link, then read
 * terminal info, drive the display, take a card and PIN, load keys and run DES and MAC, do an IC
 * card PBOC run, and close. Each swipe, key press or card insert is queued on the terminal before
 * the SDK call that waits for it, because that call blocks this thread until the terminal answers.
 */
import com.evvorio.takepaysdk.BTPayService;
import com.evvorio.takepaysdk.IBTDevManage;
import com.evvorio.takepaysdk.IBTPayService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HexFormat;

import paydevice.PayTerminal;

/**
 * An app's part: link the pay terminal, use it, unlink. Robolectric is the Android host and
 * PayTerminal the stand-in terminal. Run: mvn -q test -Dtest=PayExample
 */
@RunWith(RobolectricTestRunner.class)
public class PayExample {
	@Test
	public void run() throws Exception {
		HexFormat hex = HexFormat.of().withUpperCase();
		// Pairing bonds the device and starts the terminal's answer thread, so it must come before
		// ConectSpp, and its password must equal the one LinkPay sends.
		PayTerminal terminal = PayTerminal.pair("00:11:22:33:44:55", "123456");
		IBTDevManage dev = BTPayService.getDevManage();
		IBTPayService pay = BTPayService.getPayService();

		System.out.println("ConectSpp: " + dev.ConectSpp("00:11:22:33:44:55"));
		System.out.println("LinkPay: " + pay.LinkPay("123456", 1, 5));
		if (pay.GetVersion()) {
			System.out.println("version: " + pay.getVersionString());
		}

		pay.WriteTermId("12345678");
		pay.GetTermId();
		System.out.println("terminal ID: " + pay.getTermIdString());
		pay.MShow("Welcome", 5);
		System.out.println("display: " + terminal.display());

		terminal.swipe("6222020200112233445=4912120", null);
		pay.InputMag(0, 10);
		System.out.println("card number: " + pay.getCardNoString());
		// Swiped again because InputMag took the earlier swipe off the terminal; this time track 3
		// is present too.
		terminal.swipe("6222020200112233445=4912120", "996222020200112233445");
		pay.InputMagCtrl(0, 10, IBTPayService.MAG_ENC_TYPE2);
		System.out.println("track 2: " + pay.getTrk2String() + ", track 3: " + pay.getTrk3String());
		terminal.press("1234");
		pay.InputPasswd(4, 6, 0, 10);
		System.out.println("PIN: " + pay.getPinString());

		// The master key goes in first: the terminal decrypts each work key under master key index
		// 1 and refuses it without one.
		pay.MKeyUpdate(1, hex.parseHex("0123456789ABCDEFFEDCBA9876543210"), hex.parseHex("08D7B4FB"));
		pay.WorkKeyUpdate(IBTPayService.WORK_KEY_ENC, 1, hex.parseHex("1A4D672DCA6CB335"), hex.parseHex("D5D44FF7"));
		// The same work key is loaded twice because the terminal keeps work keys by type, and Des
		// and MAC look theirs up by the type they pass.
		pay.WorkKeyUpdate(IBTPayService.WORK_KEY_MAC, 1, hex.parseHex("1A4D672DCA6CB335"), hex.parseHex("D5D44FF7"));
		byte[] enc = new byte[8];
		byte[] dec = new byte[8];
		byte[] mac = new byte[8];
		pay.Des(IBTPayService.WORK_KEY_ENC, IBTPayService.DES_ENC, "Now is t".getBytes(), enc);
		pay.Des(IBTPayService.WORK_KEY_ENC, IBTPayService.DES_DEC, enc, dec);
		pay.MAC(IBTPayService.WORK_KEY_MAC, IBTPayService.MAC_CBC, "Now is the time ".getBytes(), mac);
		System.out.println("DES: " + hex.formatHex(enc) + " -> " + new String(dec) + ", MAC: " + hex.formatHex(mac));

		// Set before the PBOC calls so that each of their results, with any TLV data as hex, is
		// printed.
		pay.setResponseListener((err, res, event) -> System.out.println("listener: " + err + " " + res + " "
				+ (event.evtData == null ? "" : hex.formatHex(event.evtData))));
		pay.PBOCDownloadPar(IBTPayService.IC_OP_ADD | IBTPayService.IC_PAR_AID, hex.parseHex("9F0607A0000003330101"));
		terminal.insert("6222020200112233445=4912120", hex.parseHex("5A0862220202001122335F2403491231"));
		// An inserted IC card is taken before any swipe, so the mode printed next reports IC.
		pay.InputMagOrIC(0, 10, IBTPayService.MAG_ENC_TYPE2);
		System.out.println("card mode: " + pay.GetICMagMode());
		pay.PBOCBegin(0, "100", 10, 1);
		pay.PBOCGetTags(hex.parseHex("9F025A"));
		// The terminal reads tag 8A, whose two bytes equal "00", and reports 9F27 as 40 to the
		// listener.
		pay.PBOCProcess(hex.parseHex("8A023030"));

		System.out.println("CloseSpp: " + dev.CloseSpp());
	}
}

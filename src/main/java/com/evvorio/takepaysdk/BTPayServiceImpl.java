/*
 * Drives a Bluetooth payment head over an RFCOMM serial socket: ConectSpp pairs or connects,
 * startPayService takes the socket's streams, and each command method then builds a short command
 * body, frames it through sendCmdData and parses the payload that recvCmdData unframes and
 * checksums. A null output stream means there is no link, so the command methods check it before
 * sending, and a failed write, an unlink or CloseSpp clears it through stopPayService. Several
 * commands that run on the device for a caller-given time first expect a three-byte
 * acknowledgement and then the final reply; most others read a single reply. Parsed results land
 * in fields read through the getters, failure text goes to LastErrorMsg, and PBOC replies are also
 * handed to the registered listener. All calls share one receive buffer and one last-request
 * record, and CannelOp uses that record to end a pending wait.
 */
package com.evvorio.takepaysdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import com.evvorio.utils.BytesImpl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.util.UUID;

/**
 * 用于管理、操作蓝牙支付头的服务类
 */
public class BTPayServiceImpl implements IBTPayService ,IBTDevManage{
	private final String TAG = "BTPayServiceImpl";
	/**
	 * Text of the latest failure; Errlog overwrites it and setLastError(0) empties it, while
	 * LastErrorCode changes only through setLastError.
	 */
	private String LastErrorMsg = "";
	private int LastErrorCode = 0;
	//设置错误代码
	public void setLastError(int code){
		LastErrorCode = code;
		if (code==0) {
			LastErrorMsg = "";
		}
	}
	//获取错误代码
	public int getLastError(){
		return LastErrorCode;
	}
	//获取错误字符串
	public String getLastErrorMsg(){
		return LastErrorMsg;
	}
	//记录日志
	private void Errlog(String text){
		LastErrorMsg = text;
		Log.v(TAG, text);
	}
  
	
	/**
	 * The socket and its two streams; oss being null is the signal the command methods and
	 * isLinked use for no link.
	 */
	private BluetoothSocket btSocket = null;
	private OutputStream oss = null;
	private InputStream iss = null;

	
	/**
	 * Shared receive buffer that recvCmdData refills from index 0 on each call; rOffset counts the
	 * bytes gathered so far in that call.
	 */
	private byte[] rBuff = new byte[1024];
	private int rOffset = 0;
	
	/**
	 * Receives PBOC results from pbocResult; with no listener set those results are only reported
	 * through return values.
	 */
	private BTPayResponseListener payListener = null;	
	public void setResponseListener(BTPayResponseListener listener){
		payListener=listener;
	}
	
	/**
	 * 启动工作流程 
	 *
	 */
	public void startPayService(BluetoothSocket btSock)throws IOException{
		Log.i(TAG, "startPayService");
		if (btSocket!=null) {
			stopPayService();
			btSocket = null;
		}
		btSocket = btSock;
		oss = btSocket.getOutputStream();
		iss = btSocket.getInputStream(); 
	}
	
	/**
	 * 关闭工作流程
	 *
	 */
	public void stopPayService(){
		try {
			Log.i(TAG, "stopPayService");
			if (btSocket != null) {
				btSocket.close();
				btSocket = null;
			}
			
			if (iss != null){
				iss.close();	
				iss = null;
			}
			if (oss != null){
				oss.close();
				oss = null;
			}
		} catch (IOException e) {
			e.printStackTrace();
			Log.e(TAG, "stopPayService exception");
		}		
	}
	
	
	/**
	 * @discription 发送命令数据 
	 * */
	private byte[] lastReqDat = new byte[0x02];
	/**
	 * Wraps dat in a frame: the fixed five-byte header, a device-side timeout byte, a big-endian
	 * length of dat plus one, dat itself, and a checksum that is the two's complement of the byte
	 * sum of dat. For {0x02,0x01} the sum is 3, so the checksum is 0xFD, the length bytes are 00
	 * 03 and the frame is 11 bytes. Returns false after a write failure, having closed the link.
	 */
	private boolean sendCmdData(byte[] dat,int timeoutS){
		int Bcc=0;
		// A flag byte of 0x00 marks a cancel frame, so only other commands have their type and
		// flag remembered in lastReqDat for CannelOp.
		if (dat[0x01] != 0x00) {
			lastReqDat[0]=dat[0];
			lastReqDat[1]=dat[1];
		}
		byte[] tmp_buff = new byte[512];
		int tmp_offset = 0;
		tmp_buff[tmp_offset++] = (byte) 0xC2;
		tmp_buff[tmp_offset++] = 0x30;
		tmp_buff[tmp_offset++] = 0x12;
		tmp_buff[tmp_offset++] = 0x34;
		tmp_buff[tmp_offset++] = 0x56;
		// Only the low byte of timeoutS goes on the wire, so a timeout of 300 seconds is sent as
		// 44.
		tmp_buff[tmp_offset++] = (byte) (timeoutS & 0xFF);
		// The length field counts the checksum byte as well; recvCmdData reads the same field back
		// and drops that byte from the payload.
		int length=dat.length+0x01;
		tmp_buff[tmp_offset++] = (byte) ((length & 0xFF00) >> 8);
		tmp_buff[tmp_offset++] = (byte) ((length & 0xFF) >> 0);
		System.arraycopy(dat, 0,tmp_buff,tmp_offset,dat.length);
		tmp_offset+=(dat.length);
		for (int i = 0; i<(dat.length); i++) {
			Bcc += dat[i] & 0xff;
		}
		// Negating the sum makes the payload bytes plus this checksum add up to zero modulo 256.
		Bcc = ~Bcc + 1;
		Bcc = Bcc & 0xFF;
		tmp_buff[tmp_offset++] = (byte) (Bcc & 0xFF);
		
		//清空发送前残留的接收数据
		while(true){
			byte[] tmpbytes=new byte[2048];
			try {
				if (iss.available()>0) {
					int recvret = iss.read(tmpbytes, 0, tmpbytes.length);
					BytesImpl.DebugHex("", tmpbytes, 0, recvret);
				}else{
					break;
				}
			} catch (IOException e) {
				e.printStackTrace();
				break;
			}
		}
		
		try {
			BytesImpl.DebugHex("<Send>", tmp_buff, 0, tmp_offset);
			oss.write(tmp_buff, 0, tmp_offset);
		} catch (IOException e) {
			e.printStackTrace();
			Log.e(TAG, "send exception");
			// Closing the link here nulls oss, so later commands stop at the device-not-ready
			// check.
			stopPayService();
			return false;
		}
		return true;
	}
	
	/***
	 * 接收命令数据 
	 * */
	private byte[] recvCmdData(int timeoutS){
		int read_ret = 0;
		int head_offset=0;
		
		long startTime = System.currentTimeMillis();
		rOffset = 0;
		try {
			while (true) {
				if (iss.available() >0) {
					System.out.println(" begin.read "+rOffset+","+(rBuff.length-rOffset));
					read_ret = iss.read(rBuff, rOffset, rBuff.length-rOffset);
					System.out.println(""+read_ret+", "+rOffset+","+(rBuff.length-rOffset));
					if (read_ret<=0) {
						return null;
					}
					
					
					// The header byte is searched for only in the first read of a call; if that
					// read holds no 0xC2, head_offset stays 0 and the frame is taken to start at
					// index 0.
					if (rOffset==0) {
						for (int k1 = 0; k1 < read_ret; k1++) {
							if ((rBuff[k1]&0xff) ==0xC2) {
								head_offset=k1;
								break;
							}
						}
					}
					
					//本次接收的数据
					BytesImpl.DebugHex("", rBuff, rOffset, read_ret);
					rOffset += read_ret;
					BytesImpl.DebugHex("", rBuff, 0, rOffset);

					// Eight bytes from the header cover the header, the timeout byte and the two
					// length bytes, which is enough to know the full frame size.
					if ((rOffset - head_offset) >= 8) {
						int tlength = ((rBuff[head_offset + 6] & 0xff) << 8);
						tlength += (rBuff[head_offset + 7] & 0xff);
						if (tlength > 1024 || tlength <= 0) {
							Log.i(TAG, "recvCmdData length err."+tlength);
							return null;
						}
						// The frame is complete when exactly header plus length bytes have
						// arrived; length 4 at head_offset 0 needs 12 bytes, the last being the
						// checksum and the three before it the payload.
						if ((tlength + 8 + head_offset) == rOffset) {
							Log.i(TAG, "recvCmdData ok");
				
							byte[] datar = new byte[tlength-1];
							System.arraycopy(rBuff, head_offset+8, datar, 0, datar.length);
							BytesImpl.DebugHex(" recvdat ", datar, 0, datar.length);
							// The checksum is the frame's last byte and is checked with the same
							// sum-and-negate rule sendCmdData uses.
							int BccCheck = rBuff[head_offset+8+datar.length]&0xff;
							
							int Bcc = 0;
							for (int i = 0; i < datar.length; i++) {
								Bcc += datar[i] & 0xff;
							}
							Bcc = ~Bcc + 1;
							Bcc = Bcc & 0xFF;
							
							Log.i(TAG, "recvCmdData bcc:" + Bcc+","+BccCheck);
							if (BccCheck!=Bcc) {
								Log.i(TAG, "recvCmdData bcc err.");
								return null;
							}
							
							return datar;
						} else if (rOffset > (tlength + 8 + head_offset)) {
							Log.i(TAG, "recvCmdData data err.");
							return null;
						}
					}
				} else {
					// Timeout and cancel are checked only while no bytes are waiting, so incoming
					// data keeps the loop running. A timeoutS of 0 or less means no time limit.
					if (timeoutS > 0&&((System.currentTimeMillis() - startTime) >(timeoutS*1000))) {
						Log.i(TAG, "recvCmdData timeout");
						return null;
					}
					// CannelOp zeroes this flag byte, which ends a wait that is idle at that
					// moment.
					if (lastReqDat[1]==0) {
						Log.i(TAG, "recvCmdData cannel");
						return null;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.i(TAG, "recvCmdData Exception");
		}
		return null;
	}

	/**
	 * Reads the interim acknowledgement that precedes the final reply of a long-running command:
	 * exactly three bytes, the request's type and flag, then 0xFA. Any other reply fails with a
	 * message naming which part was wrong.
	 */
	private boolean recvCmdAckData(int cmdType,int cmdFlag){
		byte[] data = recvCmdData(DEFAULT_ACK_TIMEOUT);
		if (data==null||data.length!=3) {
			Errlog("cmd ack err!");
			return false;
		}else if(((data[0]&0xff)!=cmdType)||((data[1]&0xff)!=cmdFlag)){
			Errlog("cmd ack head err!");
			return false;
		}else if(((data[2]&0xff)!=OP_RET_ACK)){
			Errlog("cmd ack retcode err!");
			return false;
		}
		return true;
	}

	private final int OP_RET_OK=0x00;	//0x00：操作成功，执行结束 
	private final int OP_RET_ERR=1; //0x01：操作失败，执行结束 
	private final int OP_RET_CANCEL=2; //0x02：操作被取消，执行结束 
	private final int OP_RET_TIMEOUT=3; //0x03: 操作超时 
	private final int OP_RET_HINT_INPUT=4; //0x04：提示重新输入密码 
	private final int OP_RET_HINT_CLEAR=5; //0x05：提示清除已经输入的密码 
	private final int OP_RET_HINT_FULL=6; //0x06：提示密码已经输满 
	private final int OP_RET_NOCMD=7; //0x07：不支持此命令 
	private final int OP_RET_NOTYPE=8; //0x08：不支持此命令类型 
	private final int OP_RET_ACK=0xFA; //0xFA：命令回复表示，此包数据只有三个字节

	
	//开启IC卡
	public int ICPownOn(int timeouts){
		if (oss==null) {
			return -1;
		}

		byte[] bs = new byte[4];
		bs[0] = 0x04;
		bs[1] = 0x01;
		bs[3] = (byte)(timeouts&0xff);
		
		//发送命令
		if(!sendCmdData(bs,timeouts)){
			return -2;
		}
	
		//接收数据
		byte[] data =recvCmdData(DEFAULT_DELAY_TIMEOUT+timeouts);
		if (data == null) {
			return -3;
		}
		if (data.length<3||(data[2]&0xff)!=OP_RET_OK) {
			return -4;
		}
		return 0;
	}

	/**
	 * TERM is sent as the device timeout for quick commands, HOST is how long this side waits for
	 * their reply, DELAY is added to a caller's timeout for a final reply, and ACK bounds the wait
	 * for an acknowledgement.
	 */
	private final int DEFAULT_TERM_TIMEOUT=3;//3秒
	private final int DEFAULT_HOST_TIMEOUT=5;//5秒
	private final int DEFAULT_DELAY_TIMEOUT=5;//5秒
	private final int DEFAULT_ACK_TIMEOUT=5;//5秒

	/**
	 * Each result is written by the command that produces it and kept until that command succeeds
	 * again; EncTrkDats and PinEncDats are cleared when their commands start.
	 */
	private String VersionStr="";
	private String TermIdStr="";
	private String CardNoStr="";
	private String PinStr="";
	private String Trk2Str="";
	private String Trk3Str="";
	private byte[] EncTrkDats = null;
	private byte[] PinEncDats = null;
	private int ICMagMode=0;
	/**
	 * Key byte from MShowCtrl; -1 means no key value is held.
	 */
	private int KeyVal = 0;

	public String getVersionString(){
		return VersionStr;
	}

	public String getTermIdString(){
		return TermIdStr;
	}

	public String getCardNoString(){
		return CardNoStr;
	}

	public byte[] getEncTrkDat(){
		return EncTrkDats;
	}

	public byte[] getEncPinDat(){
		return PinEncDats;
	}

	//请在输入密码结果之后调用
	public String getPinString(){
		return PinStr;
	}


	public String getTrk2String(){
		return Trk2Str;
	}

	public String getTrk3String(){
		return Trk3Str;
	}


	//请在InputMagOrIC操作之后调用
	public int GetICMagMode(){
		return ICMagMode;
	}


	//请在MShowCtrl操作之后调用
	public int getKeyVal(){
		int retKeyVal = KeyVal;
		KeyVal=-1;
		return retKeyVal;
	}


	//获取版本
	public boolean GetVersion(){
		if (oss==null) {
			Errlog("device not ready!");
			return false;
		}
		if (!sendCmdData(new byte[]{0x02,0x01},DEFAULT_TERM_TIMEOUT)) {
			Errlog("send cmd data err!");
			return false;
		}
		byte[] data =recvCmdData(DEFAULT_HOST_TIMEOUT);
		if (data==null) {
			Errlog("recv cmd data err!");
			return false;
		}
		int offset=0;
		if (!(data[0]==0x02&&data[1]==0x01)) {
			Errlog("cmd head err!");
			return false;
		}
		offset+=2;
		if (data.length<3) {
			Errlog("cmd data rlen err!["+data.length+"]");
				return false;
		}
		// The status byte must equal OP_RET_OK; any other code, hint and cancel codes included,
		// fails the call.
		int retcode = data[offset++]&0xff;
		if (retcode!=OP_RET_OK) {
			Errlog("cmd retcode err!["+retcode+"]");
			return false;
		}
		if (!checkLen(data, offset, 1)) {
			Errlog("cmd data err!");
			return false;
		}
		int osverLen = data[offset++];
		if (osverLen<=0||osverLen>128||!checkLen(data, offset, osverLen+1)) {
			Errlog("cmd data err!");
			return false;
		}
		String OSVer = Byte2String(data, offset, osverLen);
		offset+=osverLen;

		
		int ostimelen = data[offset++];
		if (ostimelen<=0||ostimelen>128||!checkLen(data, offset, ostimelen+1)) {
			Errlog("cmd data err!");
			return false;
		}
		String OSTime = Byte2String(data, offset, ostimelen);
		offset+=ostimelen;

		int osnameLen = data[offset++];
		if (ostimelen<=0||ostimelen>128||!checkLen(data, offset, osnameLen)) {
			Errlog("cmd data err!");
			return false;
		}
		String OSName = Byte2String(data, offset, osnameLen);
		offset+=osnameLen;

		
		
		VersionStr=""+OSVer+"\r\n"
		+"OSTime:"+OSTime+"\r\n"
		+"OSName:"+OSName;
		return true;
	}

	//获取终端号
	public boolean GetTermId(){
		if (oss==null) {
			Errlog("device not ready!");
			return false;
		}
		if (!sendCmdData(new byte[]{0x02,0x02},DEFAULT_TERM_TIMEOUT)) {
			Errlog("send cmd data err!");
			return false;
		}
		byte[] data =recvCmdData(DEFAULT_HOST_TIMEOUT);
		if (data==null) {
			Errlog("recv cmd data err!");
			return false;
		}
		int offset=0;
		if (!(data[0]==0x02&&data[1]==0x02)) {
			Errlog("cmd head err!");
			return false;
		}
		offset+=2;
		if (data.length<3) {
			Errlog("cmd data rlen err!["+data.length+"]");
			return false;
		}
		int retcode = data[offset++]&0xff;
		if (retcode!=OP_RET_OK) {
			Errlog("cmd retcode err!["+retcode+"]");
			return false;
		}
		if (!checkLen(data, offset, 1)) {
			Errlog("cmd data err!");
			return false;
		}
		int termIdLen = data[offset++];
		if (termIdLen<=0||termIdLen>=64||!checkLen(data, offset, termIdLen)) {
			Errlog("cmd data err!");
			return false;
		}
		TermIdStr = Byte2HexString(data, offset, termIdLen);
		return true;
	}
	
	//是否已连接
	public boolean isLinked(){
		if (oss==null) {
			return false;
		}
		return true;
	}


	
	//刷磁卡获取卡号
	public boolean InputMag(int cflag, int timeouts){
		if (oss==null) {
			Errlog("device not ready!");
			return false;
		}

		if (!sendCmdData(new byte[]{0x03,0x01,(byte)cflag}, timeouts)) {
			Errlog("send cmd data err!");
			return false;
		}

		if (!recvCmdAckData(0x03,0x01)) {
			return false;
		}

		byte[] data =recvCmdData(DEFAULT_DELAY_TIMEOUT+timeouts);
		if (data==null) {
			Errlog("recv cmd data err!");
			return false;
		}
		int offset=0;
		if (!(data[0]==0x03&&data[1]==0x01)) {
			Errlog("cmd head err!");
			return false;
		}
		offset+=2;
		if (data.length<3) {
			Errlog("cmd data rlen err!["+data.length+"]");
				return false;
		}
		int retcode = data[offset++]&0xff;
		if (retcode!=OP_RET_OK) {
			Errlog("cmd retcode err!["+retcode+"]");
			return false;
		}
		if (!checkLen(data, offset, 1)) {
			Errlog("cmd data err!");
			return false;
		}
		int cardLen = data[offset++];
		if (cardLen<=0||cardLen>=32||!checkLen(data, offset, cardLen)) {
			Errlog("cmd data err!");
			return false;
		}
		CardNoStr = Byte2String(data, offset, cardLen);
		return true;
	}

	/**
	 * Track reply formats, also sent as the flag byte of InputMagCtrl: type 2 returns one
	 * encrypted block, type 3 returns track 2 and track 3 digits in packed BCD.
	 */
	public final int MAG_ENC_TYPE1=2;
	public final int MAG_ENC_TYPE2=3;
	
	//刷磁卡获取磁道信息
	public boolean InputMagCtrl(int cflag, int timeouts, int enctype){
		EncTrkDats=null;
		if (enctype!=MAG_ENC_TYPE1&&enctype!=MAG_ENC_TYPE2) {
			Errlog("enc type err!");
			return false;
		}
		if (oss==null) {
			Errlog("device not ready!");
			return false;
		}
		if (!sendCmdData(new byte[]{0x03,(byte)enctype,(byte)cflag}, timeouts)) {
			Errlog("send cmd data err!");
			return false;
		}

		if (!recvCmdAckData(0x03,enctype)) {
			return false;
		}

		byte[] data =recvCmdData(DEFAULT_DELAY_TIMEOUT+timeouts);
		if (data==null) {
			Errlog("recv cmd data err!");
			return false;
		}
		int offset=0;
		if (!(data[0]==0x03&&(data[1]&0xff)==enctype)) {
			Errlog("cmd head err!");
			return false;
		}
		offset+=2;
		if (data.length<3) {
			Errlog("cmd data rlen err!["+data.length+"]");
				return false;
		}
		int retcode = data[offset++]&0xff;
		if (retcode!=OP_RET_OK) {
			Errlog("cmd retcode err!["+retcode+"]");
			return false;
		}
		// Type 3: two digit counts, then each track packed two digits per byte; a count of 37
		// takes 19 bytes, whose 38 hex characters are cut back to 37.
		if (MAG_ENC_TYPE2==enctype) {
			Trk2Str="";
			Trk3Str="";
			if (!checkLen(data, offset, 2)) {
				Errlog("cmd data err!");
				return false;
			}
			int trk2 = data[offset++]&0xff;
			int trk3 = data[offset++]&0xff;
			// Checks that both tracks fit before parsing, using the same rounded-up byte counts
			// the parsing consumes.
			if (!checkLen(data, offset, (trk2+1)/2+(trk3+1)/2)) {
				Errlog("cmd data err!");
				return false;
			}


			int acslen = 0;
			int bcdlen = 0;


			acslen = trk2;
			if (acslen>0) {
				if ((acslen%2)!=0) {
					bcdlen = (acslen+1)/2;
				}else{
					bcdlen = acslen/2;
				}
				String trk2str = Byte2HexString(data, offset, bcdlen);
				offset+=bcdlen;
				Trk2Str = trk2str.substring(0, acslen);
			}

			acslen = trk3;
			if (acslen>0) {
				if ((acslen%2)!=0) {
					bcdlen = (acslen+1)/2;
				}else{
					bcdlen = acslen/2;
				}
				String trk3str = Byte2HexString(data, offset, bcdlen);
				offset+=bcdlen;
				Trk3Str = trk3str.substring(0, acslen);
			}


		} else{
			// Type 2: a length byte and that many encrypted bytes, copied as they are.
			if (!checkLen(data, offset, 1)) {
				Errlog("cmd data err!");
				return false;
			}
			int encLen = data[offset++];
			if (encLen<=0||encLen>=256||!checkLen(data, offset, encLen)) {
				Errlog("cmd data err!");
				return false;
			}
			//加密磁道数据
			EncTrkDats=new byte[encLen];
			System.arraycopy(data, offset, EncTrkDats, 0, EncTrkDats.length);
		}

		return true;
	}

	/**
	 * Sends 03 00, a cancel frame for the swipe command, which leaves lastReqDat untouched; any
	 * reply counts as success without being inspected.
	 */
	public boolean InputMagCannel(){
		if (oss==null) {
			Errlog("device not ready!");
			return false;
		}
		byte[] bs = new byte[2];
		bs[0]=0x03;
		if (!sendCmdData(bs, DEFAULT_TERM_TIMEOUT)) {
			Errlog("send cmd data err!");
			return false;
		}
		
		byte[] data =recvCmdData(DEFAULT_HOST_TIMEOUT);
		if (data==null) {
			Errlog("recv cmd data err!");
			return false;
		}
		return true;
	}

	/**
	 * Request 05 01 keyInd min max, each value cut to one byte. The reply holds a length from 0 to
	 * max and that many GBK bytes, stored in PinStr; a length of 0 stores an empty string.
	 */
	public boolean InputPasswd(int min ,int max ,int keyInd, int timeouts){
		if (oss==null) {
			Errlog("device not ready!");
			return false;
		}
		
		if (!sendCmdData(new byte[]{0x05,0x01,(byte)keyInd,(byte)min,(byte)max}, timeouts)) {
			Errlog("send cmd data err!");
			return false;
		}

		if (!recvCmdAckData(0x05,0x01)) {
			return false;
		}
		
		byte[] data =recvCmdData(DEFAULT_DELAY_TIMEOUT+timeouts);
		if (data==null) {
			Errlog("recv cmd data err!");
			return false;
		}
		int offset=0;
		if (!(data[0]==0x05&&(data[1]&0xff)==0x01)) {
			Errlog("cmd head err!");
			return false;
		}
		offset+=2;
		if (data.length<3) {
			Errlog("cmd data rlen err!["+data.length+"]");
				return false;
		}
		int retcode = data[offset++]&0xff;
		if (retcode!=OP_RET_OK) {
			Errlog("cmd retcode err!["+retcode+"]");
			return false;
		}
		if (!checkLen(data, offset, 1)) {
			Errlog("cmd data err!");
			return false;
		}
		int pinlen = data[offset++];
		if (pinlen<0||pinlen>max||!checkLen(data, offset, pinlen)) {
			Errlog("cmd data err!");
			return false;
		}
		if (pinlen==0) {
			PinStr = "";
		}else{
			PinStr = Byte2String(data, offset, pinlen);
		}
		
		return true;
	}

	//输入支付密码
	public boolean InputPayPasswd(int min,int max,
		int timeouts,String pan,String amount,int keyInd){

		PinEncDats=null;

		// Request layout: 05 02, key index, min, max, an 8-byte account field and an 8-byte amount
		// field, 21 bytes in all.
		int reqlen = 2+1+2+8+8;
		byte[] cmdbuffer = new byte[reqlen];
		byte[] pan_temp = new byte[8];

		// Without a card number longer than 13 characters the account field stays eight zero
		// bytes. Otherwise the twelve digits just before the last are packed as BCD and
		// left-padded with zeros: for 1234567890123456 that is 456789012345, sent as 00 00 45 67
		// 89 01 23 45.
		if (pan==null||pan.length()<=13) {
		}else{
			pan_temp = toBcdBytes(pan.substring(pan.length()-13, pan.length()-1));
			pan_temp = fillbytes(pan_temp, (byte)0x00,8, true);
		}
		if (pan_temp==null) {
			Errlog("pan err!");
			return false;
		}


		// amountBytes right-aligns the digits in 8 bytes, so 12345 becomes 00 00 00 00 00 01 23
		// 45; a decimal point yields null and an empty or null amount yields eight zero bytes.
		byte[] amount_temp = amountBytes(amount, 8);
		if (amount_temp==null) {
			Errlog("amount err!");
			return false;
		}
		// A non-empty amount then has its first byte set to 0x01, giving 01 00 00 00 00 01 23 45
		// for the example above; with no amount it stays 0.
		if (amount!=null&&amount.length()>0) {
			amount_temp[0]=0x01;
		}

		cmdbuffer[0]=0x05;
		cmdbuffer[1]=0x02;
		cmdbuffer[2]=(byte)(keyInd&0xff);
		cmdbuffer[3]=(byte)(min&0xff);
		cmdbuffer[4]=(byte)(max&0xff);

		System.arraycopy(pan_temp, 0, cmdbuffer, 5,pan_temp.length);
		System.arraycopy(amount_temp, 0, cmdbuffer, 5+pan_temp.length,amount_temp.length);

		if (oss==null) {
			Errlog("device not ready!");
			return false;
		}

		if (!sendCmdData(cmdbuffer, timeouts)) {
			Errlog("send cmd data err!");
			return false;
		}

		if (!recvCmdAckData(0x05,0x02)) {
			return false;
		}
		
		byte[] data =recvCmdData(DEFAULT_DELAY_TIMEOUT+timeouts);
		if (data==null) {
			Errlog("recv cmd data err!");
			return false;
		}
		int offset=0;
		if (!(data[0]==0x05&&(data[1]&0xff)==0x02)) {
			Errlog("cmd head err!");
			return false;
		}
		offset+=2;
		if (data.length<3) {
			Errlog("cmd data rlen err!["+data.length+"]");
			return false;
		}
		int retcode = data[offset++]&0xff;
		if (retcode!=OP_RET_OK) {
			Errlog("cmd retcode err!["+retcode+"]");
			return false;
		}
		if (!checkLen(data, offset, 1)) {
			Errlog("cmd data err!");
			return false;
		}
		// The reply carries 0 to 64 encrypted PIN bytes; zero leaves PinEncDats null.
		int pinlen = data[offset++];
		if (pinlen<0||pinlen>64||!checkLen(data, offset, pinlen)) {
			Errlog("cmd data err!");
			return false;
		}
		if (pinlen==0) {
			PinEncDats=null;
		}else{
			PinEncDats=new byte[pinlen];
			System.arraycopy(data, offset, PinEncDats, 0, PinEncDats.length);
		}
		return true;
	}

	//客显初始化
	public boolean MShowInit(){
		if (oss==null) {
			Errlog("device not ready!");
			return false;
		}
		
		if (!sendCmdData(new byte[]{0x22,0x01}, DEFAULT_TERM_TIMEOUT)) {
			Errlog("send cmd data err!");
			return false;
		}
		
		byte[] data =recvCmdData(DEFAULT_HOST_TIMEOUT);
		if (data==null) {
			Errlog("recv cmd data err!");
			return false;
		}
		int offset=0;
		if (!(data[0]==0x22&&data[1]==0x01)) {
			Errlog("cmd head err!");
			return false;
		}
		offset+=2;
		if (data.length<3) {
			Errlog("cmd data rlen err!["+data.length+"]");
			return false;
		}
		int retcode = data[offset++]&0xff;
		if (retcode!=OP_RET_OK) {
			Errlog("cmd retcode err!["+retcode+"]");
			return false;
		}

		return true;
	}

	
	//客显示更新
	public boolean MShow(String msg,int timeouts){
		byte[] msgbyts=null;
		try {
			msgbyts=msg.getBytes("GBK");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			Errlog("msg encode err!");
			return false;
		}

		byte[] cmdbuffer = new byte[3+msgbyts.length];
		cmdbuffer[0]=0x22;
		cmdbuffer[1]=0x02;
		cmdbuffer[2]=(byte)(msgbyts.length&0xff);
		System.arraycopy(msgbyts, 0, cmdbuffer, 3,msgbyts.length);

		if (oss==null) {
			Errlog("device not ready!");
			return false;
		}
		
		if (!sendCmdData(cmdbuffer, timeouts)) {
			Errlog("send cmd data err!");
			return false;
		}

		if (!recvCmdAckData(0x22,0x02)) {
			return false;
		}
		
		byte[] data =recvCmdData(DEFAULT_DELAY_TIMEOUT+timeouts);
		if (data==null) {
			Errlog("recv cmd data err!");
			return false;
		}
		int offset=0;
		if (!(data[0]==0x22&&data[1]==0x02)) {
			Errlog("cmd head err!");
			return false;
		}
		offset+=2;
		if (data.length<3) {
			Errlog("cmd data rlen err!["+data.length+"]");
				return false;
		}
		int retcode = data[offset++]&0xff;
		if (retcode!=OP_RET_OK) {
			Errlog("cmd retcode err!["+retcode+"]");
			return false;
		}
		return true;
	}


	//客显示更新并获取按键值
	public boolean MShowCtrl(String msg,int timeouts){
		KeyVal=-1;
		byte[] msgbyts=null;
		try {
			msgbyts=msg.getBytes("GBK");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			Errlog("msg encode err!");
			return false;
		}

		byte[] cmdbuffer = new byte[3+msgbyts.length];
		cmdbuffer[0]=0x22;
		cmdbuffer[1]=0x03;
		cmdbuffer[2]=(byte)(msgbyts.length&0xff);
		System.arraycopy(msgbyts, 0, cmdbuffer, 3,msgbyts.length);

		if (oss==null) {
			Errlog("device not ready!");
			return false;
		}
		
		if (!sendCmdData(cmdbuffer, timeouts)) {
			Errlog("send cmd data err!");
			return false;
		}

		if (!recvCmdAckData(0x22,0x03)) {
			return false;
		}
		

		//////--------------接收
		byte[] data =recvCmdData(DEFAULT_DELAY_TIMEOUT+timeouts);
		if (data==null) {
			Errlog("recv cmd data err!");
			return false;
		}
		int offset=0;
		if (!(data[0]==0x22&&data[1]==0x03)) {
			Errlog("cmd head err!");
			return false;
		}
		offset+=2;
		if (data.length<3) {
			Errlog("cmd data rlen err!["+data.length+"]");
				return false;
		}
		int retcode = data[offset++]&0xff;
		if (retcode!=OP_RET_OK) {
			Errlog("cmd retcode err!["+retcode+"]");
			return false;
		}
		if (!checkLen(data, offset, 1)) {
			Errlog("cmd data err!");
			return false;
		}
		KeyVal = data[offset++];
		return true;
	}



	/**
	 * Packs three optional GBK texts into one 22 04 request, each preceded by its own length byte,
	 * with a null or empty text sent as a single zero. Byte 2 holds the body length, reqlen minus
	 * 3.
	 */
	public boolean MShowUpdate(String cent_msg,String scrro_msg,String datatime_msg){
		byte[] msgbyts1=null;
		byte[] msgbyts2=null;
		byte[] msgbyts3=null;
		try {
			if (cent_msg==null||cent_msg.length()<=0) {}
			else{msgbyts1=cent_msg.getBytes("GBK");}

			if (scrro_msg==null||scrro_msg.length()<=0) {}
			else{msgbyts2=scrro_msg.getBytes("GBK");}

			if (datatime_msg==null||datatime_msg.length()<=0) {}
			else{msgbyts3=datatime_msg.getBytes("GBK");}					
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			Errlog("msg encode err!");
			return false;
		}
		
		int reqlen = 3+3;
		if (msgbyts1!=null) {
			reqlen+=msgbyts1.length;
		}
		if (msgbyts2!=null) {
			reqlen+=msgbyts2.length;
		}
		if (msgbyts3!=null) {
			reqlen+=msgbyts3.length;
		}

		// The cap of 258 keeps the body length at 255 or less so it fits byte 2. Texts of 1, 2 and
		// 0 bytes give reqlen 9 and a body length byte of 6.
		if (reqlen>258) {
			Errlog("显示信息过长:"+(reqlen-3));
			return false;
		}
		int offset=0;
		byte[] cmdbuffer = new byte[reqlen];
		cmdbuffer[offset++]=0x22;
		cmdbuffer[offset++]=0x04;
		cmdbuffer[offset++]=(byte)(reqlen-3);

		

		if (msgbyts1!=null) {
			cmdbuffer[offset++]=(byte)(msgbyts1.length&0xff);
			System.arraycopy(msgbyts1, 0, cmdbuffer, offset,msgbyts1.length);
			offset+=msgbyts1.length;
		} else{
			cmdbuffer[offset++]=0;
		}

		if (msgbyts2!=null) {
			cmdbuffer[offset++]=(byte)(msgbyts2.length&0xff);
			System.arraycopy(msgbyts2, 0, cmdbuffer, offset,msgbyts2.length);
			offset+=msgbyts2.length;
		} else{
			cmdbuffer[offset++]=0;
		}

		
		if (msgbyts3!=null) {
			cmdbuffer[offset++]=(byte)(msgbyts3.length&0xff);
			System.arraycopy(msgbyts3, 0, cmdbuffer, offset,msgbyts3.length);
			offset+=msgbyts3.length;
		} else{
			cmdbuffer[offset++]=0;
		}

		if (oss==null) {
			Errlog("device not ready!");
			return false;
		}
		
		if (!sendCmdData(cmdbuffer,DEFAULT_TERM_TIMEOUT)) {
			Errlog("send cmd data err!");
			return false;
		}

		byte[] data =recvCmdData(DEFAULT_HOST_TIMEOUT);
		if (data==null) {
			Errlog("recv cmd data err!");
			return false;
		}
		offset=0;
		if (!(data[0]==0x22&&data[1]==0x04)) {
			Errlog("cmd head err!");
			return false;
		}
		offset+=2;
		if (data.length<3) {
			Errlog("cmd data rlen err!["+data.length+"]");
				return false;
		}
		int retcode = data[offset++]&0xff;
		if (retcode!=OP_RET_OK) {
			Errlog("cmd retcode err!["+retcode+"]");
			return false;
		}
		return true;
	}





	/**
	 * Key type codes sent as the key-type byte of WorkKeyUpdate.
	 */
	public final int WORK_KEY_PIN=0x41;
	public final int WORK_KEY_TRK=0x42;
	public final int WORK_KEY_MAC=0x43;
	public final int WORK_KEY_ENC=0x71;
	public final int WORK_KEY_DEC=0x72;	
	
	/**
	 * Request 39 01, body length, key index, key type, key length, the key and a 4-byte check
	 * value. Only 8- or 16-byte keys and exactly four check bytes are accepted; a 16-byte key
	 * gives reqlen 26 and a body length byte of 23.
	 */
	public boolean WorkKeyUpdate(int keyType,int keyInd, byte[] key, byte[] checkval){
		if (key==null||(key.length!=8&&key.length!=16)) {
			Errlog("key length err");
			return false;
		}
		if (checkval==null||checkval.length!=4) {
			Errlog("key length err");
			return false;
		}

		int reqlen = 2+1+1+2+key.length+checkval.length;
		int offset=0;
		byte[] cmdbuffer = new byte[reqlen];
		cmdbuffer[offset++]=0x39;
		cmdbuffer[offset++]=0x01;
		cmdbuffer[offset++]=(byte)(reqlen-3);
		cmdbuffer[offset++]=(byte)(keyInd&0xff);
		cmdbuffer[offset++]=(byte)(keyType&0xff);
		cmdbuffer[offset++]=(byte)(key.length&0xff);
		System.arraycopy(key, 0, cmdbuffer, offset, key.length);
		offset+=key.length;
		System.arraycopy(checkval, 0, cmdbuffer, offset, checkval.length);
		offset+=checkval.length;

		if (oss==null) {
			Errlog("device not ready!");
			return false;
		}
		
		if (!sendCmdData(cmdbuffer,DEFAULT_TERM_TIMEOUT)) {
			Errlog("send cmd data err!");
			return false;
		}

		byte[] data =recvCmdData(DEFAULT_HOST_TIMEOUT);
		if (data==null) {
			Errlog("recv cmd data err!");
			return false;
		}
		offset=0;
		if (!(data[0]==0x39&&data[1]==0x01)) {
			Errlog("cmd head err!");
			return false;
		}
		offset+=2;
		if (data.length<3) {
			Errlog("cmd data rlen err!["+data.length+"]");
				return false;
		}
		int retcode = data[offset++]&0xff;
		if (retcode!=OP_RET_OK) {
			Errlog("cmd retcode err!["+retcode+"]");
			return false;
		}
		
		return true;
	}

	//主密钥更新
	public boolean MKeyUpdate(int keyInd, byte[] key, byte[] checkval){
		if (oss==null) {
			Errlog("device not ready!");
			return false;
		}

		if (key==null||(key.length!=8&&key.length!=16)) {
			Errlog("key length err");
			return false;
		}
		if (checkval==null||checkval.length!=4) {
			Errlog("checkval length err");
			return false;
		}
		int reqlen = 2+1+2+key.length+checkval.length;
		int offset=0;
		byte[] cmdbuffer = new byte[reqlen];
		cmdbuffer[offset++]=0x00;
		cmdbuffer[offset++]=0x01;
		cmdbuffer[offset++]=(byte)(reqlen-3);
		cmdbuffer[offset++]=(byte)(keyInd&0xff);
		cmdbuffer[offset++]=(byte)(key.length&0xff);
		System.arraycopy(key, 0, cmdbuffer, offset, key.length);
		offset+=key.length;
		System.arraycopy(checkval, 0, cmdbuffer, offset, checkval.length);
		offset+=checkval.length;

		if (!sendCmdData(cmdbuffer,DEFAULT_TERM_TIMEOUT)) {
			Errlog("send cmd data err!");
			return false;
		}

		byte[] data =recvCmdData(DEFAULT_HOST_TIMEOUT);
		if (data==null) {
			Errlog("recv cmd data err!");
			return false;
		}
		offset=0;
		if (!(data[0]==0x00&&data[1]==0x01)) {
			Errlog("cmd head err!");
			return false;
		}
		offset+=2;
		if (data.length<3) {
			Errlog("cmd data rlen err!["+data.length+"]");
				return false;
		}
		int retcode = data[offset++]&0xff;
		if (retcode!=OP_RET_OK) {
			Errlog("cmd retcode err!["+retcode+"]");
			return false;
		}
		return true;
	}
	
	
	/**
	 * Accepts 8 to 16 characters, packs them two per byte as BCD, appending F when the count is
	 * odd, then pads with 0xFF on the right to 8 bytes, so 123456789 becomes 12 34 56 78 9F FF FF
	 * FF. The request is always 11 bytes: 00 02, the length 8 and the packed id.
	 */
	public boolean WriteTermId(String termId){
		if (termId==null||termId.length()<8||termId.length()>16) {
			Errlog("term id len err!");
			return false;
		}

		byte[] termIdbytes=null;
		if ((termId.length()%2)!=0) {
			termIdbytes = toBcdBytes(termId+"F");
		}else{
			termIdbytes = toBcdBytes(termId);
		}
		if (termIdbytes==null) {
			Errlog("term id err!");
			return false;
		}
		termIdbytes = fillbytes(termIdbytes, (byte)0xff, 8, false);

		int reqlen=11;
		byte[] cmdbuffer = new byte[reqlen];
		int offset=0;

		cmdbuffer[offset++]=0x00;
		cmdbuffer[offset++]=0x02;
		cmdbuffer[offset++]=(byte)(termIdbytes.length&0xff);
		System.arraycopy(termIdbytes, 0, cmdbuffer, offset, termIdbytes.length);
		offset+=termIdbytes.length;	

		if (oss==null) {
			Errlog("device not ready!");
			return false;
		}
		
		if (!sendCmdData(cmdbuffer,DEFAULT_TERM_TIMEOUT)) {
			Errlog("send cmd data err!");
			return false;
		}

		byte[] data =recvCmdData(DEFAULT_HOST_TIMEOUT);
		if (data==null) {
			Errlog("recv cmd data err!");
			return false;
		}
		offset=0;
		if (!(data[0]==0x00&&data[1]==0x02)) {
			Errlog("cmd head err!");
			return false;
		}
		offset+=2;
		if (data.length<3) {
			Errlog("cmd data rlen err!["+data.length+"]");
				return false;
		}
		int retcode = data[offset++]&0xff;
		if (retcode!=OP_RET_OK) {
			Errlog("cmd retcode err!["+retcode+"]");
			return false;
		}
		return true;
	}
	
	
	/**
	 * Sends 00 03 and, after the acknowledgement, waits up to timeouts plus five seconds for the
	 * device to report a status; nothing beyond the status is read.
	 */
	public boolean InputWTermId(int timeouts){
		if (oss==null) {
			Errlog("device not ready!");
			return false;
		}
		
		if (!sendCmdData(new byte[]{0x00,0x03}, timeouts)) {
			Errlog("send cmd data err!");
			return false;
		}

		if (!recvCmdAckData(0x00,0x03)) {
			return false;
		}

		byte[] data =recvCmdData(DEFAULT_DELAY_TIMEOUT+timeouts);
		if (data==null) {
			Errlog("recv cmd data err!");
			return false;
		}
		int offset=0;
		if (!(data[0]==0x00&&data[1]==0x03)) {
			Errlog("cmd head err!");
			return false;
		}
		offset+=2;
		if (data.length<3) {
			Errlog("cmd data rlen err!["+data.length+"]");
				return false;
		}
		int retcode = data[offset++]&0xff;
		if (retcode!=OP_RET_OK) {
			Errlog("cmd retcode err!["+retcode+"]");
			return false;
		}
		return true;
	}

	
	
	
	
	/**
	 * Mode codes sent as the flag byte of command 0x40.
	 */
	public static final int DES_ENC=1;
	public static final int DES_DEC=2;
	/**
	 * Request 40, mode, key index, data length and data, with the length byte keeping only the low
	 * eight bits. The reply's result bytes, 1 to 127 since their length byte is read signed, are
	 * copied to the start of the caller's result array, which must be at least that long or the
	 * call fails.
	 */
	public boolean Des(int keyInd,int enctype, byte[] data, byte[] result){
		int reqlen = 2+1+1+ data.length;
		int offset=0;
		byte[] cmdbuffer = new byte[reqlen];
		if (enctype!=DES_ENC&&enctype!=DES_DEC) {
			Errlog("des type err!");
			return false;
		}
		cmdbuffer[offset++]= 0x40;
		cmdbuffer[offset++]=(byte)(enctype&0xff);
		cmdbuffer[offset++]=(byte)(keyInd&0xff);
		cmdbuffer[offset++]=(byte)(data.length&0xff);
		System.arraycopy(data, 0, cmdbuffer, offset, data.length);
		offset+=data.length;

		if (oss==null) {
			Errlog("device not ready!");
			return false;
		}

		if (!sendCmdData(cmdbuffer,DEFAULT_TERM_TIMEOUT)) {
			Errlog("send cmd data err!");
			return false;
		}

		byte[] rspdata =recvCmdData(DEFAULT_HOST_TIMEOUT);
		if (rspdata==null) {
			Errlog("recv cmd data err!");
			return false;
		}
		offset=0;
		if (!(rspdata[0]==0x40&&(rspdata[1]&0xff)==enctype)) {
			Errlog("cmd head err!");
			return false;
		}
		offset+=2;
		if (rspdata.length<3) {
			Errlog("cmd data rlen err!["+rspdata.length+"]");
				return false;
		}
		int retcode = rspdata[offset++]&0xff;
		if (retcode!=OP_RET_OK) {
			Errlog("cmd retcode err!["+retcode+"]");
			return false;
		}
		if (!checkLen(rspdata, offset, 1)) {
			Errlog("cmd data err!");
			return false;
		}
		int resultLen = rspdata[offset++];
		if (resultLen<=0||resultLen>256||!checkLen(rspdata, offset, resultLen)||resultLen>result.length) {
			Errlog("cmd data err!");
			return false;
		}
		System.arraycopy(rspdata, offset,result,0, resultLen);

		return true;
	}	

	/**
	 * MAC method codes sent as the flag byte of command 0x0D.
	 */
	static final int MAC_PBOC=1;
	static final int MAC_X9_9=2;
	static final int MAC_ECB=3;
	static final int MAC_CBC=4;
	/**
	 * Same frame as Des under type 0x0D with the MAC method as flag; the reply must carry exactly
	 * 8 bytes, copied to the start of result.
	 */
	public boolean MAC(int keyInd,int mactype, byte[] data, byte[] result){
		int reqlen = 2+1+1+ data.length;
		int offset=0;
		byte[] cmdbuffer = new byte[reqlen];
		if (mactype!=MAC_PBOC&&mactype!=MAC_X9_9&&mactype!=MAC_ECB&&mactype!=MAC_CBC) {
			Errlog("mac type err!");
			return false;
		}
		cmdbuffer[offset++]= 0x0D;
		cmdbuffer[offset++]=(byte)(mactype&0xff);
		cmdbuffer[offset++]=(byte)(keyInd&0xff);
		cmdbuffer[offset++]=(byte)(data.length&0xff);
		System.arraycopy(data, 0, cmdbuffer, offset, data.length);
		offset+=data.length;
		if (oss==null) {
			Errlog("device not ready!");
			return false;
		}



		if (!sendCmdData(cmdbuffer,DEFAULT_TERM_TIMEOUT)) {
			Errlog("send cmd data err!");
			return false;
		}

		byte[] rspdata =recvCmdData(DEFAULT_HOST_TIMEOUT);
		if (rspdata==null) {
			Errlog("recv cmd data err!");
			return false;
		}
		offset=0;
		if (!(rspdata[0]==0x0D&&(rspdata[1]&0xff)==mactype)) {
			Errlog("cmd head err!");
			return false;
		}
		offset+=2;
		if (rspdata.length<3) {
			Errlog("cmd data rlen err!["+rspdata.length+"]");
				return false;
		}
		int retcode = rspdata[offset++]&0xff;
		if (retcode!=OP_RET_OK) {
			Errlog("cmd retcode err!["+retcode+"]");
			return false;
		}
		if (!checkLen(rspdata, offset, 1)) {
			Errlog("cmd data err!");
			return false;
		}
		int resultLen = rspdata[offset++];
		if (resultLen!=8||!checkLen(rspdata, offset, resultLen)||resultLen>result.length) {
			Errlog("cmd data err!");
			return false;
		}
		System.arraycopy(rspdata, offset,result,0, resultLen);
		return true;
	}


	/**
	 * Sends the last remembered command type with flag 00, then zeroes lastReqDat[1] so that an
	 * idle recvCmdData loop stops with null. No reply is read, and before any command has been
	 * sent the type byte is 0.
	 */
	public boolean CannelOp(){
		if (oss==null) {
			return false;
		}
		byte[] reqdata =new byte[2];
		reqdata[0]=lastReqDat[0];
		reqdata[1]=0x00;//取消上一条命令
		if (!sendCmdData(reqdata,DEFAULT_TERM_TIMEOUT)) {
			return false;
		}
		lastReqDat[1]=0;
		return true;
	}

	/**
	 * Attempts an orderly unlink, then closes the link whatever the outcome; the result only tells
	 * whether the unlink succeeded.
	 */
	public boolean CloseSpp(){
		if (!UnLinkPay()) {
			stopPayService();
			return false;
		}
		stopPayService();
		return true;
	}

	/**
	 * Request 01 01, flag, length and the GBK password. The acknowledgement is expected only when
	 * flag is 1; otherwise the final reply is read directly, within timeouts plus five seconds.
	 */
	public boolean LinkPay(String numpwd,int flag,int timeouts){
		byte[] msgbyts=null;
		try {
			msgbyts=numpwd.getBytes("GBK");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			Errlog("pwd encode err!");
			return false;
		}

		byte[] cmdbuffer = new byte[4+msgbyts.length];
		int offset=0;
		cmdbuffer[offset++]= 0x01;
		cmdbuffer[offset++]= 0x01;
		cmdbuffer[offset++]= (byte)(flag&0xff);
		cmdbuffer[offset++]=(byte) (msgbyts.length&0xff);
		System.arraycopy(msgbyts, 0, cmdbuffer, offset, msgbyts.length);

		if (oss==null) {
			Errlog("device not ready!");
			return false;
		}
		
		if (!sendCmdData(cmdbuffer, timeouts)) {
			Errlog("send cmd data err!");
			return false;
		}
		
		if (flag==1&&!recvCmdAckData(0x01, 0x01)) {
			return false;
		}
		byte[] data =recvCmdData(DEFAULT_DELAY_TIMEOUT+timeouts);
		if (data==null) {
			Errlog("send cmd data err!");
			return false;
		}
		offset=0;
		if (!(data[0]==0x01&&data[1]==0x01)) {
			Errlog("cmd head err!");
			return false;
		}
		offset+=2;
		if (data.length<3) {
			Errlog("cmd data rlen err!["+data.length+"]");
				return false;
		}
		int retcode = data[offset++]&0xff;
		if (retcode!=OP_RET_OK) {
			Errlog("cmd retcode err!["+retcode+"]");
			return false;
		}
		return true;
	}

	/**
	 * Sends 01 02 and treats status 0xFA, not 0x00, as success. The link is closed on success and
	 * when no reply arrives, but kept after a malformed or wrong-status reply.
	 */
	public boolean UnLinkPay(){
		if (oss==null) {
			Errlog("device not ready!");
			return false;
		}
		
		if (!sendCmdData(new byte[]{0x01,0x02}, DEFAULT_TERM_TIMEOUT)) {
			Errlog("send cmd data err!");
			return false;
		}
		
		byte[] data =recvCmdData(DEFAULT_HOST_TIMEOUT);
		if (data==null) {
			stopPayService();
			return false;
		}
		if (data.length<3) {
			Errlog("cmd data rlen err!["+data.length+"]");
			return false;
		}
		int offset=0;
		if (!(data[0]==0x01&&data[1]==0x02)) {
			Errlog("cmd head err!");
			return false;
		}
		offset+=2;
		if (data.length<3) {
			Errlog("cmd data rlen err!["+data.length+"]");
			return false;
		}
		int retcode = data[offset++]&0xff;
		if (retcode!=OP_RET_ACK) {
			Errlog("cmd retcode err!["+retcode+"]");
			return false;
		}
		stopPayService();
		return true;
	}

	
	/**
	 * Turns ASCII hex text into bytes, two characters per byte, so "1A2B" becomes 0x1A 0x2B. An
	 * odd length throws IllegalArgumentException, and a pair Integer.parseInt cannot read in base
	 * 16 throws NumberFormatException; neither is caught by toBcdBytes.
	 */
	private byte[] hex2byte(byte[] b) {   
		if ((b.length % 2) != 0) {
			throw new IllegalArgumentException("长度不是偶数");   
		}
		byte[] b2 = new byte[b.length / 2];   
		for (int n = 0; n < b.length; n += 2) {   
			String item = new String(b, n, 2);   
			b2[n / 2] = (byte) Integer.parseInt(item, 16);   
		}   
		return b2;   
	}   
	/**
	 * Copies length bytes from index and decodes them as GBK; an empty string comes back only if
	 * GBK is unavailable.
	 */
	private String Byte2String(byte[] b,int index,int length){
		byte[] datBytes = new byte[length];
		System.arraycopy(b, index, datBytes, 0, datBytes.length);
		try {
			return new String(datBytes,"GBK");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return "";
	}
	
	/**
	 * Two uppercase hex digits per byte, zero-filled, so 0x0F gives 0F; the BCD track and terminal
	 * id fields are read through this form.
	 */
	private String Byte2HexString(byte[] b,int index,int length){
		StringBuffer hs = new StringBuffer();
		String stmp = "";
		for (int n = index; n < index+length; n++) {
			stmp = (Integer.toHexString(b[n] & 0XFF));
			if (stmp.length() == 1) {
				hs.append("0");
			} 
			hs.append(stmp);
		}
		return hs.toString().toUpperCase();
	}

	/**
	 * True when length bytes starting at offset lie within b. Comparing with b.length - offset
	 * avoids the int overflow offset + length could hit. For a 10-byte array, offset 8 passes with
	 * length 2 and fails with length 3.
	 */
	private boolean checkLen(byte[] b, int offset, int length){
		return offset >= 0 && length >= 0 && offset <= b.length && length <= b.length - offset;
	}

	

	/**
	 * Packs a digit string as BCD by reading it as hex text, so "0123" gives 0x01 0x23; the string
	 * must have an even length.
	 */
	private byte[] toBcdBytes(String sRcv){
		try {
			return hex2byte(sRcv.getBytes("GBK"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return null;
	}	   

	//金额转为右对齐的BCD, 不接受小数点
	private byte[] amountBytes(String amount,int size){
		if (amount==null||amount.length()<=0) {
			return new byte[size];
		}
		if (amount.indexOf(".")>=0) {
			return null;
		}
		// Odd-length amounts get a leading zero first: for size 6, "100" becomes "0100", then 01
		// 00, then 00 00 00 00 01 00.
		byte[] amount_temp = toBcdBytes((amount.length()%2)!=0 ? "0"+amount : amount);
		if (amount_temp==null) {
			return null;
		}
		return fillbytes(amount_temp, (byte)0x00,size, true);
	}

	/**
	 * Pads bts up to the next multiple of bits with bt, at the front when rflag is set and at the
	 * back otherwise, so 6 bytes with bits 8 gain two pad bytes and 9 bytes become 16. A length
	 * already a multiple gives an unchanged copy, except with bits 1, where one pad byte is still
	 * added.
	 */
	private byte[] fillbytes(byte[] bts,byte bt,int bits,boolean rflag){
		int iLen = (bts.length%bits);
		byte[] bRet;
		if (iLen==0&&bits!=1) {
			bRet = new byte[bts.length];
			System.arraycopy(bts, 0, bRet, 0, bts.length);
			return bRet;
		}else{
			iLen=bits-iLen;
			byte[] bSpace = new byte[iLen];
			bRet = new byte[bts.length+iLen];
			for(int i=0;i<iLen;i++){
				bSpace[i] = bt;
			}
			if (rflag) {
				System.arraycopy(bSpace, 0, bRet, 0, bSpace.length);
				System.arraycopy(bts, 0, bRet, bSpace.length, bts.length);	
			}else{
				System.arraycopy(bts, 0, bRet, 0, bts.length);
				System.arraycopy(bSpace, 0, bRet, bts.length, bSpace.length);
			}
			return bRet;
		}
	}


	/**
	 * Connects to the payment head at the given Bluetooth address over RFCOMM. Returns 0 when
	 * connected and started, 1 when pairing was started, -1 when pairing did not start, -2 when
	 * pairing threw, -3 when connecting failed, -4 when there is no adapter. A device that was not
	 * yet bonded is not connected in the same call, so another call is needed once pairing
	 * finishes.
	 */
	public int ConectSpp(String address){
		String SPP_UUID="00001101-0000-1000-8000-00805F9B34FB";

		BluetoothAdapter btAdapt=BluetoothAdapter.getDefaultAdapter();
		if(btAdapt==null){
			return -4;
		}
		UUID uuid = UUID.fromString(SPP_UUID);
		BluetoothDevice btDev = btAdapt.getRemoteDevice(address);

		// An unbonded device has any earlier bond record removed before pairing is requested
		// again.
		if (btDev.getBondState()!= BluetoothDevice.BOND_BONDED) {
			try {
				this.removeBond(btDev.getClass(), btDev);
				if (createBond(btDev.getClass(), btDev)) {	
					return 1;
				}else{
					return -1;
				}
			} catch (Exception e) {
				e.printStackTrace();
				return -2;
			}
		}else if(btDev.getBondState()==BluetoothDevice.BOND_BONDED){
			BluetoothSocket btSocket=null;
			try{
				btSocket = btDev.createRfcommSocketToServiceRecord(uuid);
				btSocket.connect();
				startPayService(btSocket);
				return 0;
			}catch (IOException ioex){
				ioex.printStackTrace();
				try {
					if (btSocket!=null) {
						btSocket.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				try {
					this.removeBond(btDev.getClass(), btDev);	
				} catch (Exception e) {
					e.printStackTrace();
				}
				return -3;
			}
		}
		return -9;
	}




	/**
	 * Invokes BluetoothDevice's createBond by reflection and returns its boolean result; a missing
	 * method or failed call throws to ConectSpp, which returns -2.
	 */
	private boolean createBond(Class btClass, BluetoothDevice btDevice)throws Exception{
		Method createBondMethod = btClass.getMethod("createBond");
		return (Boolean) createBondMethod.invoke(btDevice);
	}

	/**
	 * Reflection counterpart for removeBond; its result is not checked by ConectSpp.
	 */
	private boolean removeBond(Class btClass, BluetoothDevice btDevice)throws Exception{
		Method removeBondMethod = btClass.getMethod("removeBond");
		return (Boolean) removeBondMethod.invoke(btDevice);
	}



	//==================EMV==================
	public boolean PBOCDownloadPar(int type,byte[] tlvdata){
		int tlen = 2+tlvdata.length+1;
		byte[] cmdbuffer = new byte[7+tlvdata.length];
		int offset=0;
		cmdbuffer[offset++]=0x24;
		cmdbuffer[offset++]=0x01;
		cmdbuffer[offset++]=(byte)((tlen&0xFF00)>>8);
		cmdbuffer[offset++]=(byte)(tlen&0xff);
		cmdbuffer[offset++]=(byte)type;
		cmdbuffer[offset++]=(byte)((tlvdata.length&0xFF00)>>8);
		cmdbuffer[offset++]=(byte)(tlvdata.length&0xff);
		System.arraycopy(tlvdata, 0, cmdbuffer, offset, tlvdata.length);

		if (oss==null) {
			Errlog("device not ready!");
			return false;
		}
		
		if (!sendCmdData(cmdbuffer, DEFAULT_TERM_TIMEOUT)) {
			Errlog("send cmd data err!");
			return false;
		}
		
		byte[] data =recvCmdData(DEFAULT_HOST_TIMEOUT);
		if (data==null) {
			Errlog("send cmd data err!");
			return false;
		}
		offset=0;
		if (!(data[0]==0x24&&data[1]==0x01)) {
			Errlog("cmd head err!");
			return false;
		}
		offset+=2;
		if (data.length<3) {
			Errlog("cmd data rlen err!["+data.length+"]");
				return false;
		}
		int retcode = data[offset++]&0xff;
		if (retcode!=OP_RET_OK) {
			Errlog("cmd retcode err!["+retcode+"]");
			return false;
		}
		return true;
	}

	/**
	 * Asks the device for a card read under transaction type ictranstype with track format
	 * enctype. After the status come a length byte and a mode byte, the mode kept in ICMagMode for
	 * GetICMagMode, then the track fields laid out as in InputMagCtrl.
	 */
	public boolean InputMagOrIC(int ictranstype, int timeouts,int enctype){
		EncTrkDats=null;
		if (enctype!=MAG_ENC_TYPE1&&enctype!=MAG_ENC_TYPE2) {
			Errlog("enc type err!");
			return false;
		}
		if (oss==null) {
			Errlog("device not ready!");
			return false;
		}
		if (!sendCmdData(new byte[]{0x24,0x02,(byte)ictranstype,(byte)enctype}, timeouts)) {
			Errlog("send cmd data err!");
			return false;
		}

		if (!recvCmdAckData(0x24,0x02)) {
			return false;
		}

		byte[] data =recvCmdData(DEFAULT_DELAY_TIMEOUT+timeouts);
		if (data==null) {
			Errlog("recv cmd data err!");
			return false;
		}
		int offset=0;
		if (!(data[0]==0x24&&(data[1]&0xff)==0x02)) {
			Errlog("cmd head err!");
			return false;
		}
		offset+=2;
		if (data.length<3) {
			Errlog("cmd data rlen err!["+data.length+"]");
				return false;
		}
		int retcode = data[offset++]&0xff;
		if (retcode!=OP_RET_OK) {
			Errlog("cmd retcode err!["+retcode+"]");
			return false;
		}
		if (!checkLen(data, offset, 2)) {
			Errlog("cmd data err!");
			return false;
		}
		int datLen = data[offset++];
		int proType = data[offset++];
		ICMagMode=proType;
		if (MAG_ENC_TYPE2==enctype) {
			Trk2Str="";
			Trk3Str="";
			if (!checkLen(data, offset, 2)) {
				Errlog("cmd data err!");
				return false;
			}
			int trk2 = data[offset++]&0xff;
			int trk3 = data[offset++]&0xff;
			if (!checkLen(data, offset, (trk2+1)/2+(trk3+1)/2)) {
				Errlog("cmd data err!");
				return false;
			}


			int acslen = 0;
			int bcdlen = 0;


			acslen = trk2;
			if (acslen>0) {
				if ((acslen%2)!=0) {
					bcdlen = (acslen+1)/2;
				}else{
					bcdlen = acslen/2;
				}
				String trk2str = Byte2HexString(data, offset, bcdlen);
				offset+=bcdlen;
				Trk2Str = trk2str.substring(0, acslen);
			}

			acslen = trk3;
			if (acslen>0) {
				if ((acslen%2)!=0) {
					bcdlen = (acslen+1)/2;
				}else{
					bcdlen = acslen/2;
				}
				String trk3str = Byte2HexString(data, offset, bcdlen);
				offset+=bcdlen;
				Trk3Str = trk3str.substring(0, acslen);
			}


		} else{
			if (!checkLen(data, offset, 1)) {
				Errlog("cmd data err!");
				return false;
			}
			int encLen = data[offset++];
			if (encLen<=0||encLen>=256||!checkLen(data, offset, encLen)) {
				Errlog("cmd data err!");
				return false;
			}
			//加密磁道数据
			EncTrkDats=new byte[encLen];
			System.arraycopy(data, offset, EncTrkDats, 0, EncTrkDats.length);
		}

		return true;
	}

	/**
	 * Starts a PBOC transaction: 24 03, transaction type, track format and a 6-byte right-aligned
	 * BCD amount, so 12345 is sent as 00 00 00 01 23 45. After the acknowledgement the final reply
	 * goes through pbocResult, which also notifies the listener.
	 */
	public boolean PBOCBegin(int ictranstype,String amount,int timeouts,int enctype){
		byte[] amount_temp = amountBytes(amount, 6);
		if (amount_temp==null) {
			Errlog("amount err!");
			return false;
		}

		byte[] cmdbuffer = new byte[4+amount_temp.length];
		cmdbuffer[0]=0x24;
		cmdbuffer[1]=0x03;
		cmdbuffer[2]=(byte)(ictranstype&0xff);
		cmdbuffer[3]=(byte)(enctype&0xff);
		System.arraycopy(amount_temp, 0, cmdbuffer, 4,amount_temp.length);

		if (oss==null) {
			Errlog("device not ready!");
			return false;
		}
		if (!sendCmdData(cmdbuffer, timeouts)) {
			Errlog("send cmd data err!");
			return false;
		}
		if (!recvCmdAckData(0x24,0x03)) {
			return false;
		}
		return pbocResult(recvCmdData(DEFAULT_DELAY_TIMEOUT+timeouts), 0x03);
	}
	
	public boolean PBOCGetTags(byte[] taglist){
		return pbocRequest(0x04, taglist);
	}
	
	public boolean PBOCProcess(byte[] tlvdata){
		return pbocRequest(0x05, tlvdata);
	}

	//发送 24 cmdFlag LH LL dat 并接收应答
	private boolean pbocRequest(int cmdFlag,byte[] dat){
		byte[] cmdbuffer = new byte[4+dat.length];
		cmdbuffer[0]=0x24;
		cmdbuffer[1]=(byte)cmdFlag;
		cmdbuffer[2]=(byte)((dat.length&0xFF00)>>8);
		cmdbuffer[3]=(byte)(dat.length&0xff);
		System.arraycopy(dat, 0, cmdbuffer, 4, dat.length);

		if (oss==null) {
			Errlog("device not ready!");
			return false;
		}
		if (!sendCmdData(cmdbuffer, DEFAULT_TERM_TIMEOUT)) {
			Errlog("send cmd data err!");
			return false;
		}
		return pbocResult(recvCmdData(DEFAULT_HOST_TIMEOUT), cmdFlag);
	}

	//检查PBOC应答 24 cmdFlag RET LH LL tlv, 并交给监听者
	private boolean pbocResult(byte[] data,int cmdFlag){
		if (data==null) {
			Errlog("recv cmd data err!");
			return false;
		}
		if (!(data[0]==0x24&&data[1]==cmdFlag)) {
			Errlog("cmd head err!");
			return false;
		}
		if (data.length<3) {
			Errlog("cmd data rlen err!["+data.length+"]");
			return false;
		}
		int retcode = data[2]&0xff;
		BTPayEvent event = new BTPayEvent();
		event.evtId = data[0];
		event.extId = data[1];
		if (checkLen(data, 3, 2)) {
			int tlvLen = ((data[3]&0xff)<<8)+(data[4]&0xff);
			if (!checkLen(data, 5, tlvLen)) {
				Errlog("cmd data err!");
				return false;
			}
			event.evtData = new byte[tlvLen];
			System.arraycopy(data, 5, event.evtData, 0, tlvLen);
		}
		if (payListener!=null) {
			payListener.onResult(retcode==OP_RET_OK?0:-1, retcode, event);
		}
		if (retcode!=OP_RET_OK) {
			Errlog("cmd retcode err!["+retcode+"]");
			return false;
		}
		return true;
	}
	
	
	
	
	
}

/*
 * Declares payment-device operations: linking, master and work key loading, DES and MAC, text
 * display, card and PIN input, terminal id, and PBOC chip steps. Most commands return only a
 * boolean, while separate getters such as getCardNoString, getPinString or getTermIdString expose
 * values. setLastError and getLastError keep an error code across calls, and setResponseListener
 * registers the callback that gets results.
 */
package com.evvorio.takepaysdk;

public interface IBTPayService {
	
    public static final int DES_ENC = 1;
    public static final int DES_DEC = 2;
    
    /**
     * Work-key type codes: PIN, track and MAC are consecutive (0x41 to 0x43), while encrypt and
     * decrypt are 0x71 and 0x72.
     */
    public static final int WORK_KEY_PIN = 0x41;
    public static final int WORK_KEY_TRK = 0x42;
    public static final int WORK_KEY_MAC = 0x43;
    public static final int WORK_KEY_ENC = 0x71;
    public static final int WORK_KEY_DEC = 0x72;
    
    public static final int MAG_ENC_TYPE1 = 2;
    public static final int MAG_ENC_TYPE2 = 3;
    
    public static final int MAC_PBOC = 1;
    public static final int MAC_X9_9 = 2;
    public static final int MAC_ECB = 3;
    public static final int MAC_CBC = 4;
    
    /**
     * IC_OP values choose add or delete; IC_PAR values are distinct single bits (0x10 to 0x80), so
     * several fit OR-ed in one int without overlap.
     */
    public static final int IC_OP_ADD = 1;
    public static final int IC_OP_DEL = 2;
    public static final int IC_PAR_CA = 0x10;
    public static final int IC_PAR_AID = 0x20;
    public static final int IC_PAR_BL = 0x40;
    public static final int IC_PAR_WL = 0x80;

	
	
	public boolean CannelOp();  
    public boolean UnLinkPay();   
    /**
     * isLinked and the three last-error methods match IBTDevManage's signatures exactly, so a
     * class implementing both interfaces meets each with one method.
     */
    public boolean isLinked();  
    public void setLastError(int nLastError);
    public int getLastError();
    public String getLastErrorMsg();
    public String getVersionString();    
    public boolean GetVersion();      
    public boolean Des(int nKeyType,int nCalc ,byte[] pIn ,byte[] pOut);
    public boolean MAC(int nKeyType,int nCalc ,byte[] pIn ,byte[] pOut);
    public boolean WorkKeyUpdate(int nKeyType,int nIndex ,byte[] key ,byte[] chk);
    public boolean MKeyUpdate(int nIndex ,byte[] key ,byte[] chk);
    public String getTermIdString();
    public boolean GetTermId();
    public boolean LinkPay(String strSerial,int nBps,int nTimeOut);
    public boolean MShowInit();
    public boolean MShow(String strText,int nTimeOut);
    public boolean MShowCtrl(String strText,int nLine);
    public boolean MShowUpdate(String strLine1,String strLine2, String strLine3);
    public String getCardNoString();
    public String getTrk2String();
    public String getTrk3String();
    public byte[] getEncTrkDat();
    public byte[] getEncPinDat();
    public String getPinString();
    public int getKeyVal();
    public boolean InputMag(int nAmount , int nTimeOut);
    public boolean InputMagCtrl(int nAmount , int nTimeOut , int nCtrl);
    public boolean InputPasswd(int nMinLen , int nMaxLen , int nFlags , int nTimeOut);
    public boolean InputPayPasswd(int nMinLen , int nMaxLen ,int nTimeOut,String strCardNo,String strAmount,int nFlags);
    public boolean WriteTermId(String strTermID);

    public boolean InputWTermId(int nTimeOut);

    /**
     * The final on pPar binds no implementation and would not stop the array's contents from
     * changing anyway.
     */
    public boolean PBOCDownloadPar(int nType , final byte[] pPar);

    public int GetICMagMode();
    
    public boolean InputMagOrIC(int nAmount , int nTimeOut , int nCtrl);

    public boolean PBOCBegin(int apptType , String strAmount , int nTimeOut , int nArqc);

    public boolean PBOCGetTags(byte[] pTags);

    public boolean PBOCProcess(final byte[] strARPC);

    public void setResponseListener(BTPayResponseListener listener);
}

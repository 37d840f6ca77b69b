/*
 * Device link control (connect, close, link check) plus a stored last-error code and message.
 */
package com.evvorio.takepaysdk;

public interface IBTDevManage {

    public boolean isLinked();  
    public void setLastError(int nLastError);
    public int getLastError();
    public String getLastErrorMsg();
    
    public boolean CloseSpp();

    public int ConectSpp(String address);
}

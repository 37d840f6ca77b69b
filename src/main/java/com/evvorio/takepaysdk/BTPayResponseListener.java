/*
 * Callback receiving an error code, a result code and an event.
 */
package com.evvorio.takepaysdk;

public interface BTPayResponseListener {
    public abstract void onResult(int nErrCode , int nResCode , BTPayEvent event);
}

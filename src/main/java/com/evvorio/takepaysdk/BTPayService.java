/*
 * Static access point: both getters hand out one shared instance, created when the class loads.
 */
package com.evvorio.takepaysdk;

public class BTPayService{
    public static IBTPayService getPayService(){
    	return singleService;
    };
    
    public static IBTDevManage getDevManage(){
    	return singleService;
    };
    
    private static BTPayServiceImpl singleService = new BTPayServiceImpl();
}

/*
 * Holds a push notification token for a device, with constants for the platform type and for the
 * all and none authorization values.
 */
package com.lanvilia.android.model;

public class IQIUserPushToken {
	
	public final static int IQIUserPushTypeApple = 1; 
	public final static int IQIUserPushTypeAndroid = 2;
	
	public final static int IQIUserPushAuthorizationAll = 255;
	public final static int IQIUserPushAuthorizationNone = 0;
	
	public String device_id;        
	
	public String token;        
	
	/**
	 * Holds one of the two platform type constants above.
	 */
	public int type; 
	
	public int authorization;

}

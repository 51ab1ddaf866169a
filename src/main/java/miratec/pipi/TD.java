/*
 * Holds shared integer codes for returned values, request codes and BLE connection callback
 * results, plus two static flags.
 */
package miratec.pipi;

public class TD {


	// Returned value
	public static final int RSSI_Res_LostConnect = -2;

	public static final int Con_BackPrePage_None = -1;
	
	// REQ Code
	public static final int RQC_EnableBT = 1;
	public static final int RQC_Permission = 2;
	public static final int RQC_Camera = 3;
	public static final int RQC_Photo = 4;


	// 1. BLE Connection 中的 回調值
	public static final int OCS_Res_DescriptorFailed = 4;
	public static final int OCS_Res_ConnectedWaitDes = 5;
	public static final int OCS_Res_ConnectedDesWrote = 6;
	public static final int OCS_Res_RequestConnecting = 7;
	public static final int OCS_Res_Disconnected_133 =8;


	/**
	 * These flags are not final, so any code can change them at runtime; the values here are only
	 * defaults.
	 */
	public static boolean ShowDebugMessage = false;
	public static boolean HideOffline = true;

}

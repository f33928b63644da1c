/*
 * Defines string constants only, with no logic or state besides the reassignable TAG. They fall
 * into groups: preference keys, dotted broadcast action names with short extra-key strings beside
 * them, object and method names in the UNITY_RECEIVE_OBJECT block, command words, and connection
 * field keys. Each value counts by its exact text, so renaming a constant is harmless but editing
 * its string changes what any matching sender or reader sees.
 */
package com.fenlanex.testaar;

public class Consts {
	
	//PREFERENCES
	public static final String PACKAGE = "package";
	public static final String KIOSK_PASS = "kiosk_pass";
	public static final String DS_PREFS = "DS_prefs";
	
	//BROADCAST MESSAGES
	public static final String Connect_State = "com.vivemedialab.CONNECT.STATE";
	public static final String Connect_State_Extra = "STATE";
	public static final String Device_Number = "com.vivemedialab.DEVICE.NUMBER";
	public static final String Device_Number_Extra = "NUMBER";

	public static final String WTC_START_MESSAGE = "com.vivemedialab.WTC.START";
	public static final String WTC_DOWNLOAD_PROGRESS = "com.vivemedialab.WTC.DOWNLOAD_PROGRESS";
	public static final String WTC_SCENE = "wtcscene";
	public static final String WTC_FILE = "com.vivemedialab.WTC.FILE";
	public static final String WTC_LASTMODIFIEDDATE = "lastmodifieddate";
	public static final String WTC_UNINSTALL_SUCCESS = "com.vivemedialab.WTC.UNINSTALL_SUCCESS";

	public static final String APP_LIST_COMMAND = "com.vivemedialab.APPLIST";
	public static final String COMMAND = "command";

	public static final String UNITY_RECEIVE_OBJECT = "AllObjectControl";
	public static final String UPDATE_APPLIST = "UpdateAppList";
	public static final String UPDATE_APPLIST_STATUS = "UpdateCourseStatus";
	public static final String UPDATE_APPLIST_ICON = "UpdateAppListIcon";
	public static final String UPDATE_DISPLAY = "UpdateDisplay";
	public static final String UPDATE_MODE = "UpdateMode";

	//DOWNLOADING COMMANDS
	public static final String APP_LIST_JSON = "app_list_json";
	public static final String APP_LIST_JSON_FILENAME = "app_list_json_filename";
	public static final String DISPLAY_JSON = "display_json";
	
	/**
	 * These command words are plain lowercase strings; any comparison against them is exact and
	 * case-sensitive, so a mismatch in case or spelling matches nothing.
	 */
	public static final String COMMAND_MODE_CHANGE = "mode_change";
	public static final String COMMAND_DOWNLOAD = "download";
	public static final String COMMAND_UNINSTALL = "uninstall";
	public static final String COMMAND_UPDATE_LIST = "update_list";
	public static final String COMMAND_UPDATE_ICON = "update_icon";
	public static final String COMMAND_DOWNLOAD_CANCEL = "cancel";
	public static final String COMMAND_UPDATE_KIOSK_PASS = "update_kiosk_pass";
	public static final String COMMAND_UPDATE_STATUS = "update_status";
	public static final String COMMAND_UPDATE_DISPLAY = "update_display";

	public static final String JSON = "json";
	public static final String PROGRESS = "progress";

	public static final String CMS_URL = "url";
	public static final String FTP_USER = "user";
	public static final String PASSWORD = "pass";
	public static final String FTP_PORT = "port";

	/**
	 * TAG is public static but not final, so any code can reassign it at runtime and later readers
	 * get the new value.
	 */
	public static String TAG = "DScene";

	public static final String UNITY_PREFS = "com.vivemedialab.defaultscene.v2.playerprefs";

	public static final String NAME = "name";
	public static final String MODE = "mode";

	public static final String ACTION_MESSAGE = "com.vivemedialab.customizeteach.ACTION";
	public static final String ACTION_EXTRA = "action_number";
	public static final String DSId = "DSId";
	public static final String DSId_Generic = "generic";

	//MINI LAUNCHER
	public static final String MINILAUNCHER_PACKAGE_NAME = "com.vivemedialab.minilauncher";
	/**
	 * This value is the package name above plus ".PlayerReceiver", so changing
	 * MINILAUNCHER_PACKAGE_NAME also requires editing this string by hand to keep them consistent.
	 */
	public static final String MINILAUNCHER_RECEIVER_NAME = "com.vivemedialab.minilauncher.PlayerReceiver";
	public static final String STATUS = "status";
}

/*
 * Holds the string keys that components attach as boolean extras to Statics.BROADCAST_VPN_STATE
 * local broadcasts. A receiver acts only on the keys it checks, so the sender and the receiver
 * must use the same field for a command to arrive.
 */
package site.dorrano.core;

public class BroadcastNames {

    public  static  String LoadMainUI = "LoadMainUI";
    public  static  String LoadLoginUI = "LoadLoginUI";
    public  static  String CheckConnected = "checkConnected";
    public  static  String StopVPN = "StopVPN";
    public  static  String ForceStopVPN = "ForceStopVPN";
    public  static  String RmForceStopVPN = "RmForceStopVPN";
    public  static  String AutoReconnect = "AutoReconnect";
    public  static  String SetDisconnected = "setDisconnected";
    public  static  String SetSupportLink = "SetSupportLink";
    public  static  String StartKillSwitch = "StartKillSwitch";
    public  static  String StartTimer = "StartTimer";
    public  static  String StopTimer = "StopTimer";
    public  static  String UpdateTimer = "UpdateTimer";
}

/*
 * Callbacks for connecting, server close, and data arriving as packet or text.
 */
package cn.com.selnotix.notification;

public interface IMRouterNotifyInterface {
	public void OnConnected();
	public void OnServerClose();
	public void OnDataArrived(CmdPacket rCmdPacket);
	public void OnDataArrived(String strData);
}

/*
 * Keeps command attributes in a map and reads or writes them as text shaped like
 * <name=value><name=value>. SocketHeartThread builds outgoing commands with putAttrib before
 * sending them, and SocketInputThread parses each incoming payload through the String constructor.
 */
package cn.com.selnotix.pushnotice;

import cn.com.selnotix.notification.CmdPacket;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class CmdEntity {
	private HashMap<String, Object> hmData  = new HashMap<String, Object>();
	public CmdEntity(){
	}
	/**
	 * Conversion goes through the packet's text, so every value arrives as a String.
	 */
	public CmdEntity(CmdPacket rCmdPacket){
		setString(rCmdPacket.getString());
	}
	public CmdEntity(final String strData){
		setString(strData);
	}
	public void setString(final String strData){
		// Empty input leaves the map unchanged, and a null argument throws at isEmpty.
		if (false == strData.isEmpty()){
			hmData.clear();

			int nBegin;
			int nEnd;
			int nIndex;
			final int nLength = strData.length();
			// Each pass reads '<', a name up to the first '=', then a value up to the next '>'. So
			// names cannot hold '=' and values cannot hold '>'. Malformed or trailing text ends
			// parsing with earlier pairs kept.
			for (nIndex = 0; nIndex <= nLength; nIndex++){
				nBegin = nIndex;
				if (nIndex >= nLength){
					return;
				}
				if (false == strData.substring(nIndex, nIndex + 1).equals("<")){
					return;
				}
				while (nIndex < nLength && false == strData.substring(nIndex, nIndex + 1).equals("=")){
					nIndex++;
				}
				final String strName = strData.substring(nBegin + 1, nIndex);
				if (nIndex >= nLength){
					return;
				}
				if (false == strData.substring(nIndex, nIndex + 1).equals("=")){
					return;
				}
				nBegin = nIndex + 1;
				while (nIndex < nLength && false == strData.substring(nIndex, nIndex + 1).equals(">")){
					nIndex++;
				}
				if (nIndex >= nLength){
					return;
				}
				if (false == strData.substring(nIndex, nIndex + 1).equals(">")){
					return;
				}
				nEnd = nIndex;
				final String strValue = strData.substring(nBegin, nEnd);
				putAttrib(strName, strValue);
			} // for
		}
	}
	/**
	 * Order follows HashMap iteration, so it can differ from the order attributes were put.
	 */
	public String getString(){
		String strData = "";
		for (Iterator<Map.Entry<String, Object>> it = hmData.entrySet().iterator(); it.hasNext();){
			Map.Entry<String, Object> entry = it.next();
			strData += "<";
			strData += entry.getKey();
			strData += "=";
			strData += entry.getValue();
			strData += ">";
		}
		return strData;
	}
	public void putAttrib(final String strName, final Object rValue){
		hmData.put(strName, rValue);
	}
	public Object getAttrib(final String strName){
		return hmData.get(strName);
	}
	public long getAttribUL(final String strName){
		// Throws NullPointerException when the key is absent, and the value must fit an int.
		return Integer.parseInt(hmData.get(strName).toString());
	}
	public String getAttribStr(final String strName){
		return hmData.get(strName).toString();
	}
}

/*
 * Holds one command as a map of named attributes and converts it to and from text shaped like
 * <name=value><name=value>. setString replaces the map by parsing such text, getString writes the
 * map back out, and the attribute methods read or write single entries.
 */
package cn.com.selnotix.notification;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class CmdPacket {
	private HashMap<String, Object> hmData  = new HashMap<String, Object>();
	public CmdPacket(){
	}
	/**
	 * Copies by serializing the source and parsing the text again, so every value in the copy is a
	 * String.
	 */
	public CmdPacket(CmdPacket rCmdPacket){
		setString(rCmdPacket.getString());
	}
	public CmdPacket(final String strData){
		setString(strData);
	}
	public void setString(final String strData){
		// Empty input leaves the current map as it was; only non-empty input clears it before
		// parsing.
		if (false == strData.isEmpty()){
			hmData.clear();

			int nBegin;
			int nEnd;
			int nIndex;
			final int nLength = strData.length();
			// Parses pairs in turn and stops silently at the first segment that is not a complete
			// <name=value>, keeping pairs already stored; "<cmd=LIFE><a=1>x" stores cmd and a,
			// then returns at x. A repeated name keeps its last value.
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
	public String getString(){
		String strData = "";
		// Entries come out in HashMap order, not in the order they were put.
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
		// An absent key throws NullPointerException, and the value must parse as an int.
		return Integer.parseInt(hmData.get(strName).toString());
	}
	public String getAttribStr(final String strName){
		return hmData.get(strName).toString();
	}
}

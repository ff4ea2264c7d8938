/*
 * Holds the journal name and type an event callback passes to sendData.
 */
package com.galrirex.analysis;

class CounterData 
{
	public String journalName;
	public String journalType;
}

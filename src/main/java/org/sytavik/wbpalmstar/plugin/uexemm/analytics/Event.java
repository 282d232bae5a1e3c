package org.sytavik.wbpalmstar.plugin.uexemm.analytics;

/**
 * One timed event of beginEvent/endEvent.
 */
public class Event {
	/** The record type, 3 for a timed event. */
	public int m_type;
	/** When the latest beginEvent came, in milliseconds. */
	public long m_beginTime_int;
	public int m_clickNum;
	/** Seconds from the latest beginEvent to endEvent. */
	public long m_totalTime;
	/** The attributes as "key:value,key:value". */
	public String m_dict;
}

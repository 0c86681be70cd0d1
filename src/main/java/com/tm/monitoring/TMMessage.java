package com.tm.monitoring;

/**
 * A part of the Monitor that reports records under a name and format version.
 */
public interface TMMessage {
	String getName();

	String getFormatVersion();

	CallBack getCallBack();
}

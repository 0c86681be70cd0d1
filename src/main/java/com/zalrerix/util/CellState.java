/*
 * Keeps a snapshot of the serving cell (cell key, lac, status, roaming) that can be compared,
 * hashed, refreshed in place and printed as a pipe-separated line. Separately, describeCell builds
 * a semicolon-separated description of the current cell from the telephony manager.
 */
package com.zalrerix.util;

import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import com.tm.monitoring.Monitor;

public final class CellState {
	public CellLocationKey cellKey;
	public Integer lac;
	
	public int status;
	public boolean roaming;
	
	public CellState() {
		// A new snapshot starts with an empty key, lac 0, status 0 and not roaming, so equals and
		// hashCode work before the first update.
		this.cellKey = new CellLocationKey();
		this.lac = 0;
		this.status = 0;
		this.roaming = false;
	}
	
	@Override
	public final boolean equals(Object other)
	{
		if (other instanceof CellState) {
			final CellState that = (CellState) other;
			// Cell identity comes from the key's isSameCell, and lac is compared by value on the
			// boxed Integer.
			return ((that != null) 
					&& this.cellKey.isSameCell(that.cellKey)
					&& this.lac.equals(that.lac)
					&& (this.status == that.status)
					&& (this.roaming == that.roaming)
					);
		}
		return false;
	}

	@Override
	public final int hashCode()
	{
		int hashCode = 23;
		hashCode = hashCode * 31 + this.lac.intValue();
		hashCode = hashCode * 31 + (this.cellKey == null ? 0 : this.cellKey.hashCode());
		hashCode = hashCode * 31 + this.status;
		hashCode = hashCode * 32 + (this.roaming ? 1 : 0);
		return hashCode; 
	}
	
	/**
	 * lac is stored as given. A null here makes later equals and hashCode throw, because both
	 * unbox lac.
	 */
	public final void update(CellLocation cellLocation, Integer lac, int status, boolean roaming) {
		this.cellKey.setLocation(cellLocation);
		this.lac = lac;
		this.status = status;
		this.roaming = roaming;
	}
	
	@Override
	public final String toString() {
		// Example: lac 12, status 2 and roaming give "12|" + key text + "|2|1".
		return (this.lac+"|")
				+ this.cellKey
				+ ("|"+this.status)
				+ ("|"+(this.roaming?"1":"0"));
	}
	
	/**
	 * 
	 * @return GSM: operator;LAC;CID;[r]TYPE, CDMA: operator;SID;NID;BID;[r]TYPE
	 */
	@SuppressWarnings("WeakerAccess")
	public static String describeCell() {
		TelephonyManager telephonyManager = Monitor.getTelephonyManager();
		CellLocation telephonyManagerCellLocation = Monitor.getCellLocation(telephonyManager);
		StringBuilder sb = new StringBuilder();

		sb.append(telephonyManager.getNetworkOperator());
		sb.append(";");
		// GSM adds LAC and CID, CDMA adds system, network and base station ids, and a null or
		// other location adds two empty fields.
		if ((telephonyManagerCellLocation != null) && (telephonyManagerCellLocation instanceof GsmCellLocation)) {
			GsmCellLocation gsmLocation = (GsmCellLocation) telephonyManagerCellLocation;
			sb.append(gsmLocation.getLac());
			sb.append(";");
			sb.append(gsmLocation.getCid());
			sb.append(";");
		} else if ((telephonyManagerCellLocation != null) && telephonyManagerCellLocation instanceof CdmaCellLocation) {
			CdmaCellLocation cdmaLocation = (CdmaCellLocation) telephonyManagerCellLocation;
			sb.append(cdmaLocation.getSystemId());
			sb.append(";");
			sb.append(cdmaLocation.getNetworkId());
			sb.append(";");
			sb.append(cdmaLocation.getBaseStationId());
			sb.append(";");
		} else {
			sb.append(";;");
		}
		// The "r" goes directly before the network type number.
		if ((Monitor.getPhoneStateMonitor() != null) && Monitor.isRoaming()) {
		     sb.append("r");
		}
		sb.append(telephonyManager.getNetworkType());
		return sb.toString();
	}
}

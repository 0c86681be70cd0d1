package com.zalrerix.util;

import android.telephony.CellLocation;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

/**
 * Identity of a serving cell: GSM LAC and CID (the PSC is kept but not part of the identity), or
 * CDMA SID, NID and BID. Without a location all fields are -1.
 */
public final class CellLocationKey {
	private boolean cdma;
	private int lacOrSid = -1;
	private int cidOrNid = -1;
	private int bid = -1;
	private int psc = -1;

	public void setLocation(CellLocation location) {
		cdma = location instanceof CdmaCellLocation;
		lacOrSid = -1;
		cidOrNid = -1;
		bid = -1;
		psc = -1;
		if (location instanceof GsmCellLocation) {
			final GsmCellLocation gsm = (GsmCellLocation) location;
			lacOrSid = gsm.getLac();
			cidOrNid = gsm.getCid();
			psc = gsm.getPsc();
		} else if (cdma) {
			final CdmaCellLocation cdmaLocation = (CdmaCellLocation) location;
			lacOrSid = cdmaLocation.getSystemId();
			cidOrNid = cdmaLocation.getNetworkId();
			bid = cdmaLocation.getBaseStationId();
		}
	}

	public boolean isSameCell(CellLocationKey other) {
		return other != null && cdma == other.cdma && lacOrSid == other.lacOrSid
				&& cidOrNid == other.cidOrNid && bid == other.bid;
	}

	@Override
	public int hashCode() {
		int hashCode = cdma ? 1 : 0;
		hashCode = hashCode * 31 + lacOrSid;
		hashCode = hashCode * 31 + cidOrNid;
		return hashCode * 31 + bid;
	}

	/**
	 * GSM: lac#cid#psc, CDMA: sid#nid#bid.
	 */
	@Override
	public String toString() {
		return lacOrSid + "#" + cidOrNid + "#" + (cdma ? bid : psc);
	}
}

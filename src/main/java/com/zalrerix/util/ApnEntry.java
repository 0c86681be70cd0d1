package com.zalrerix.util;

/**
 * An access point name; level 1 is the preferred APN, 2 one of the current carrier. Equality
 * ignores the level.
 */
public final class ApnEntry {
	private int level;
	private String apn;
	private String name;

	public void setLevel(int level) {
		this.level = level;
	}

	public void setApn(String apn) {
		this.apn = apn;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof ApnEntry)) {
			return false;
		}
		final ApnEntry that = (ApnEntry) other;
		return (apn == null ? that.apn == null : apn.equals(that.apn))
				&& (name == null ? that.name == null : name.equals(that.name));
	}

	@Override
	public int hashCode() {
		return 31 * (apn == null ? 0 : apn.hashCode()) + (name == null ? 0 : name.hashCode());
	}

	@Override
	public String toString() {
		return name + "#" + apn + "#" + level;
	}
}

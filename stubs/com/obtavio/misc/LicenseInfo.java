package com.obtavio.misc;

/**
 * Stand-in for the maker's licence library, which cannot be had: the data of a licence. The
 * stand-in LicenseHelper never makes one, since it accepts no licence.
 */
public class LicenseInfo {

	public String name1;
	public String name2;
	public String name3;
	public String licenseDate;
	public String licenseCount;
	public String path;
	public boolean canDeleteLicense;
}

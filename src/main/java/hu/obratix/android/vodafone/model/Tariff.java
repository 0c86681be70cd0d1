package hu.obratix.android.vodafone.model;

/**
 * One subscriber of the account. NewNickname holds a rename not yet saved.
 */
public class Tariff {
	public String msisdn;
	public String Nickname;
	public String NewNickname;
	public String PricePlanName;
	public boolean selected;
}

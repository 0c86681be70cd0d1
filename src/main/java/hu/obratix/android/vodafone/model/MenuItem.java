package hu.obratix.android.vodafone.model;

/**
 * Entry of the old static menu table, looked up by id.
 */
public class MenuItem {
	private int mId;
	private String mUrl;

	public MenuItem(int id, String url) {
		mId = id;
		mUrl = url;
	}

	public int getId() {
		return mId;
	}

	public String getUrl() {
		return mUrl;
	}
}

package com.ralvivo.android.urlife.util.msn;

/**
 * One MSN friend: display name, e-mail and whether it is ticked in the MSN list.
 */
public class MsnItem {

	private String name;
	private String email;
	private boolean checked;

	public MsnItem(String name, String email, boolean checked) {
		this.name = name;
		this.email = email;
		this.checked = checked;
	}

	public String getEmail() {
		return this.email;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}
}

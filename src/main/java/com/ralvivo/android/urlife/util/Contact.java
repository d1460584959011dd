/*
 * Holds one email address and display name, set in the constructor and never changed afterwards.
 */
package com.ralvivo.android.urlife.util;

public class Contact {

	private String email;
	private String name;
	
	public Contact(String eMail, String contactName){
		this.email = eMail;
		this.name = contactName;
	}
	
	public String getEmail(){
		return this.email;
	}
	
	public String getName(){
		return this.name;
	}
}

package com.ralvivo.android.urlife.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.Contacts.ContactMethods;

import java.util.ArrayList;
import java.util.List;

public class ContactsList {

	Context context;
	private List<Contact> data;
	private ContentResolver content; 
	private Cursor cursor;
	
	public ContactsList(Context cxt){
		this.context = cxt;
		data = new ArrayList<Contact>();
		this.content = context.getContentResolver();
		// The cursor is opened once here, sorted by the DATA column, and stays open until close().
		this.cursor = content.query(ContactMethods.CONTENT_EMAIL_URI, new String[]{ContactMethods.DATA, ContactMethods.NAME}, null, null, ContactMethods.DATA);
	}
	
	/*
	 * 
	 * @return
	 * 
	 * return an instance of a Cursor in the default position (i.e. on the first position)
	 */
	public Cursor getCursor(){
		this.cursor.moveToFirst();
		return this.cursor;
	}
	
	/*
	 * 
	 * @return
	 * 
	 * return a List<Contact> containing all email, name from the android
	 * contacts book.
	 */
	public List<Contact> getEmail(){
		// Rewinds first, since the loop leaves the cursor past its last row. An empty cursor
		// yields an empty list.
		this.cursor.moveToFirst();
		data.clear();
		for(int i=0; i<this.cursor.getCount(); i++){
			String email = this.cursor.getString(this.cursor.getColumnIndex(ContactMethods.DATA)); //get the email in the cursor
			String name = this.cursor.getString(this.cursor.getColumnIndex(ContactMethods.NAME));  //get the name in the cursor
			
			// A row with no name uses its email as the name.
			if(name == null)name = email;
			this.cursor.moveToNext(); //move to the next position
			data.add(new Contact(email, name)); //add the contact to the list
		}
		return this.data;
	}
	
	/*
	 * 
	 * close the cursor
	 */
	public void close(){
		this.cursor.close();
	}
	
	
}

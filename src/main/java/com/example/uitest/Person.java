/*
 * A contact record holding an id, name, phone number and optional photo Uri; equality and hash
 * code depend only on the name.
 */
package com.example.uitest;

import android.net.Uri;

public class Person  {
	private String contactID;
	private String nameString;
	private String phoneString;
    private Uri photoURI;
    
    
	
	

	@Override
	public boolean equals(Object o){
		// Two people are equal only when both names are non-null and equal. The id, phone and
		// photo are ignored, and a person with a null name equals nothing, not even itself.
		Person p = (Person) o ;
		if(nameString!=null && p.nameString!=null){
		return nameString.equals(p.nameString);
		}
		return false;
		
	}
	@Override
	public int hashCode(){
		// Matches equals: a null name hashes to 0.
		return nameString != null ? nameString.hashCode() : 0;
	}
	
	public String toString(){
		// String concatenation prints "null" for a missing name or phone.
		return nameString + " " + phoneString;
	}
	
	
	public String getContactID() {
		return contactID;
	}

    public Uri getImageUri() {return photoURI;}
	public void setContactID(String contactID) {
		this.contactID = contactID;
	}
	public String getNameString() {
		return nameString;
	}
	public void setNameString(String nameString) {
		this.nameString = nameString;
	}
	public String getPhoneString() {
		return phoneString;
	}
	public void setPhoneString(String phoneString) {
		this.phoneString = phoneString;
	}
    public Person(String id, String name, String phone, Uri img) {
        contactID = id;
        nameString = name;
        phoneString = phone;
        photoURI = img;
    }
	public Person(String id, String name, String phone) {
		contactID = id;
		nameString = name;
		phoneString = phone;
        photoURI = null;
	}
	
	public Person(){}

}

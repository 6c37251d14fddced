/*
 * Holds one Facebook friend read from a database row and offers a case-insensitive search on the
 * name; each getter returns "" for a null field.
 */
package com.lanvilia.gson;

import android.database.Cursor;

import java.io.Serializable;

public class FacebookFriends  implements Serializable
{
	private static final long serialVersionUID = 1L;
	
	private String id, name, picture, type;
	
	/**
	 * Reads columns 1 to 4 of the cursor's current row as id, name, picture and type; column 0 is
	 * not read, and the cursor must already be positioned on a row.
	 */
	public FacebookFriends(Cursor Query)
	{
		this.id = Query.getString(1);
		this.name = Query.getString(2);
		this.picture = Query.getString(3);
		this.type = Query.getString(4);
	}
	
	public void setID(String Data)
	{
		this.id = Data;
	}
	
	public void setName(String Data)
	{
		this.name = Data;
	}
	
	public void setPicture(String Data)
	{
		this.picture = Data;
	}
	
	public void setType(String Data)
	{
		this.type = Data;
	}
	
	public String getID()
	{
		return this.id == null ? "" : this.id;
	}
	
	public String getName()
	{
		return this.name == null ? "" : this.name;
	}
	
	public String getPicture()
	{
		return this.picture == null ? "" : this.picture;
	}
	
	public String getType()
	{
		return this.type == null ? "" : this.type;
	}
	
	/**
	 * Matches when the trimmed search text is not empty, is at least MinLength long and appears in
	 * the trimmed name, ignoring case: "ann" finds "Joanna", while with MinLength 3 the text "an"
	 * finds nothing.
	 */
	public boolean isLike(String SearchFor, final int MinLength)
	{
		boolean FriendFound = false;
		String ColumnName = getName().trim();
		String SearchForTrim = SearchFor.trim();
		
		if (SearchForTrim.length() >= MinLength && SearchForTrim.length() > 0)
		{
			// A name shorter than the search text cannot contain it.
			if ( (ColumnName.length() < SearchForTrim.length()) & (ColumnName.trim().equalsIgnoreCase(SearchForTrim) == false) )
			{
		        //Nothing to do as string not match
			}
			else if ((ColumnName.trim().equalsIgnoreCase(SearchForTrim)))
		    {
				//Exact match
				FriendFound = true;
		    }
		    else if (ColumnName.trim().toLowerCase().indexOf(SearchForTrim.toLowerCase()) > -1)
		    {
		    	//Match substring
		    	FriendFound = true;
		    }
		}
		
		return FriendFound;
	}
}

package com.lanvilia.gson;

/**
 * The signed-in user's profile, as the server sends and takes it. The avatar is a Base64 image and
 * the birthday "yyyy-M-d".
 */
public class UserInfo
{
	private String id, username, email, password, avatar, language, birthday, gender, facebookID, twitterID;

	public String getID()
	{
		return id;
	}

	public String getUsername()
	{
		return username;
	}

	public void setUsername(String Data)
	{
		this.username = Data;
	}

	public void setEmail(String Data)
	{
		this.email = Data;
	}

	public void setPassword(String Data)
	{
		this.password = Data;
	}

	public void setAvatar(String Data)
	{
		this.avatar = Data;
	}

	public void setLanguage(String Data)
	{
		this.language = Data;
	}

	public void setBirthday(String Data)
	{
		this.birthday = Data;
	}

	public void setGender(String Data)
	{
		this.gender = Data;
	}

	public String getFacebookID()
	{
		return facebookID;
	}

	public void setFacebookID(String Data)
	{
		this.facebookID = Data;
	}

	public String getTwitterID()
	{
		return twitterID;
	}

	public void setTwitterID(String Data)
	{
		this.twitterID = Data;
	}
}

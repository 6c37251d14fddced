/*
 * Holds one dream record as a serializable data object, with its tags, emotions and colors kept in
 * plain arrays. Each plain field getter substitutes an empty value when its field is null, so
 * callers never get null from it, and getUser does the same with a new User. The add and remove
 * methods never change an array in place: they build a new array and swap it into the field, and
 * add skips values already present. The ToString methods join these arrays into comma-separated
 * text, and addTag and removeTag route a typed Tags object to the matching array.
 */
package com.lanvilia.gson;

import android.graphics.Color;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Dreams  implements Serializable
{
	private static final long serialVersionUID = 1L;
	
	/**
	 * Any of these may be null; each getter below returns "" in its place, and hasTitle and
	 * hasDescription treat null and "" alike.
	 */
	private String id, user_id, dreamDate, creationDate, modificationDate, mood, role, bodyPresence, weirdness, title, description;
	/**
	 * These start as empty arrays so the add methods, getTagsCount and the ToString methods can
	 * read length on a fresh object; a setter can still replace any of them with whatever array it
	 * is given.
	 */
	private String[] generics = new String[0], people = new String[0], facebookFriends = new String[0], themes = new String[0], coordinates = new String[0];
	private User user;
	private Tags[] symbols = new Tags[0];
	private Emotions[] emotions = new Emotions[0];
	private Colors[] colors = new Colors[0];
	
	/**
	 * Identity rests on the ID alone, read through getID, so a dream whose id is null compares
	 * equal to one whose id is "", and two dreams with no id are equal to each other.
	 */
	public boolean equals(Object obj)
	{
	    if (obj instanceof Dreams)
	    {
	    	Dreams objToCompare = (Dreams) obj;
	        return objToCompare.getID().equals(getID());
	    }
	    return false;
	}
	
	/**
	 * Uses the same value as equals, so equal dreams land in the same hash bucket; the two methods
	 * must change together.
	 */
	@Override
	public int hashCode()
	{
	    return getID().hashCode();
	}
	
	public void setID(String Data)
	{
		this.id = Data;
	}
	
	public void setUserID(String Data)
	{
		this.user_id = Data;
	}
	
	public void setDreamDate(String Data)
	{
		this.dreamDate = Data;
	}
	
	public void setCreationDate(String Data)
	{
		this.creationDate = Data;
	}
	
	public void setModificationDate(String Data)
	{
		this.modificationDate = Data;
	}
	
	public void setMood(String Data)
	{
		this.mood = Data;
	}
	
	public void setRole(String Data)
	{
		this.role = Data;
	}
	
	public void setBodyPresence(String Data)
	{
		this.bodyPresence = Data;
	}
	
	public void setWeirdness(String Data)
	{
		this.weirdness = Data;
	}
	
	public void setTitle(String Data)
	{
		this.title = Data;
	}
	
	public void setDescription(String Data)
	{
		this.description = Data;
	}
	
	public void setGenerics(String[] Data)
	{
		this.generics = Data;
	}
	
	public void setPeople(String[] Data)
	{
		this.people = Data;
	}
	
	public void setFacebookFriends(String[] Data)
	{
		this.facebookFriends = Data;
	}
	
	public void setThemes(String[] Data)
	{
		this.themes = Data;
	}
	
	public void setCoordinates(String[] Data)
	{
		this.coordinates = Data;
	}
	
	public void setUser(User Data)
	{
		this.user = Data;
	}
	
	public void setColors(Colors[] Data)
	{
		this.colors = Data;
	}
	
	public void setEmotions(Emotions[] Data)
	{
		this.emotions = Data;
	}
	
	public void setSymbols(Tags[] Data)
	{
		this.symbols = Data;
	}
	
	public String getID()
	{
		return this.id == null ? "" : this.id;
	}
	
	public String getUserID()
	{
		return this.user_id == null ? "" : this.user_id;
	}
	
	public String getDreamDate()
	{
		return this.dreamDate == null ? "" : this.dreamDate;
	}
	
	public String getCreationDate()
	{
		return this.creationDate == null ? "" : this.creationDate;
	}
	
	public String getModificationDate()
	{
		return this.modificationDate == null ? "" : this.modificationDate;
	}
	
	public String getMood()
	{
		return this.mood == null ? "" : this.mood;
	}
	
	/**
	 * Maps the stored mood to another vocabulary: "pleasant" gives "good", "neutral" stays
	 * "neutral", and "unpleasant" gives "bad". Matching is exact and case-sensitive, so "Pleasant"
	 * or any other word, like a null mood, yields "".
	 */
	public String getMoodToAdd()
	{
		return this.mood == null ? "" :
			this.mood.equals("pleasant") ? "good" :
				this.mood.equals("neutral") ? "neutral" :
					this.mood.equals("unpleasant") ? "bad" : "";
	}
	
	public String getRole()
	{
		return this.role == null ? "" : this.role;
	}
	
	public String getBodyPresence()
	{
		return this.bodyPresence == null ? "" : this.bodyPresence;
	}
	
	public String getWeirdness()
	{
		return this.weirdness == null ? "" : this.weirdness;
	}
	
	public String getTitle()
	{
		return this.title == null ? "" : this.title;
	}
	
	public String getDescription()
	{
		return this.description == null ? "" : this.description;
	}
	
	/**
	 * The fallback User is created on each call and is not stored, so changes made to it are lost.
	 */
	public User getUser()
	{
		return this.user == null ? new User() : this.user;
	}
	
	public String[] getCoordinates()
	{
		return this.coordinates == null ? new String[0] : this.coordinates;
	}
	
	public Colors[] getColors()
	{
		return this.colors == null ? new Colors[0] : this.colors;
	}
	
	/**
	 * Averages the red, green and blue channels separately over all colors with integer division,
	 * then packs the result as an opaque color.
	 */
	public int getAverageColor()
	{
		int r = 0, g = 0, b = 0;
		
		// No colors gives black instead of dividing by zero.
		if(this.colors == null || this.colors.length <= 0)
		{
			return Color.rgb(0, 0, 0);
		}
		
		for (int i = 0; i < this.colors.length; i++)
		{
			r += this.colors[i].getRed();
			g += this.colors[i].getGreen();
			b += this.colors[i].getBlue();
		}
		
		// Division truncates: red (255,0,0) and blue (0,0,255) sum to 255,0,255 and average to
		// 127,0,127.
		r /= this.colors.length;
		g /= this.colors.length;
		b /= this.colors.length;
		
		return Color.rgb(r,g,b);
	}
	
	public String[] getGenerics()
	{
		return this.generics == null ? new String[0] : this.generics;
	}
	
	public String[] getPeople()
	{
		return this.people == null ? new String[0] : this.people;
	}
	
	public String[] getFacebookFriends()
	{
		return this.facebookFriends == null ? new String[0] : this.facebookFriends;
	}
	
	public String[] getThemes()
	{
		return this.themes == null ? new String[0] : this.themes;
	}
	
	public Emotions[] getEmotions()
	{
		return this.emotions == null ? new Emotions[0] : this.emotions;
	}
	
	/**
	 * Joins only the first two entries, for example {"1.5","2"} gives "1.5,2"; fewer than two give "".
	 */
	public String getCoordinatesToString()
	{
		return this.coordinates == null || this.coordinates.length < 2 ? "" : this.coordinates[0] + "," + this.coordinates[1];
	}
	
	public Tags[] getSymbols()
	{
		return this.symbols == null ? new Tags[0] : this.symbols;
	}
	
	/**
	 * Counts generics, people, Facebook friends and symbols; themes, emotions and colors are not
	 * tags here, so hasTags ignores them.
	 */
	public int getTagsCount()
	{
		return this.generics.length + this.people.length + this.facebookFriends.length + this.symbols.length;
	}
	
	/**
	 * A title or description made only of spaces still counts as present; only null and "" do not.
	 */
	public boolean hasDescription()
	{
		return this.description != null && !this.description.equals("");
	}
	
	public boolean hasTitle()
	{
		return this.title != null && !this.title.equals("");
	}
	
	public boolean hasEmotions()
	{
		return (this.emotions != null && this.emotions.length > 0);
	}
	
	public boolean hasColors()
	{
		return (this.colors != null && this.colors.length > 0);
	}
	
	public boolean hasTags()
	{
		return getTagsCount() > 0;
	}
	
	/**
	 * Flattens the four tag groups into one list in the order generics, people, Facebook friends,
	 * symbols, so the list size matches getTagsCount.
	 */
	public ArrayList<Tags> getAllTagsList()
	{
		ArrayList<Tags> listAllTags = new ArrayList<Tags>();
		
		for (int i = 0; i < this.generics.length; i++)
		{
			// Plain strings are wrapped in new Tags objects whose type names the group they came
			// from.
			listAllTags.add(new Tags().setData(this.generics[i]).setType("generic"));
		}
		
		for (int i = 0; i < this.people.length; i++)
		{
			listAllTags.add(new Tags().setData(this.people[i]).setType("person"));
		}
		
		for (int i = 0; i < this.facebookFriends.length; i++)
		{
			listAllTags.add(new Tags().setData(this.facebookFriends[i]).setType("facebook-friend"));
		}
		
		for (int i = 0; i < this.symbols.length; i++)
		{
			// Symbols are already Tags, so the stored object is passed through setType("symbol")
			// instead of being wrapped.
			listAllTags.add(this.symbols[i].setType("symbol"));
		}
		
		return listAllTags;
	}
	
	/**
	 * Routes the tag by its type, compared ignoring case, to the matching array and returns true
	 * only when a new entry was added; an unknown type or an entry already present returns false
	 * and changes nothing. Symbols are matched as whole Tags objects, the other types by their
	 * data string.
	 */
	public boolean addTag(Tags tag)
	{
		boolean isValidTagSend = false;
		
		if(tag.getType().equalsIgnoreCase("symbol") && !isInSymbolsList(tag))
		{
			addSymbol(tag);
			
			isValidTagSend = true;
		}
		else if(tag.getType().equalsIgnoreCase("generic") && !isInGenericsList(tag.getData()))
		{
			addGeneric(tag.getData());
			
			isValidTagSend = true;
		}
		else if(tag.getType().equalsIgnoreCase("person") && !isInPeopleList(tag.getData()))
		{
			addPeople(tag.getData());
			
			isValidTagSend = true;
		}
		else if(tag.getType().equalsIgnoreCase("facebookFriend") | tag.getType().equalsIgnoreCase("facebook-friend") && !isInFacebookFriendsList(tag.getData()))
		{
			addFacebookFriend(tag.getData());
			
			isValidTagSend = true;
		}
		
		return isValidTagSend;
	}
	
	/**
	 * Mirror of addTag: returns true only when the tag's type is recognised and the entry was
	 * present and removed.
	 */
	public boolean removeTag(Tags tag)
	{
		boolean isValidTagSend = false;
		
		if(tag.getType().equalsIgnoreCase("symbol") && isInSymbolsList(tag))
		{
			removeSymbol(tag);
			
			isValidTagSend = true;
		}
		else if(tag.getType().equalsIgnoreCase("generic") && isInGenericsList(tag.getData()))
		{
			removeGeneric(tag.getData());
			
			isValidTagSend = true;
		}
		else if(tag.getType().equalsIgnoreCase("person") && isInPeopleList(tag.getData()))
		{
			removePeople(tag.getData());
			
			isValidTagSend = true;
		}
		else if(tag.getType().equalsIgnoreCase("facebookFriend") | tag.getType().equalsIgnoreCase("facebook-friend") && isInFacebookFriendsList(tag.getData()))
		{
			removeFacebookFriend(tag.getData());
			
			isValidTagSend = true;
		}
		
		return isValidTagSend;
	}
	
	/**
	 * Linear scan with exact, case-sensitive equals; a null argument or a null array gives false.
	 */
	public boolean isInGenericsList(String obj)
	{
		boolean returnValue = false;
		
		if (obj == null | this.generics == null)
		{
		    return false;
		}
		
		for (int i = 0; i < this.generics.length; i++)
		{
			if (this.generics[i].equals(obj))
			{
				returnValue = true;
				break;
			}
		}
		
		return returnValue;
	}
	
	/**
	 * Copies the array into one a slot longer and puts the new entry last, so insertion order is
	 * kept; a value already present returns the current array untouched.
	 */
	public String[] addGeneric(String obj)
	{
		if(isInGenericsList(obj))
		{
			return this.generics;
		}
		else
		{
			String[] newListTemp = new String[this.generics.length + 1];
			System.arraycopy(this.generics, 0, newListTemp, 0, this.generics.length);
			newListTemp[newListTemp.length - 1] = obj;
			this.generics = newListTemp;
			
			return this.generics;
		}
	}
	
	/**
	 * Builds a new array without the matching entries and swaps it into the field, so an array a
	 * caller got earlier keeps its old contents. A value that is not present returns the current
	 * array.
	 */
	public String[] removeGeneric(String obtToRemove)
	{
		if(isInGenericsList(obtToRemove))
		{
			// The zero-length array only tells toArray the element type; toArray sizes the result
			// itself.
			String[] newListTemp = new String[0];
			
			List<String> listGenerics = new ArrayList<String>(Arrays.asList(this.generics));
			
			for(int i = 0; i < listGenerics.size(); i++)
			{
				if(listGenerics.get(i).equals(obtToRemove))
				{
					listGenerics.remove(i);
				}
			}
			
			this.generics = listGenerics.toArray(newListTemp);
			
			return this.generics;
		}
		else
		{
			return this.generics;
		}
	}
	
	/**
	 * Joins entries with commas, for example {"dream","sea"} gives "dream,sea"; an empty array
	 * gives "".
	 */
	public String getGenericsToString()
	{
		String genericsString = "";
		
		if(this.generics.length != 0)
		{
			for (String g : this.generics)
			{
				genericsString += (g + ",");
			}
			// Drops the trailing comma added after the last entry.
			genericsString = genericsString.substring(0, genericsString.length() - 1);
		}
		
		return genericsString;
	}
	
	public boolean isInPeopleList(String obj)
	{
		boolean returnValue = false;
		
		if (obj == null | this.people == null)
		{
		    return false;
		}
		
		for (int i = 0; i < this.people.length; i++)
		{
			if (this.people[i].equals(obj))
			{
				returnValue = true;
				break;
			}
		}
		
		return returnValue;
	}
	
	public String[] addPeople(String obj)
	{
		if(isInPeopleList(obj))
		{
			return this.people;
		}
		else
		{
			String[] newListTemp = new String[this.people.length + 1];
			System.arraycopy(this.people, 0, newListTemp, 0, this.people.length);
			newListTemp[newListTemp.length - 1] = obj;
			this.people = newListTemp;
			
			return this.people;
		}
	}
	
	public String[] removePeople(String obtToRemove)
	{
		if(isInPeopleList(obtToRemove))
		{
			String[] newListTemp = new String[0];
			
			List<String> listPerson = new ArrayList<String>(Arrays.asList(this.people));
			
			for(int i = 0; i < listPerson.size(); i++)
			{
				if(listPerson.get(i).equals(obtToRemove))
				{
					listPerson.remove(i);
				}
			}
			
			this.people = listPerson.toArray(newListTemp);
			
			return this.people;
		}
		else
		{
			return this.people;
		}
	}
	
	/**
	 * Same joining as getGenericsToString, over the people array.
	 */
	public String getPeopleToString()
	{
		String peopleString = "";
		
		if(this.people.length != 0)
		{
			for (String p : this.people)
			{
				peopleString += (p + ",");
			}
			peopleString = peopleString.substring(0, peopleString.length() - 1);
		}
		
		return peopleString;
	}
	
	public boolean isInFacebookFriendsList(String obj)
	{
		boolean returnValue = false;
		
		if (obj == null | this.facebookFriends == null)
		{
		    return false;
		}
		
		for (int i = 0; i < this.facebookFriends.length; i++)
		{
			if (this.facebookFriends[i].equals(obj))
			{
				returnValue = true;
				break;
			}
		}
		
		return returnValue;
	}
	
	public String[] addFacebookFriend(String obj)
	{
		if(isInFacebookFriendsList(obj))
		{
			return this.facebookFriends;
		}
		else
		{
			String[] newListTemp = new String[this.facebookFriends.length + 1];
			System.arraycopy(this.facebookFriends, 0, newListTemp, 0, this.facebookFriends.length);
			newListTemp[newListTemp.length - 1] = obj;
			this.facebookFriends = newListTemp;
			
			return this.facebookFriends;
		}
	}
	
	public String[] removeFacebookFriend(String facebookFriend)
	{
		if(isInFacebookFriendsList(facebookFriend))
		{
			String[] newListTemp = new String[0];
			
			List<String> listFacebookFriends = new ArrayList<String>(Arrays.asList(this.facebookFriends));
			
			for(int i = 0; i < listFacebookFriends.size(); i++)
			{
				if(listFacebookFriends.get(i).equals(facebookFriend))
				{
					listFacebookFriends.remove(i);
				}
			}
			
			this.facebookFriends = listFacebookFriends.toArray(newListTemp);
			
			return this.facebookFriends;
		}
		else
		{
			return this.facebookFriends;
		}
	}
	
	/**
	 * Same joining as getGenericsToString, over the Facebook friends array.
	 */
	public String getFacebookFriendsToString()
	{
		String peopleString = "";
		
		if(this.facebookFriends.length != 0)
		{
			for (String p : this.facebookFriends)
			{
				peopleString += (p + ",");
			}
			peopleString = peopleString.substring(0, peopleString.length() - 1);
		}
		
		return peopleString;
	}
	
	/**
	 * Matches with each stored symbol's own equals, so what counts as a duplicate depends on the
	 * Tags class.
	 */
	public boolean isInSymbolsList(Tags obj)
	{
		boolean returnValue = false;
		
		if (obj == null | this.symbols == null)
		{
		    return false;
		}
		
		for (int i = 0; i < this.symbols.length; i++)
		{
			if (this.symbols[i].equals(obj))
			{
				returnValue = true;
				break;
			}
		}
		
		return returnValue;
	}
	
	public Tags[] addSymbol(Tags obj)
	{
		if(isInSymbolsList(obj))
		{
			return this.symbols;
		}
		else
		{
			Tags[] newListTemp = new Tags[this.symbols.length + 1];
			System.arraycopy(this.symbols, 0, newListTemp, 0, this.symbols.length);
			newListTemp[newListTemp.length - 1] = obj;
			this.symbols = newListTemp;
			
			return this.symbols;
		}
	}
	
	public Tags[] removeSymbol(Tags symbol)
	{
		if(isInSymbolsList(symbol))
		{
			Tags[] newListTemp = new Tags[0];
			
			List<Tags> listSymbols = new ArrayList<Tags>(Arrays.asList(this.symbols));
			
			for(int i = 0; i < listSymbols.size(); i++)
			{
				if(listSymbols.get(i).equals(symbol))
				{
					listSymbols.remove(i);
				}
			}
			
			this.symbols = listSymbols.toArray(newListTemp);
			
			return this.symbols;
		}
		else
		{
			return this.symbols;
		}
	}
	
	/**
	 * Joins the data strings of the symbols, skipping null entries; if every entry is null the
	 * result is "".
	 */
	public String getSymbolsToString()
	{
		String symbolString = "";
		
		if(this.symbols.length != 0)
		{
			for (Tags s : this.symbols)
			{
				if (s != null)
				{
					symbolString += (s.getData() + ",");
				}
			}
			
			symbolString = symbolString != "" ? symbolString.substring(0, symbolString.length() - 1) : "";
			
		}
		
		return symbolString;
	}
	
	/**
	 * Themes are joined here, but unlike the tag groups they have no add or remove method in this
	 * class.
	 */
	public String getThemesToString()
	{
		String themesString = "";
		
		if(this.themes.length != 0)
		{
			for (String p : this.themes)
			{
				themesString += (p + ",");
			}
			themesString = themesString.substring(0, themesString.length() - 1);
		}
		
		return themesString;
	}
	
	/**
	 * Matches through each stored color's equals, as the Colors class defines it.
	 */
	public boolean isInColorsList(Colors obj)
	{
		boolean returnValue = false;
		
		if (obj == null | this.colors == null)
		{
		    return false;
		}
		
		for (int i = 0; i < this.colors.length; i++)
		{
			if (this.colors[i].equals(obj))
			{
				returnValue = true;
				break;
			}
		}
		
		return returnValue;
	}
	
	public Colors[] addColor(Colors obj)
	{
		if(isInColorsList(obj))
		{
			return this.colors;
		}
		else
		{
			Colors[] newListTemp = new Colors[this.colors.length + 1];
			System.arraycopy(this.colors, 0, newListTemp, 0, this.colors.length);
			newListTemp[newListTemp.length - 1] = obj;
			this.colors = newListTemp;
			
			return this.colors;
		}
	}
	
	/**
	 * Strips every "#" from each code before joining, so "#FF0000" and "#00FF00" give
	 * "FF0000,00FF00".
	 */
	public String getColorsToString()
	{
		String colorsString = "";
		
		if(this.colors.length != 0)
		{
			for (Colors c : this.colors)
			{
				colorsString += (c.getCode().replace("#", "") + ",");
			}
			colorsString = colorsString.substring(0, colorsString.length() - 1);
		}
		
		return colorsString;
	}
	
	public Colors[] removeColor(Colors color)
	{
		if(isInColorsList(color))
		{
			Colors[] newListTemp = new Colors[0];
			
			List<Colors> listColors = new ArrayList<Colors>(Arrays.asList(this.colors));
			
			for(int i = 0; i < listColors.size(); i++)
			{
				if(listColors.get(i).equals(color))
				{
					listColors.remove(i);
				}
			}
			
			this.colors = listColors.toArray(newListTemp);
			
			return this.colors;
		}
		else
		{
			return this.colors;
		}
	}
	
	/**
	 * The argument is typed Emotions, so this calls the Emotions.equals(Emotions) overload: names
	 * are compared trimmed and lower-cased, which makes " Joy" and "joy" the same emotion.
	 */
	public boolean isInEmotionList(Emotions obj)
	{
		boolean returnValue = false;
		
		if (obj == null | this.emotions == null)
		{
		    return false;
		}
		
		for (int i = 0; i < this.emotions.length; i++)
		{
			if (this.emotions[i].equals(obj))
			{
				returnValue = true;
				break;
			}
		}
		
		return returnValue;
	}
	
	public Emotions[] addEmotion(Emotions obj)
	{
		if(isInEmotionList(obj))
		{
			return this.emotions;
		}
		else
		{
			Emotions[] newListTemp = new Emotions[this.emotions.length + 1];
			System.arraycopy(this.emotions, 0, newListTemp, 0, this.emotions.length);
			newListTemp[newListTemp.length - 1] = obj;
			this.emotions = newListTemp;
			
			return this.emotions;
		}
	}
	
	public Emotions[] removeEmotion(Emotions emotion)
	{
		if(isInEmotionList(emotion))
		{
			Emotions[] newListTemp = new Emotions[0];
			
			List<Emotions> listEmotions = new ArrayList<Emotions>(Arrays.asList(this.emotions));
			
			for(int i = 0; i < listEmotions.size(); i++)
			{
				if(listEmotions.get(i).equals(emotion))
				{
					listEmotions.remove(i);
				}
			}
			
			this.emotions = listEmotions.toArray(newListTemp);
			
			return this.emotions;
		}
		else
		{
			return this.emotions;
		}
	}
	
	/**
	 * Joins emotion names with commas, skipping null entries; an empty or all-null array gives "".
	 */
	public String getEmotionsToString()
	{
		String emotionsString = "";
		
		if(this.emotions.length != 0)
		{
			for (Emotions e : this.emotions)
			{
				if (e != null)
				{
					emotionsString += (e.getName() + ",");
				}
			}
			
			return emotionsString != "" ? emotionsString.substring(0, emotionsString.length() - 1) : "";
			
		}
		
		return "";
	}
	
	/**
	 * Builds a display string with names separated by ", ", for example "joy, fear", cut to 25
	 * characters when it is longer.
	 */
	public String getEmotionsToStringFormat()
	{
		String emotions = "";
		
		if(this.emotions.length == 0)
		{
			return emotions;
		}
		else
		{
			emotions = getEmotionsToString().replace(",", ", ");
			
			// Text over 25 characters keeps its first 25 and gains "...", so the result is at most
			// 28 characters long.
			if(emotions.length() > 25)
			{
				emotions = emotions.substring(0, 25) + "...";
			}
		}
		
		return emotions;
	}
}

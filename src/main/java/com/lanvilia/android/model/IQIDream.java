/*
 * Holds one recorded dream: its text, date, mood, privacy flag and lists of words, emotions, types
 * and colours. The constructor dates it now and gives every list an empty ArrayList, so a new
 * dream never has a null list. Two dreams are equal when their ids match.
 */
package com.lanvilia.android.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class IQIDream {
	
	public String title;                
	
	/**
	 * Compared by equals; stays 0 until something assigns it, so unnumbered dreams all compare
	 * equal to each other.
	 */
	public long id;    
	
	public Date date_dream;             
	
	public boolean is_private = true;
	
	public String narration;            
	
	public IQIMood mood;                
	
	public List<IQIWord> places;        
	
	public List<IQIWord> things;        

	public List<IQIWord> people;        
	
	public boolean is_main_character;   
	
	public List<IQIEmotion> emotions; 
	
	public List<IQIDreamType> types;
	
	public List<IQIColor> colours;      

	public IQIDream() {
		date_dream = new Date();
		
		places = new ArrayList<IQIWord>();
		things = new ArrayList<IQIWord>();
		people = new ArrayList<IQIWord>();	
		
		emotions = new ArrayList<IQIEmotion>();
		colours = new ArrayList<IQIColor>();
		types = new ArrayList<IQIDreamType>();
	}
	
	@Override
    public boolean equals(Object dream) {	        	
        return (dream != null && dream instanceof IQIDream) ? (id == ((IQIDream)dream).id) : false;
    }
}

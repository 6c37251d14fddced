/*
 * Defines six built-in emotions, each with an icon resource, plus custom emotions that carry only
 * a name. getEmotionWithName returns the built-in emotion whose name matches ignoring case, or
 * else builds a new custom one. Names are stored upper-case, and equality compares names ignoring
 * case.
 */
package com.lanvilia.android.model;

import com.lanvilia.android.R;

import java.util.Arrays;
import java.util.List;

public class IQIEmotion {
        
	public static IQIEmotion fear = new IQIEmotion("FEAR", R.drawable.ic_emotion_fear);
	public static IQIEmotion joy = new IQIEmotion("JOY", R.drawable.ic_emotion_joy);
	public static IQIEmotion surprise = new IQIEmotion("SURPRISE", R.drawable.ic_emotion_suprise);
	
	public static IQIEmotion disgust = new IQIEmotion("DISGUST", R.drawable.ic_emotion_disgust);
	public static IQIEmotion anger = new IQIEmotion("ANGER", R.drawable.ic_emotion_anger);
	public static IQIEmotion sadness = new IQIEmotion("SADNESS", R.drawable.ic_emotion_sadness);
	
	public static List<IQIEmotion> allEmotions = Arrays.asList(fear, joy, surprise, disgust, anger, sadness);
	
	/**
	 * For example "joy" returns the shared joy constant, while "calm" returns a new custom CALM
	 * emotion each call.
	 */
	public static IQIEmotion getEmotionWithName(String name) {
		IQIEmotion ret = null;
		for (IQIEmotion emotion : allEmotions) {
			if (emotion.name.equalsIgnoreCase(name)) {
				ret = emotion;
				break;
			}
		}
		
		if (ret == null) {
			ret = new IQIEmotion(name);
		}
		
		return ret;
	}
	
	public boolean isCustom;
	
	public String name;
	
	public int resId;
	
	/**
	 * Custom emotions get resource id 0, meaning no icon, and are flagged with isCustom.
	 */
	public IQIEmotion(String str) {
		this(str, 0);
		this.isCustom = true;
	}
	
	public IQIEmotion(String str, int resourceId) {
		// A null name becomes "NO NAME"; any other name is upper-cased, so names that differ only
		// in case also hash the same.
		name = (str == null) ? "NO NAME" : str.toUpperCase();
		resId = resourceId;
	}
	
	@Override
	public String toString() {
		return name;
	}
	
	@Override
    public boolean equals(Object emotion) {	        	
        return (emotion != null && emotion instanceof IQIEmotion) ? name.equalsIgnoreCase(((IQIEmotion)emotion).name) : false;
    }
	
	@Override
	public int hashCode() {
		return name.hashCode();
	}
}

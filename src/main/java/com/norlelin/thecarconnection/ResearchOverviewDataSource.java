/*
 * Holds the data for one model overview as public fields with no logic; callers set and read each
 * field directly, and any field left unset stays null.
 */
package com.norlelin.thecarconnection;

import java.util.ArrayList;
import java.util.HashMap;

public class ResearchOverviewDataSource{
	public HashMap<String, String> trimNameIdLookup;	
	public ArrayList<String> trimIds;
	public String msrpFrom;
	public String vehicleId;
	public String seoMake;
	public String displayMake;
	public String bottomLine;
	public String bottomLineAuthorTitle;
	public String bottomLineAuthorName;
	public String bottomLineAuthorImg;
	public String rating;
	public String reviewCount;
	/**
	 * Like every list and map here, these start as null rather than empty.
	 */
	public ArrayList<String> likes;
	public ArrayList<String> dislikes;
	public String newsCount;
	public String photosCount;
	public String leadVideoEmbed;
	public String leadVideoType;
	public String leadVideoId;
	public String leadVideoImage;
	public String displayName;
	public String thumb;
	public String imageSrcS;
	public String imageSrcM;
	public String imageSrcL;
	public String trimCount;
	public ArrayList<HashMap<String, String>> otherChoices;
	public String lastUpdated;
	
}

package com.norlelin.thecarconnection;

/**
 * One row of a model or listing list; fields are public and filled directly by callers.
 */
public class LazyAdapterDataSource
{
/**
 * A null or empty value gives a row without a picture.
 */
public String imageSrc;
public String displayMake;
public String seoMake;
public String displayModel;
public String seoModel;
public boolean premiumListing;
}

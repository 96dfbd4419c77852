/*
 * Plain holder for one article's fields as read from the listing response.
 */
package com.norlelin.thecarconnection;

public class NewsItemDataSource
{
public String articleTitle;
public String articleId;
public String imageSrc;
public String dateCreated;
public String author;
public String body;
}

package com.norlelin.thecarconnection;

/**
 * One dealer row of the price-quote list; a message row has only name set.
 */
public class DealerDataSource
{
/**
 * A null zip marks a message row, which DealerAdapter shows by name only.
 */
public String zip;
public String distance;
public String vendor;
public String street;
public String name;
public String state;
public String city;
public boolean preferred;
public boolean active;
}

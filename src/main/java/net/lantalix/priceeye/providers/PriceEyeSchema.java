/*
 * SQL text for the pricewatch and pricehistory tables and for the migration steps PriceEyeDatabase
 * runs, built with String.format so that table and column names are passed as arguments. Each
 * history row points to its watch through pricewatchid, with a cascading delete.
 */
package net.lantalix.priceeye.providers;

public final class PriceEyeSchema {

	/**
	 * Selection fragment that matches rows whose deletepending flag is not 1; the column defaults
	 * to 0, so new rows match.
	 */
	public static String DELETE_PENDING_FILTER = String.format("%s != 1", "deletepending");

	public static String CREATE_PRICEWATCH_TABLE = String.format(
			"create table if not exists %s ( %s INTEGER PRIMARY KEY, %s TEXT, %s TEXT, %s TEXT, %s TEXT, %s TEXT, %s TEXT, %s TEXT, %s INTEGER, %s TEXT, %s INTEGER, %s TEXT, %s INTEGER, %s INTEGER, %s INTEGER, %s INTEGER, %s TEXT, %s INTEGER, %s INTEGER, %s INTEGER, %s INTEGER, %s INTEGER,  %s TEXT, %s INTEGER NOT NULL DEFAULT 0)",
			"pricewatch", "_id", "url", "orgsig", "orgclass", "orgid", "orgprice",
			"lastprice", "curprice", "curpricedate", "hiprice", "hipricedate", "loprice",
			"lopricedate", "lastwatchdate", "lastwatchstatus", "regextypeindex", "regextype",
			"alarmtimeunitindex", "alarmfrequency", "alarminmillis", "ENABLED", "creationdate", "description",
			"deletepending");

	public static String CREATE_PRICEHISTORY_TABLE = String.format("create table if not exists %s ( %s INTEGER PRIMARY KEY, %s INTEGER REFERENCES %s ( %s ) ON DELETE CASCADE, %s INTEGER, %s TEXT, %s INTEGER )", "pricehistory", "_id",
			"pricewatchid", "pricewatch", "_id", "time", "price", "status");

	public static String ADD_LASTPRICE_COLUMN = String.format("alter table %s add column %s TEXT", "pricewatch", "lastprice");

	/**
	 * Sets each watch's lastprice from its history rows with status 0: rows are grouped by price
	 * so repeated prices collapse, ordered by time descending, and LIMIT 1,1 skips the first row
	 * and takes the second, leaving NULL when fewer than two distinct prices exist.
	 */
	public static String UPDATE_LASTPRICE = String.format("UPDATE %s SET %s =" + " ( SELECT %s FROM %s WHERE %s = %s.%s AND %s = 0 GROUP BY %s ORDER BY %s DESC LIMIT 1,1 )", "pricewatch", "lastprice", "price", "pricehistory", "pricewatchid",
			"pricewatch", "_id", "status", "price", "time");

	public static String ADD_DELETEPENDING_COLUMN = String.format("alter table %s add column %s INTEGER NOT NULL DEFAULT 0", "pricewatch", "deletepending");

	/**
	 * Keeps only the last 80 characters of orgsig: for a 100-character value SUBSTR starts at
	 * 100-80+1=21 and keeps characters 21 through 100; shorter values are left unchanged.
	 */
	public static String TRUNCATE_ORGSIG = String.format("UPDATE %s SET %s = ( CASE WHEN LENGTH(%s)>%s THEN SUBSTR(%s,LENGTH(%s)-%s+1) ELSE %s END)", "pricewatch", "orgsig", "orgsig", 80, "orgsig", "orgsig", 80, "orgsig");
}

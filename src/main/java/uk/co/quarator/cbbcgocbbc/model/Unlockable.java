/*
 * Pairs an unlockable's id with its display title.
 */
package uk.co.quarator.cbbcgocbbc.model;

public class Unlockable 
{
	public String id;
	public String title;
	
	public Unlockable( String _id, String _title ) {
		id = _id;
		title = _title;
	}
}

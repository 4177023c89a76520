/*
 * Holds one achievement's id, dropdown, title and description as public fields set once by the
 * constructor.
 */
package uk.co.quarator.cbbcgocbbc.model;

public class Achievement 
{
	public String id;
	public String dropdown;
	public String title;
	public String description;
	
	public Achievement( String _id, String _dropdown,
				String _title, String _description )
	{
		id = _id;
		dropdown = _dropdown;
		title = _title;
		description = _description;
	}
}

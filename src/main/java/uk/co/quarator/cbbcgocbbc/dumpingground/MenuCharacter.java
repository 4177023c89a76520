/*
 * Holds one menu character's image, door point, slide edge, state and timer, all updated by
 * DumpingGroundMenuCharacterView.
 */
package uk.co.quarator.cbbcgocbbc.dumpingground;

import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;

class MenuCharacter {
	public BitmapDrawable image;
	public Point doorPosition;
	public DumpingGroundMenuCharacterView.AnimState state;
	public DumpingGroundMenuCharacterView.Position position;
	public float animTime;
}

/*
 * Holds a friend-group selection as four flags plus optional custom group ids, and compares two
 * selections field by field with null-aware array equality.
 */
package com.rennevo.ljclient.objects;

import java.util.Arrays;

public class FriendGroupsFilter {
	public boolean All;
	public boolean Journals;
	public boolean Translations;
	public boolean Communities;
	public int[] CustomGroups;
	
	public boolean equals(FriendGroupsFilter a_fgf)
	{
		boolean result =
			All == a_fgf.All &&
			Journals == a_fgf.Journals &&
			Translations == a_fgf.Translations &&
			Communities == a_fgf.Communities;  
		
		// Two null arrays match, and null against non-null does not; otherwise Arrays.equals
		// checks length and order, so {1,2} differs from {2,1}.
		if (CustomGroups != null)
			result = result && (a_fgf.CustomGroups != null) && Arrays.equals(CustomGroups, a_fgf.CustomGroups); 
		else
			result = result && (a_fgf.CustomGroups == null);
		
		return result;
	}
}

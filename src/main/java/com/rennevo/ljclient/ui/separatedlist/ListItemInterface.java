/*
 * List entries expose a text label and can be ordered against each other.
 */
package com.rennevo.ljclient.ui.separatedlist;

public interface ListItemInterface extends Comparable
{
   public String getLabel();
   
   public int compareTo(Object arg0);      
}

package com.rennevo.ljclient.ui.separatedlist;

public class ListItemObject implements ListItemInterface
{
   private String mLabel;
   
   public ListItemObject(String label)
   {
      mLabel = label;
   }
   
   public String getLabel()
   {
      return mLabel;
   }
   
   public int compareTo(Object arg0)
   {
      return mLabel.compareToIgnoreCase(((ListItemInterface)arg0).getLabel());
   }
}

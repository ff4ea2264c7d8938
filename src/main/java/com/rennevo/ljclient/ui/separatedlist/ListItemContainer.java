package com.rennevo.ljclient.ui.separatedlist;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

/**
 * Collects items and groups them into sections by the upper-cased first letter of their label.
 */
public class ListItemContainer<T extends ListItemObject>
{
   private ArrayList<T> mData = new ArrayList<T>();
   
   public void addData(T item)
   {
      mData.add(item);
   }
   
   /**
    * Sections in alphabetical order, each one sorted by label.
    */
   @SuppressWarnings("unchecked")
   public Map<String, ArrayList<T>> getSortedData()
   {
      Map<String, ArrayList<T>> result = new TreeMap<String, ArrayList<T>>();
      for (T item : mData)
      {
         String label = item.getLabel();
         String key = label.length() == 0 ? "" : label.substring(0, 1).toUpperCase();
         ArrayList<T> section = result.get(key);
         if (section == null)
         {
            section = new ArrayList<T>();
            result.put(key, section);
         }
         section.add(item);
      }
      for (ArrayList<T> section : result.values())
         Collections.sort(section);
      return result;
   }
}

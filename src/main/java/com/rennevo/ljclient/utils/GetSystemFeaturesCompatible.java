package com.rennevo.ljclient.utils;

import android.content.Context;
import android.content.pm.PackageManager;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class GetSystemFeaturesCompatible
{
   /**
    * initalization. setup all needed Methods based on the
    * underlaying android system.
    */
   static {
      // Runs once per class load. Every later call uses the Method found here, or null if it was
      // not found.
      initCompatibility();
   };

   /**
    * PackageManager.hasSystemFeature(String), looked up by reflection;
    * stays null where the system doesn't have that method.
    */
   private static Method mDebug_hasSystemFeature;

   private static void initCompatibility()
   {
      try
      {
         // Stays null when the method is absent, and isCameraExists checks for that before calling
         // it.
         mDebug_hasSystemFeature = PackageManager.class.getMethod(
            "hasSystemFeature", new Class[] { String.class } );
         // found the method
      }
      catch (NoSuchMethodException nsm)
      {
          // did'nt find the method
      }
   }


   /**
    * wrapps a call to PackageManager.hasSystemFeatures().
    * @param context A Context object (Activity)
    * @param feature the requested sysstem feature
    * @return true if the requested system feature is supported
    */
   private static boolean hasSystemFeature(Context context, String feature) throws IOException
   {
      boolean result = false;

      try {
         // An IllegalAccessException is only printed and leaves result false.
         result = ((Boolean) mDebug_hasSystemFeature.invoke(context.getPackageManager(), feature)).booleanValue();
      }
      catch (InvocationTargetException ite)
      {
          /* unwrap the exception to to reduce number of clauses to catch */
          Throwable cause = ite.getCause();
          // Rethrows the cause itself when it is an IOException, RuntimeException or Error. Any
          // other checked cause is wrapped in a RuntimeException.
          if (cause instanceof IOException)
              throw (IOException) cause;
          if (cause instanceof RuntimeException)
              throw (RuntimeException) cause;
          if (cause instanceof Error)
              throw (Error) cause;
          throw new RuntimeException(ite);
      }
      catch (IllegalAccessException ie)
      {
          System.err.println("unexpected " + ie);
      }

      return result;
   }

   /**
    * dynamically tests for the system feature android.hardware.camera.
    * @param context a Context like Activity
    * @return true if the feature is supported
    */
   public boolean isCameraExists(Context context)
   {
      boolean result = false;

      // Without the method the result is always true. With it, a failed lookup gives false.
      if (mDebug_hasSystemFeature != null)
      {
          // hasSystemFeature is available
          try {
              result = hasSystemFeature(context, "android.hardware.camera");
          }
          catch (IOException e)
          {
              System.err.println("get feature failed!");
          }
      }
      else
      {
          // no hasSystemFeature
          result = true; // assume all to have a camera
      }


      return result;
   }

}

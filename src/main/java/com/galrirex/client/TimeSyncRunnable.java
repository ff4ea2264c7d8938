/*
 * Asks an NTP server for the current time and stores the offset from the local clock, in whole
 * seconds, in both OAuth.deltaTime and preferences. Any exception is printed and leaves both
 * values unchanged, and the client is always closed. The lookup is a blocking network call with a
 * 10-second timeout.
 */
package com.galrirex.client;

import com.galrirex.client.oauth.OAuth;
import com.galrirex.client.sharedpreference.LJSharedPreference;

import java.net.InetAddress;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;

class TimeSyncRunnable implements Runnable {
	final SplashActivity splashActivity;

	TimeSyncRunnable(SplashActivity splashActivity) {
		this.splashActivity = splashActivity;
	}

	@Override
	public void run() {
		NTPUDPClient timeClient = new NTPUDPClient();
		timeClient.setDefaultTimeout(10000);
		try {
			InetAddress inetAddress = InetAddress.getByName("time-a.nist.gov");
			TimeInfo timeInfo = timeClient.getTime(inetAddress);
			long returnTime = timeInfo.getMessage().getTransmitTimeStamp()
					.getTime();
			// A transmit time of -1 is treated as no offset.
			if (returnTime == -1) {
				returnTime = 0;
			} else {
				// A positive result means the server is ahead. For example, server 5,000,700 ms
				// minus local 5,000,000 ms gives 700, which truncates to 0. A 3,200 ms lead gives
				// 3.
				returnTime = (returnTime - System.currentTimeMillis()) / 1000;
			}

			OAuth.deltaTime = returnTime;
			LJSharedPreference.setDeltaTime(splashActivity, returnTime);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			timeClient.close();
		}
	}
}

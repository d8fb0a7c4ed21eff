package com.telrato.example;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import com.telrato.api.BBRequest;
import com.telrato.api.BBRequestHandler;
import com.telrato.api.BBResult;
import com.telrato.api.TelraToAPI;

/**
 * Logs in, creates a tourney, adds teams and starts it, printing each result.
 * Arguments: EMAIL PASSWORD TITLE
 */
public class Example
{
	public static void main(String[] args) throws InterruptedException
	{
		// Constructing the API sets the credentials that later requests use. The instance itself
		// is not kept.
		new TelraToAPI(args[0], args[1]);
		System.out.println(call(BBRequest.login(args[0], args[1])));
		BBResult tourney = call(BBRequest.tourneyCreate(args[2]));
		System.out.println(tourney);
		for(String team : new String[] {"Red", "Blue", "Green", "Gold"})
			System.out.println(call(BBRequest.teamInsert(tourney.getString("TourneyID"), team)));
		System.out.println(call(BBRequest.tourneyStart(tourney.getString("TourneyID"), "1", null)));
	}
	
	/**
	 * Executes the request and waits for its handler's result.
	 */
	public static BBResult call(BBRequest request) throws InterruptedException
	{
		// A one-element array lets the anonymous handler hand its result back.
		final BBResult[] result = new BBResult[1];
		final CountDownLatch done = new CountDownLatch(1);
		request.execute(new BBRequestHandler()
		{
			public void onResponse(BBResult response)
			{
				result[0] = response;
				done.countDown();
			}
		});
		// With no response within 30 seconds, this returns null. The latch also makes the
		// handler's write visible to this thread.
		done.await(30, TimeUnit.SECONDS);
		return result[0];
	}
}

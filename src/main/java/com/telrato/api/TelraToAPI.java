package com.telrato.api;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;

public class TelraToAPI
{
	private String email = null; 
	private String password = null;
	private String apiKey = null;
	private static TelraToAPI instance;
	
	public static final float API_VERSION = 1.0f;
	
	/**
	 * Global Integer Definitions
	 */
	//Bracket Constants
	public static final int BRACKET_GROUPS = 0;
	public static final int BRACKET_WINNERS = 1;
	public static final int BRACKET_LOSERS = 2;
	public static final int BRACKET_FINALS = 3;
	public static final int BRACKET_BRONZE = 4;
	
	//Elimination Constants
	public static final int ELIMINATION_SINGLE = 1;
	public static final int ELIMINATION_DOUBLE = 2;
	
	//TourneyType Constants
	public static final int TOURNEY_TYPE_BRACKETS = 0;
	public static final int TOURNEY_TYPE_GROUPS = 1;
	
	//TeamStatus Constants
	public static final int TEAM_STATUS_UNCONFIRMED = 0;
	public static final int TEAM_STATUS_CONFIRMED = 1;
	public static final int TEAM_STATUS_BANNED = -1;
	
	
	public TelraToAPI(String email, String password)
	{
		this.email = email;
		this.password = password;
		// Every constructor replaces the shared instance, so BBRequests built afterwards use the
		// newest credentials.
		instance = this;
		
		//Clear the default User-Agent header property
		System.setProperty("http.agent", "");
	}
	public TelraToAPI(String apiKey)
	{
		this.apiKey = apiKey;
		instance = this;
		
		//Clear the default User-Agent header property
		System.setProperty("http.agent", "");
	}
	
	public static TelraToAPI getInstance()
	{
		return instance;
	}
	
	/**
	 * @param String service: full name of the TelraTo API service
	 * @param ArrayList<ArrayList<?>> : an array of arrays with 2 items each: argument -> value.
	 * values are each URL encoded explicitly, so don't do it when you're passing values to this method. Keys are not encoded
	 * @return the parsed result from the TelraTo API, or null on failure
	 */
	public BBResult call(String service, ArrayList<ArrayList<?>> args)
	{
		// The service name is inserted without encoding.
		String targetURL = System.getProperty("telrato.api.url", "https://telrato.com/api")+"?&APIService="+service+"&APIReturn=json";
		// An API key takes precedence over email and password whenever one was given.
		if(apiKey != null)
			targetURL += "&APIKey="+encodeValue(apiKey);
		else
			targetURL += "&APIEmail="+encodeValue(email)+"&APIPassword="+encodeValue(password);
			
		//append optional arguments
		if(!args.isEmpty())
			for(ArrayList<?> arg : args)
			{
				try
				{
					// Keys are inserted unencoded; a null or non-String value throws here and only
					// that argument is skipped.
					targetURL += "&"+arg.get(0)+"="+URLEncoder.encode((String)arg.get(1), "UTF-8");
				}catch(Exception ex){continue;}
			}
		
		try
		{
			URL url = new URL(targetURL);
			
			//use SSL connection
			HttpsURLConnection connection = (HttpsURLConnection)url.openConnection();
			// All parameters travel in the query string; no request body is written.
			connection.setRequestMethod("POST");
			connection.setRequestProperty("User-Agent", "TelraTo API Java: Version 1.0");
			
			String line = "";
			String out = "";
			
			// An HTTP error status makes this throw, so call returns null.
			try(BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream())))
			{
				while((line = reader.readLine()) !=null)
				{
					// Lines are joined without separators, which JSON parsing tolerates.
					out += line;
				}
			}
		
			return new BBResult(out);
		}catch(Exception ex)
		{
			return null;
		}
	}
	
	private static String encodeValue(String value)
	{
		try
		{
			// String.valueOf turns a null credential into the text "null".
			return URLEncoder.encode(String.valueOf(value), "UTF-8");
		}catch(UnsupportedEncodingException ex)
		{
			// UTF-8 is always available, so this is not expected to happen.
			throw new IllegalStateException(ex);
		}
	}
}

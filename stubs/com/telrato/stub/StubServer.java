/*
 * Stand-in for the TelraTo API server, for local runs and tests: it keeps tourneys and teams in
 * memory and serves the services that BBRequest's factories send, over HTTPS on localhost.
 */
package com.telrato.stub;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.telrato.api.TelraToAPI;

public class StubServer implements HttpHandler
{
	public static final String KEY_STORE = "stubs/localhost.p12";
	public static final String KEY_STORE_PASSWORD = "changeit";
	private static final String[] TOURNEY_SETTINGS = {"Title", "Description", "Public", "GameCode", "TypeID", "Elimination", "MaxTeams", "TeamMode", "TeamsFromGroup", "DateStart", "Location"};
	private static final String[] TEAM_SETTINGS = {"DisplayName", "CountryCode", "Status", "Notes", "NetworkDisplayName"};
	private static final String[][] GAMES = {{"SC2", "StarCraft II"}, {"LOL", "League of Legends"}, {"DOTA2", "Dota 2"}, {"CS2", "Counter-Strike 2"}};
	
	private String email;
	private String password;
	private String apiKey;
	private int lastID = 0;
	private Map<String, JSONObject> tourneys = new HashMap<String, JSONObject>();
	private Map<Integer, JSONObject> teams = new LinkedHashMap<Integer, JSONObject>();
	// Bracket slots by "TourneyID/round/slot", and each team's latest {round, slot}.
	private Map<String, Integer> slots = new HashMap<String, Integer>();
	private Map<Integer, int[]> positions = new HashMap<Integer, int[]>();
	
	public StubServer(String email, String password, String apiKey)
	{
		this.email = email;
		this.password = password;
		this.apiKey = apiKey;
	}
	
	public static void main(String[] args) throws Exception
	{
		HttpsServer server = new StubServer(args[1], args[2], args[3]).start(Integer.parseInt(args[0]));
		System.out.println("Stub API server on https://localhost:"+server.getAddress().getPort()+"/api");
	}
	
	public HttpsServer start(int port) throws Exception
	{
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		keyStore.load(new FileInputStream(KEY_STORE), KEY_STORE_PASSWORD.toCharArray());
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(keyStore, KEY_STORE_PASSWORD.toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keys.getKeyManagers(), null, null);
		HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/api", this);
		server.start();
		return server;
	}
	
	public void handle(HttpExchange exchange) throws IOException
	{
		// A parameter given twice counts by its first value.
		Map<String, String> params = new HashMap<String, String>();
		for(String pair : exchange.getRequestURI().getRawQuery().split("&"))
		{
			int equals = pair.indexOf('=');
			if(equals > 0 && !params.containsKey(pair.substring(0, equals)))
				params.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
		}
		byte[] body = serve(params).toString().getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(200, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}
	
	private JSONObject serve(Map<String, String> p)
	{
		if(!apiKey.equals(p.get("APIKey")) && !(email.equals(p.get("APIEmail")) && password.equals(p.get("APIPassword"))))
			return new JSONObject().put("Result", 401);
		String service = p.get("APIService");
		String teamID = p.get("TourneyTeamID");
		JSONObject answer = new JSONObject().put("Result", 200);
		try
		{
			if("User.UserLogin.Login".equals(service))
			{
				if(!email.equals(p.get("Email")) || !password.equals(p.get("Password")))
					answer.put("Result", 401);
			}else if("Tourney.TourneyCreate.Create".equals(service))
			{
				String tourneyID = Integer.toString(++lastID);
				JSONObject tourney = copy(new JSONObject().put("TourneyID", tourneyID), p, TOURNEY_SETTINGS);
				tourneys.put(tourneyID, tourney);
				answer.put("TourneyID", tourneyID);
				if("1".equals(p.get("ReturnData")))
					answer.put("Tourney", tourney);
			}else if("Tourney.TourneyUpdate.Settings".equals(service))
			{
				answer.put("Tourney", copy(tourney(p), p, TOURNEY_SETTINGS));
			}else if("Tourney.TourneyDelete.Delete".equals(service))
			{
				String tourneyID = tourney(p).getString("TourneyID");
				tourneys.remove(tourneyID);
				for(Iterator<JSONObject> it = teams.values().iterator(); it.hasNext();)
					if(tourneyID.equals(it.next().getString("TourneyID")))
						it.remove();
			}else if("Tourney.TourneyStart.Start".equals(service))
			{
				String tourneyID = tourney(p).put("Seeding", p.get("Seeding")).getString("TourneyID");
				List<String> order = new ArrayList<String>();
				for(Integer id : teams.keySet())
					order.add(id.toString());
				if(p.get("Teams") != null)
					order = Arrays.asList(p.get("Teams").split(","));
				int slot = 0;
				for(String seed : order)
				{
					JSONObject team = team(seed);
					if(tourneyID.equals(team.getString("TourneyID")) && team.optInt("Status") == TelraToAPI.TEAM_STATUS_CONFIRMED)
						place(tourneyID, 0, slot++, team.getInt("TourneyTeamID"));
				}
			}else if("Tourney.TourneyRound.Update".equals(service))
			{
				JSONObject round = copy(new JSONObject(), p, "Bracket", "Round", "BestOf", "Map", "date");
				tourney(p).put("Bracket"+p.get("Bracket")+"Round"+p.get("Round"), round);
				answer.put("Round", round);
			}else if("Tourney.TourneyTeam.Insert".equals(service))
			{
				tourney(p);
				teams.put(++lastID, copy(new JSONObject().put("TourneyTeamID", lastID).put("TourneyID", p.get("TourneyID")), p, TEAM_SETTINGS));
				answer.put("TourneyTeamID", lastID);
			}else if("Tourney.TourneyTeam.Update".equals(service))
			{
				answer.put("TourneyTeam", copy(team(teamID), p, TEAM_SETTINGS));
			}else if("Tourney.TourneyTeam.Confirm".equals(service))
			{
				answer.put("TourneyTeam", team(teamID).put("Status", TelraToAPI.TEAM_STATUS_CONFIRMED));
			}else if("Tourney.TourneyTeam.Unconfirm".equals(service))
			{
				answer.put("TourneyTeam", team(teamID).put("Status", TelraToAPI.TEAM_STATUS_UNCONFIRMED));
			}else if("Tourney.TourneyTeam.Ban".equals(service))
			{
				answer.put("TourneyTeam", team(teamID).put("Status", TelraToAPI.TEAM_STATUS_BANNED));
			}else if("Tourney.TourneyTeam.Delete".equals(service))
			{
				teams.remove(team(teamID).getInt("TourneyTeamID"));
			}else if("Tourney.TourneyTeam.ReportWin".equals(service))
			{
				tourney(p);
				JSONObject team = team(teamID);
				if(opponent(team) == 0)
					return new JSONObject().put("Result", 400);
				int[] at = positions.get(team.getInt("TourneyTeamID"));
				place(team.getString("TourneyID"), at[0] + 1, at[1] / 2, team.getInt("TourneyTeamID"));
			}else if("Tourney.TourneyTeam.GetOTourneyTeamID".equals(service))
			{
				answer.put("OTourneyTeamID", opponent(team(teamID)));
			}else if("Game.GameSearch.Search".equals(service))
			{
				JSONArray games = new JSONArray();
				for(String[] game : GAMES)
					if(matches(p.get("Game"), game[0], game[1]))
						games.put(new JSONObject().put("GameCode", game[0]).put("Game", game[1]));
				answer.put("Games", games);
			}else if("Country.CountrySearch.Search".equals(service))
			{
				JSONArray countries = new JSONArray();
				for(String code : Locale.getISOCountries())
				{
					String country = new Locale("", code).getDisplayCountry(Locale.ENGLISH);
					if(matches(p.get("Country"), code, country))
						countries.put(new JSONObject().put("CountryCode", code).put("Country", country));
				}
				answer.put("Countries", countries);
			}else
				answer.put("Result", 400);
		}catch(NoSuchElementException ex)
		{
			return new JSONObject().put("Result", 404);
		}catch(RuntimeException ex)
		{
			return new JSONObject().put("Result", 400);
		}
		return answer;
	}
	
	private JSONObject tourney(Map<String, String> p)
	{
		JSONObject tourney = tourneys.get(p.get("TourneyID"));
		if(tourney == null)
			throw new NoSuchElementException();
		return tourney;
	}
	
	private JSONObject team(String tourneyTeamID)
	{
		JSONObject team = teams.get(Integer.valueOf(tourneyTeamID.trim()));
		if(team == null)
			throw new NoSuchElementException();
		return team;
	}
	
	private void place(String tourneyID, int round, int slot, int tourneyTeamID)
	{
		slots.put(tourneyID+"/"+round+"/"+slot, tourneyTeamID);
		positions.put(tourneyTeamID, new int[] {round, slot});
	}
	
	/**
	 * The team met in the team's current match: slots 2k and 2k+1 meet, and the winner takes
	 * slot k of the next round. 0 when it has no opponent or the match is decided.
	 */
	private int opponent(JSONObject team)
	{
		String tourneyID = team.getString("TourneyID");
		int[] at = positions.get(team.getInt("TourneyTeamID"));
		Integer opponent = (at == null) ? null : slots.get(tourneyID+"/"+at[0]+"/"+(at[1] ^ 1));
		if(opponent == null || slots.containsKey(tourneyID+"/"+(at[0] + 1)+"/"+(at[1] / 2)))
			return 0;
		return opponent;
	}
	
	// Each given value replaces the stored one, except the text "null".
	private static JSONObject copy(JSONObject target, Map<String, String> p, String... keys)
	{
		for(String key : keys)
			if(p.get(key) != null && !p.get(key).equals("null"))
				target.put(key, p.get(key));
		return target;
	}
	
	private static boolean matches(String filter, String code, String name)
	{
		String text = (filter == null) ? "" : filter.toLowerCase(Locale.ENGLISH);
		return code.toLowerCase(Locale.ENGLISH).contains(text) || name.toLowerCase(Locale.ENGLISH).contains(text);
	}
}

/*
 * Builds one TelraTo API service call as an ordered list of key/value pairs and sends it on a
 * separate thread. The static factories each create a request for one service and fill in default
 * arguments. Callers may override any argument with addArg before calling execute. execute passes
 * the service name and pairs to the shared TelraToAPI, which encodes each value into the request
 * URL. The parsed BBResult, or null if the call failed, is then handed to the handler.
 */
package com.telrato.api;

import java.util.ArrayList;

public class BBRequest
{
	private TelraToAPI bb;
	private String service;
	/**
	 * Each inner list is [key, value], both Strings. The list order is the order in which
	 * parameters are appended to the URL, and addArg keeps at most one pair per key.
	 */
	private ArrayList<ArrayList<?>> args = new ArrayList<ArrayList<?>>();
	
	/**
	 * Takes the most recently constructed TelraToAPI, so one must exist first or execute hits
	 * a null reference on its worker thread.
	 */
	public BBRequest(String service)
	{
		this.bb = TelraToAPI.getInstance();
		this.service = service;
	}
	
	public void addArg(String key, String value)
	{
		// Pass the value unencoded: TelraToAPI.call URL-encodes each value but appends keys
		// exactly as given.
		ArrayList<String> valuePair = new ArrayList<String>();
		valuePair.add(key);
		valuePair.add(value);
		// A pair with the same key is replaced, and the new pair goes to the end.
		int index = args.size() - 1;
		// The scan runs backwards from the end, and keys match case-sensitively. For example, with
		// keys [A, B, C], adding B stops at index 1, so the list becomes [A, C, B].
		while(index > -1 && !args.get(index).get(0).equals(key))
			index--;
		if(index > -1)
		{
			args.remove(index);
		}
		args.add(valuePair);
	}
	public void addArg(String key, int value)
	{
		addArg(key, Integer.toString(value));
	}
	public void addArg(String key, boolean value)
	{
		addArg(key, (value) ? "1":"0");
	}
	/**
	 * Each call starts a new thread, so handler.onResponse runs on that thread, not the caller's.
	 * The result is null when TelraToAPI.call caught any exception, such as a network or JSON
	 * parsing error.
	 */
	public void execute(final BBRequestHandler handler)
	{
		Thread thread = new Thread(new Runnable() {
			public void run()
			{
				BBResult result = bb.call(service, args);
				handler.onResponse(result);
			}
		});
		thread.start();
	}
	
	/**
	 * Methods used to build API calls
	 */
	public static BBRequest tourneyCreate(String title)
	{
		BBRequest bbr = new BBRequest("Tourney.TourneyCreate.Create");
		bbr.addArg("Title", title);
		// A null value makes URLEncoder.encode throw inside TelraToAPI.call, which then skips that
		// pair. As a result, Description, DateStart, Location and Teams are left out of the URL
		// entirely.
		bbr.addArg("Description", null);
		bbr.addArg("Public", 1);
		bbr.addArg("GameCode", "SC2");
		// These constants go through the int overload, so the brackets type is sent as "0" and
		// single elimination as "1".
		bbr.addArg("TypeID", TelraToAPI.TOURNEY_TYPE_BRACKETS);
		bbr.addArg("Elimination", TelraToAPI.ELIMINATION_SINGLE);
		bbr.addArg("MaxTeams", 8);
		bbr.addArg("TeamMode", 1);
		bbr.addArg("TeamsFromGroup", 2);
		bbr.addArg("DateStart", null);
		bbr.addArg("Location", null);
		bbr.addArg("Teams", null);
		bbr.addArg("ReturnData", 1);
		return bbr;
	}
	public static BBRequest tourneyUpdate(String tourneyID)
	{
		BBRequest bbr = new BBRequest("Tourney.TourneyUpdate.Settings");
		bbr.addArg("TourneyID", tourneyID);
		// Each setting starts as the literal text "null", which leaves it as it is; addArg with a
		// new value for one of these keys replaces it.
		bbr.addArg("Title", "null");
		bbr.addArg("Description", "null");
		bbr.addArg("Public", "null");
		bbr.addArg("GameCode", "null");
		bbr.addArg("TypeID", "null");
		bbr.addArg("Elimination", "null");
		bbr.addArg("MaxTeams", "null");
		bbr.addArg("TeamMode", "null");
		bbr.addArg("TeamsFromGroup", "null");
		bbr.addArg("DateStart", "null");
		bbr.addArg("Location", "null");
		return bbr;
	}
	public static BBRequest tourneyDelete(String tourneyID)
	{
		BBRequest bbr = new BBRequest("Tourney.TourneyDelete.Delete");
		bbr.addArg("TourneyID", tourneyID);
		return bbr;
	}
	public static BBRequest tourneyStart(String tourneyID, String seeding, String seeds)
	{
		BBRequest bbr = new BBRequest("Tourney.TourneyStart.Start");
		bbr.addArg("TourneyID", tourneyID);
		bbr.addArg("Seeding", seeding);
		// The seeds string is sent under the key "Teams".
		bbr.addArg("Teams", seeds);
		return bbr;
	}
	public static BBRequest tourneyRoundUpdate(String tourneyID, int bracket, int round, int bestOf, String map, String date)
	{
		BBRequest bbr =  new BBRequest("Tourney.TourneyRound.Update");
		bbr.addArg("TourneyID", tourneyID);
		bbr.addArg("Bracket", bracket);
		bbr.addArg("Round", round);
		bbr.addArg("BestOf", bestOf);
		bbr.addArg("Map", map);
		// Because keys match case-sensitively, this lowercase "date" is a separate key from any
		// "Date".
		bbr.addArg("date", date);
		return bbr;
	}
	public static BBRequest teamInsert(String tourneyID, String displayName)
	{
		BBRequest bbr =  new BBRequest("Tourney.TourneyTeam.Insert");
		bbr.addArg("TourneyID", tourneyID);
		bbr.addArg("DisplayName", displayName);
		bbr.addArg("Status", TelraToAPI.TEAM_STATUS_CONFIRMED);
		return bbr;
	}
	public static BBRequest teamUpdate(int tourneyTeamID)
	{
		BBRequest bbr =  new BBRequest("Tourney.TourneyTeam.Update");
		bbr.addArg("TourneyTeamID", tourneyTeamID);
		// These use the same "null"-text defaults as tourneyUpdate; replace any of them with
		// addArg before calling execute.
		bbr.addArg("DisplayName", "null");
		bbr.addArg("CountryCode", "null");
		bbr.addArg("Status", "null");
		bbr.addArg("Notes", "null");
		bbr.addArg("NetworkDisplayName", "null");
		return bbr;
	}
	public static BBRequest teamConfirm(int tourneyTeamID)
	{
		BBRequest bbr =  new BBRequest("Tourney.TourneyTeam.Confirm");
		bbr.addArg("TourneyTeamID", tourneyTeamID);
		return bbr;
	}
	public static BBRequest teamUnconfirm(int tourneyTeamID)
	{
		BBRequest bbr =  new BBRequest("Tourney.TourneyTeam.Unconfirm");
		bbr.addArg("TourneyTeamID", tourneyTeamID);
		return bbr;
	}
	public static BBRequest teamBan(int tourneyTeamID)
	{
		BBRequest bbr =  new BBRequest("Tourney.TourneyTeam.Ban");
		bbr.addArg("TourneyTeamID", tourneyTeamID);
		return bbr;
	}
	public static BBRequest teamDelete(int tourneyTeamID)
	{
		BBRequest bbr =  new BBRequest("Tourney.TourneyTeam.Delete");
		bbr.addArg("TourneyTeamID", tourneyTeamID);
		return bbr;
	}
	public static BBRequest teamReportWin(String tourneyID, int tourneyTeamID)
	{
		BBRequest bbr =  new BBRequest("Tourney.TourneyTeam.ReportWin");
		bbr.addArg("TourneyID", tourneyID);
		bbr.addArg("TourneyTeamID", tourneyTeamID);
		return bbr;
	}
	public static BBRequest teamGetOpponent(int tourneyTeamID)
	{
		BBRequest bbr =  new BBRequest("Tourney.TourneyTeam.GetOTourneyTeamID");
		bbr.addArg("TourneyTeamID", tourneyTeamID);
		return bbr;
	}
	public static BBRequest gameSearch(String filter)
	{
		BBRequest bbr =  new BBRequest("Game.GameSearch.Search");
		bbr.addArg("Game", filter);
		return bbr;
	}
	public static BBRequest countrySearch(String filter)
	{
		BBRequest bbr =  new BBRequest("Country.CountrySearch.Search");
		bbr.addArg("Country", filter);
		return bbr;
	}
	public static BBRequest login(String email, String password)
	{
		BBRequest bbr =  new BBRequest("User.UserLogin.Login");
		// The email and password become query values in the request URL, encoded by
		// TelraToAPI.call.
		bbr.addArg("Email", email);
		bbr.addArg("Password", password);
		return bbr;
	}
}

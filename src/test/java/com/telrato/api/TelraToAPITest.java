/*
 * Runs the client's request factories against a StubServer, started once on a free localhost port,
 * and sends every request through Example.call, checking the result codes and the JSON that comes
 * back. The server keeps its state for the whole class, so tourneys and teams made by one test
 * remain for the others, and tests that need a tourney create their own and work only with the IDs
 * they get back. Before each test the client is reset to the stub's API key, so a test that swaps
 * credentials does not carry them into the next.
 */
package com.telrato.api;

import static com.telrato.example.Example.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpsServer;
import com.telrato.stub.StubServer;

public class TelraToAPITest
{
	private static final String EMAIL = "ann@example.com";
	private static final String PASSWORD = "secret";
	private static HttpsServer server;
	private static String url;
	
	@BeforeClass
	public static void startStub() throws Exception
	{
		// Port 0 lets the system pick a free port, and the URL is built from the port actually
		// bound.
		server = new StubServer(EMAIL, PASSWORD, "key").start(0);
		url = "https://localhost:"+server.getAddress().getPort()+"/api";
		// Kept in a field so requestBuiltByHand can restore it after pointing the property at an
		// unreachable address.
		System.setProperty("telrato.api.url", url);
	}
	
	@AfterClass
	public static void stopStub()
	{
		server.stop(0);
	}
	
	@Before
	public void signIn()
	{
		// The stub accepts a request that carries either this key or its email and password, so
		// each test starts authorised.
		new TelraToAPI("key");
	}
	
	@Test
	public void signingIn() throws Exception
	{
		// Login succeeds while the client is signed in by key alone, because the stub checks the
		// login's own Email and Password arguments.
		assertEquals(200, call(BBRequest.login(EMAIL, PASSWORD)).result);
		new TelraToAPI(EMAIL, PASSWORD);
		assertEquals(200, call(BBRequest.login(EMAIL, PASSWORD)).result);
		// A wrong login password gives 401 even though the credentials the client signed in with
		// are correct.
		assertEquals(401, call(BBRequest.login(EMAIL, "wrong")).result);
		// A wrong key leaves no valid credentials, so even a game search is refused with 401.
		new TelraToAPI("wrong");
		assertEquals(401, call(BBRequest.gameSearch("")).result);
	}
	
	@Test
	public void requestBuiltByHand() throws Exception
	{
		BBRequest request = new BBRequest("Tourney.TourneyCreate.Create");
		request.addArg("Title", "By hand");
		request.addArg("MaxTeams", 16);
		// The stub returns the Tourney only when ReturnData arrives as "1", so this checks how a
		// boolean argument is sent.
		request.addArg("ReturnData", true);
		JSONObject tourney = call(request).getJSONObject("Tourney");
		assertEquals("By hand", tourney.getString("Title"));
		// The stub stores MaxTeams as text, and getInt still reads it as 16.
		assertEquals(16, tourney.getInt("MaxTeams"));
		// The expected null shows call getting no result when the server cannot be reached; call
		// returns null when no response arrives within 30 seconds.
		System.setProperty("telrato.api.url", "https://localhost:1/api");
		try
		{
			assertNull(call(BBRequest.gameSearch("")));
		}finally
		{
			// Restored in finally so a failed assertion does not leave later tests pointed at the
			// unreachable address.
			System.setProperty("telrato.api.url", url);
		}
	}
	
	@Test
	public void tourneys() throws Exception
	{
		BBResult created = call(BBRequest.tourneyCreate("Cup"));
		String tourneyID = created.getString("TourneyID");
		// Description is null and left out; the settings after it are still sent.
		assertEquals("SC2", created.getJSONObject("Tourney").getString("GameCode"));
		assertEquals(false, created.getJSONObject("Tourney").has("Description"));
		BBRequest update = BBRequest.tourneyUpdate(tourneyID);
		update.addArg("Title", "New");
		JSONObject tourney = call(update).getJSONObject("Tourney");
		assertEquals("New", tourney.getString("Title"));
		// Only Title was added to the update, and MaxTeams keeps the 8 it had after creation.
		assertEquals(8, tourney.getInt("MaxTeams"));
		assertEquals(200, call(BBRequest.tourneyStart(tourneyID, "1", null)).result);
		JSONObject round = call(BBRequest.tourneyRoundUpdate(tourneyID, TelraToAPI.BRACKET_WINNERS, 1, 3, "Arena", "2026-12-24")).getJSONObject("Round");
		assertEquals(3, round.getInt("BestOf"));
		assertEquals("Arena", round.getString("Map"));
		assertEquals(200, call(BBRequest.tourneyDelete(tourneyID)).result);
		// The second delete finds no tourney and gets 404.
		assertEquals(404, call(BBRequest.tourneyDelete(tourneyID)).result);
	}
	
	@Test
	public void teams() throws Exception
	{
		String tourneyID = call(BBRequest.tourneyCreate("Cup")).getString("TourneyID");
		int team = call(BBRequest.teamInsert(tourneyID, "Red")).getInt("TourneyTeamID");
		BBRequest update = BBRequest.teamUpdate(team);
		update.addArg("CountryCode", "DE");
		JSONObject stored = call(update).getJSONObject("TourneyTeam");
		assertEquals("DE", stored.getString("CountryCode"));
		// The update added only CountryCode, so the DisplayName from the insert is kept.
		assertEquals("Red", stored.getString("DisplayName"));
		assertEquals(TelraToAPI.TEAM_STATUS_UNCONFIRMED, call(BBRequest.teamUnconfirm(team)).getJSONObject("TourneyTeam").getInt("Status"));
		assertEquals(TelraToAPI.TEAM_STATUS_CONFIRMED, call(BBRequest.teamConfirm(team)).getJSONObject("TourneyTeam").getInt("Status"));
		assertEquals(TelraToAPI.TEAM_STATUS_BANNED, call(BBRequest.teamBan(team)).getJSONObject("TourneyTeam").getInt("Status"));
		assertEquals(200, call(BBRequest.teamDelete(team)).result);
		// Once deleted, the team is unknown, so a team service on it gives 404.
		assertEquals(404, call(BBRequest.teamBan(team)).result);
	}
	
	@Test
	public void matches() throws Exception
	{
		String tourneyID = call(BBRequest.tourneyCreate("Cup")).getString("TourneyID");
		int[] teams = new int[4];
		String seeds = "";
		for(int i = 0; i < teams.length; i++)
		{
			teams[i] = call(BBRequest.teamInsert(tourneyID, "Team "+i)).getInt("TourneyTeamID");
			// Each ID goes in front, so after four teams seeds reads
			// teams[3],teams[2],teams[1],teams[0]; for i == 0 no comma is added, which leaves no
			// trailing comma.
			seeds = teams[i]+(i == 0 ? "" : ",")+seeds;
		}
		// Seeded in reverse: 3 meets 2, and 1 meets 0.
		assertEquals(200, call(BBRequest.tourneyStart(tourneyID, "1", seeds)).result);
		assertEquals(teams[2], opponent(teams[3]));
		assertEquals(teams[0], opponent(teams[1]));
		// teams[3] beats teams[2] and moves on to round 1, which decides their match, so teams[2]
		// then has no opponent and its own win report gives 400.
		assertEquals(200, call(BBRequest.teamReportWin(tourneyID, teams[3])).result);
		assertEquals(0, opponent(teams[2]));
		assertEquals(400, call(BBRequest.teamReportWin(tourneyID, teams[2])).result);
		assertEquals(200, call(BBRequest.teamReportWin(tourneyID, teams[0])).result);
		// After its win, teams[0] takes round 1 slot 1 (slot 3 / 2), which pairs it with teams[3]
		// in slot 0.
		assertEquals(teams[0], opponent(teams[3]));
	}
	
	@Test
	public void lookups() throws Exception
	{
		// The stub matches the search text against each code and name without regard to case, so
		// "starcraft" finds StarCraft II.
		assertEquals("SC2", call(BBRequest.gameSearch("starcraft")).getJSONArray("Games").getJSONObject(0).getString("GameCode"));
		assertEquals(0, call(BBRequest.gameSearch("zzz")).getJSONArray("Games").length());
		// Country names come from the JVM's English locale data, where the name for GB is United
		// Kingdom.
		assertEquals("GB", call(BBRequest.countrySearch("United Kingdom")).getJSONArray("Countries").getJSONObject(0).getString("CountryCode"));
		assertEquals(0, call(BBRequest.countrySearch("zzz")).getJSONArray("Countries").length());
	}
	
	@Test
	public void resultIsZeroWhenMissing() throws Exception
	{
		// A reply with no Result key leaves result at 0.
		assertEquals(0, new BBResult("{\"Games\":[]}").result);
	}
	
	/**
	 * Gives the team's current opponent, or 0 when it has none, as after its match is decided.
	 */
	private static int opponent(int tourneyTeamID) throws InterruptedException
	{
		return call(BBRequest.teamGetOpponent(tourneyTeamID)).getInt("OTourneyTeamID");
	}
}

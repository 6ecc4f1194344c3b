package ixvarex.worklist.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import ixvarex.worklist.failure.WorkListException;

public class RequestTokenManagerTest
{
	@Test
	public void tokenRoundTripsAndIsUrlSafe() throws Exception
	{
		Map<String, String> data = new HashMap<String, String>();
		data.put("USER", "WORKLIST:anna");
		data.put("ENTRY_ID", "item <1> & \"2\"");
		String token = RequestTokenManager.createRequestToken(data);
		assertTrue(token, token.matches("[A-Za-z0-9_.~-]+"));
		assertEquals(data, RequestTokenManager.decodeRequestToken(token));
	}

	@Test(expected = WorkListException.class)
	public void garbageTokenIsRefused() throws Exception
	{
		RequestTokenManager.decodeRequestToken("no-token-at-all");
	}

	@Test
	public void mainPrintsTheDecodedValues() throws Exception
	{
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true, "UTF-8"));
		try
		{
			RequestTokenManager.main(new String[0]);
		}
		finally
		{
			System.setOut(old);
		}
		String[] lines = out.toString("UTF-8").trim().split("\\R");
		assertEquals(2, lines.length);
		assertTrue(lines[1], lines[1].contains("id2=sdafasdfsdasdaf654"));
	}
}

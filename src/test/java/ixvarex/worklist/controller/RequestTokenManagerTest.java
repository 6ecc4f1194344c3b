/*
 * Runs RequestTokenManager.main with System.out caught in a UTF-8 buffer and expects two printed
 * lines, the second holding the decoded id2 value.
 */
package ixvarex.worklist.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class RequestTokenManagerTest
{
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
			// Restored in finally so that a throwing main cannot leave later output captured.
			System.setOut(old);
		}
		String[] lines = out.toString("UTF-8").trim().split("\\R");
		assertEquals(2, lines.length);
		assertTrue(lines[1], lines[1].contains("id2=sdafasdfsdasdaf654"));
	}
}

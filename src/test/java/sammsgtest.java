/*
 * Checks how sammsg builds command lines and parses replies, with no bridge running.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;

import org.junit.jupiter.api.Test;

// Les messages SAM, sans bridge
public class sammsgtest
{
	@Test
	void buildsacommandfromitsparts()
	{
		HashMap<String, String> arg = new HashMap<String, String>();
		arg.put("NAME", "example.i2p");
		assertEquals("NAMING LOOKUP NAME=example.i2p", new sammsg("NAMING", "LOOKUP", arg).getmessage());
		// With no arguments the message is just its first word.
		assertEquals("QUIT", new sammsg("QUIT").getmessage());
		arg.clear();
		arg.put("inbound.length", "1");
		// Keys keep their case when the command is built.
		assertEquals("SESSION CREATE inbound.length=1", new sammsg("SESSION", "CREATE", arg).getmessage());
	}
	
	@Test
	void parsesareplywithquotedvalues()
	{
		sammsg sm = sammsg.parsesamresp("STREAM STATUS RESULT=CANT_REACH_PEER MESSAGE=\"can not reach\"");
		assertEquals("STREAM", sm.first);
		assertEquals("STATUS", sm.second);
		// Argument names are looked up regardless of case, and quoted values keep their spaces.
		assertEquals("CANT_REACH_PEER", sm.getarg("result"));
		assertEquals("can not reach", sm.getarg("MESSAGE"));
		// Argument order does not matter when parsing.
		sm = sammsg.parsesamresp("STREAM STATUS MESSAGE=\"can not reach\" RESULT=I2P_ERROR");
		assertEquals("can not reach", sm.getarg("message"));
		assertEquals("I2P_ERROR", sm.getarg("RESULT"));
	}
}

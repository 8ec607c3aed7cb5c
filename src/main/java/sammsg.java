import java.util.HashMap;
import java.util.Iterator;

// Class permettant de stocker les messages du protocole SAM
public class sammsg
{
	// Message à stocker
	public String					first;
	public String					second;
	public HashMap<String, String>	arguments;
	
	// Constructeur
	public
	sammsg(String first)
	{
		initialize(first, null, new HashMap<String, String>());
	}
	
	public
	sammsg(String first, HashMap<String, String> arg)
	{
		initialize(first, null, arg);
	}
	
	public
	sammsg(String first, String second)
	{
		initialize(first, second, new HashMap<String, String>());
	}
	
	public
	sammsg(String first, String second, HashMap<String, String> arg)
	{
		initialize(first, second, arg);
	}
	
	// Accesseur
	public
	String getarg(String key)
	{
		String result = arguments.get(key);
		// Bridge replies use upper-case keys, so "result" finds RESULT; null when neither exists.
		if (result == null) result = arguments.get(key.toUpperCase());
		return result;
	}
	
	public
	String getmessage()
	{
		String message = first;
		if (second != null) message += " " + second;
		// HashMap order, so arguments go out in no fixed order; keys go out as given (I2CP option
		// names are lower case) and values unquoted, so a space inside a value splits it.
		Iterator<String> intr = arguments.keySet().iterator();
		String key;
		while (intr.hasNext())
		{
			key = intr.next();
			message += " " + key + "=" + arguments.get(key);
		}
		return message;
	}
	
	protected
	void initialize(String first, String second, HashMap<String, String> arg)
	{
		this.first = first;
		this.second = second;
		this.arguments = arg;
	}
	
	// Static Method
	public static
	sammsg parsesamresp(String sm)
	{
		String first, second;
		// Needs at least three space-separated tokens: "HELLO REPLY RESULT=OK" gives HELLO, REPLY
		// and RESULT -> OK.
		int start = 0, end = sm.indexOf(' ');
		
		first = sm.substring(start, end);
		
		start = end;
		end = sm.indexOf(' ', start + 1);
		
		second = sm.substring(start + 1, end);
		
		HashMap<String, String> arg = new HashMap<String, String>();
		while (end < sm.length())
		{
			start = end;
			end = sm.indexOf(' ', start + 1);
			if (end == -1) end = sm.length();
			String bloc = sm.substring(start + 1, end);
			
			int equalPos = bloc.indexOf("=");
			// Supporte les valeurs entre guillemets.
			if (bloc.charAt(equalPos + 1) == '"')
			{
				// The value starts after =" (start + equalPos + 3) and runs to the next quote; end
				// moves past it, so MESSAGE="bad dest" yields bad dest.
				end = sm.indexOf('"', start + equalPos + 3) + 1;
				arg.put(bloc.substring(0, equalPos), sm.substring(start + equalPos + 3, end - 1));
			}
			else arg.put(bloc.substring(0, equalPos), bloc.substring(equalPos + 1, bloc.length()));
		}
		
		return new sammsg(first, second, arg);
	}
}

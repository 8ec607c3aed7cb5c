import java.io.IOException;

// Class pour la gestion du protocole SAM
public class samapi
{
	// Socket de contrôle et version de sam
	protected	tcpclient	samcli;
	protected	String		samversion;
	
	
	public
	samapi() throws RuntimeException, IOException
	{
		// 7656 is the usual port of a local SAM bridge.
		initialize("127.0.0.1", 7656);
	}
	
	public
	samapi(String hostname, int port) throws RuntimeException, IOException
	{
		initialize(hostname, port);
	}
	
	protected
	void initialize(String hostname, int port) throws RuntimeException, IOException
	{
		samcli = new tcpclient(hostname, port);
		
		// HELLO VERSION must be the first exchange on every SAM socket, before any other command.
		sammsg sm = new sammsg("HELLO", "VERSION");
		samcli.puts(sm.getmessage());
		
		// Vérifie le résultat
		sm = sammsg.parsesamresp(samcli.gets());
		if (sm.getarg("result").compareTo("OK") != 0) throw new RuntimeException("HELLO VERSION RESULT != OK - is *" + sm.getarg("result") + "*");
		samversion = sm.getarg("version");
	}
	
	// Retourne la réponse de sam sous forme de sammsg.
	public
	sammsg sendcommand(sammsg sm) throws IOException
	{
		samcli.puts(sm.getmessage());
		
		String result = samcli.gets();
		// Null means the bridge closed the socket.
		if (result == null) return null;
		return sammsg.parsesamresp(result);
	}
	
	public
	String sendrawcommand(String sm) throws IOException
	{
		samcli.puts(sm);
		
		return samcli.gets();
	}
	
	// Envoie QUIT à sam
	public
	void close() throws IOException
	{
		// Only sends QUIT; the socket itself is not closed here.
		sammsg sm = new sammsg("QUIT");
		samcli.puts(sm.getmessage());
	}


}

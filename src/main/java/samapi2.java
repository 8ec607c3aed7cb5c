/*
 * Extends the SAM control client with name lookup, ping checks, session creation and stream
 * connection, all over the one connection samcli that the inherited constructors open and greet
 * with HELLO VERSION. Each command puts its options in a key-value map, wraps them in a sammsg
 * with a two-word verb, sends it and reads back one reply line. Commands that check a result
 * compare it with OK and throw a RuntimeException carrying the reply's result otherwise.
 * streamconnect names a session by the same ID key that createsession sends, and hands back the
 * shared connection rather than a new one.
 */
import java.io.IOException;
import java.util.HashMap;

// Class pour la gestion du protocole SAM
public class samapi2 extends samapi
{
	public samapi2() throws RuntimeException, IOException {}
	public samapi2(String hostname, int port) throws RuntimeException, IOException { super(hostname, port ); }
	
	// Résout un nom d'hôte en destination
	public
	String lookup(String host) throws IOException, RuntimeException
	{
		HashMap<String, String> sh = new HashMap<String, String>();
		sh.put("NAME", host);
		sammsg sm = super.sendcommand(new sammsg("NAMING", "LOOKUP", sh));
		// getarg tries "result" and then "RESULT", so either case in the reply matches; any value
		// other than OK becomes the exception message.
		if (sm.getarg("result").compareTo("OK") != 0) throw new RuntimeException(sm.getarg("result"));
		return sm.getarg("VALUE");
	}

	// Keep the stream alive (give it a little "kick") !!!
	public
	boolean keepawakeping() throws IOException
	{
		// The current time in milliseconds is a payload that changes between calls, so a matching
		// echo ties the reply to this ping.
		return ping(Long.toString(System.currentTimeMillis()));
	}
	
	public
	boolean ping() throws IOException
	{
		// A bare PING counts as answered only when the trimmed reply is exactly PONG.
		String output = super.sendrawcommand("PING").trim();
		if (output.compareTo("PONG") == 0) return true;
		else return false;
	}
	
	public
	boolean ping(String kickpong) throws IOException
	{
		String output = super.sendrawcommand(new sammsg("PING", kickpong).getmessage()).trim();
		// Everything after the first space is compared: for the reply "PONG 1700000000000" and
		// kickpong "1700000000000" the result is true. With no space, indexOf gives -1, so the
		// whole reply is compared.
		if (output.substring(output.indexOf(' ') + 1).compareTo(kickpong) == 0) return true;
		else return false;
	}
	
	enum SESSION_STYLE {STREAM, DATAGRAM, RAW}
	
	enum SIGNATURE_TYPE {DSA_SHA1, ECDSA_SHA256_P256, ECDSA_SHA384_P384, ECDSA_SHA512_P521,
						RSA_SHA256_2048, RSA_SHA384_3072, RSA_SHA512_4096 , EdDSA_SHA512_Ed25519,
						EdDSA_SHA512_Ed25519ph, RedDSA_SHA512_Ed25519}

	/**
	 * Crée une session SAM.
	 * @return Son destination
	 * @throws IOException
	 */
	public
	String createsession(SESSION_STYLE style, String id, String destination, HashMap<String, String> otherArgs) throws IOException
	{
		// The shorter overloads pass null for every option they lack, and the full form leaves
		// those keys out of the command.
		return createsession(style, id, destination, null, null, null, null, null, null, null, otherArgs);
	}
	
	public
	String createsession(SESSION_STYLE style, String id, String destination) throws IOException
	{
		return createsession(style, id, destination, null, null, null, null, null, null, null, null);
	}
	
	public
	String createsession(SESSION_STYLE style, String id, String destination, SIGNATURE_TYPE signature, HashMap<String, String> otherArgs) throws IOException
	{
		return createsession(style, id, destination, signature, null, null, null, null, null, null, otherArgs);
	}
	
	public
	String createsession(SESSION_STYLE style, String id, String destination, SIGNATURE_TYPE signature) throws IOException
	{
		return createsession(style, id, destination, signature, null, null, null, null, null, null, null);
	}
	
	public
	String createsession(SESSION_STYLE style, String id, String destination, SIGNATURE_TYPE signature,
						 Integer port, String host, Integer FROM_PORT, Integer TO_PORT, Integer PROTOCOL, Boolean HEADER,
						 HashMap<String, String> otherArgs) throws IOException
	{
		HashMap<String, String> sh = new HashMap<String, String>();
		
		switch (style)
		{
			case STREAM:   sh.put("STYLE", "STREAM");   break;
			case DATAGRAM: sh.put("STYLE", "DATAGRAM"); break;
			case RAW:      sh.put("STYLE", "RAW");      break;
		}
		
		sh.put("ID", id);
		
		// A null destination is sent as TRANSIENT.
		if (destination == null) sh.put("DESTINATION", "TRANSIENT");
		else sh.put("DESTINATION", destination);
		
		if (signature != null)
		{
			switch (signature)
			{
				case DSA_SHA1:                sh.put("SIGNATURE_TYPE", "DSA_SHA1");                break;
				case ECDSA_SHA256_P256:       sh.put("SIGNATURE_TYPE", "ECDSA_SHA256_P256");       break;
				case ECDSA_SHA384_P384:       sh.put("SIGNATURE_TYPE", "ECDSA_SHA384_P384");       break;
				case ECDSA_SHA512_P521:       sh.put("SIGNATURE_TYPE", "ECDSA_SHA512_P521");       break;
				case RSA_SHA256_2048:         sh.put("SIGNATURE_TYPE", "RSA_SHA256_2048");         break;
				case RSA_SHA384_3072:         sh.put("SIGNATURE_TYPE", "RSA_SHA384_3072");         break;
				case RSA_SHA512_4096:         sh.put("SIGNATURE_TYPE", "RSA_SHA512_4096");         break;
				case EdDSA_SHA512_Ed25519:    sh.put("SIGNATURE_TYPE", "EdDSA_SHA512_Ed25519");    break;
				case EdDSA_SHA512_Ed25519ph:  sh.put("SIGNATURE_TYPE", "EdDSA_SHA512_Ed25519ph");  break;
				case RedDSA_SHA512_Ed25519:   sh.put("SIGNATURE_TYPE", "RedDSA_SHA512_Ed25519");   break; 
			}
		}
		
		if (port != null)      sh.put("PORT",      port.toString());
		if (host != null)      sh.put("HOST",      host);
		if (FROM_PORT != null) sh.put("FROM_PORT", FROM_PORT.toString());
		if (TO_PORT != null)   sh.put("TO_PORT",   TO_PORT.toString());
		if (PROTOCOL != null)  sh.put("PROTOCOL",  PROTOCOL.toString());
		if (HEADER != null)    sh.put("HEADER",    HEADER.toString());
		// otherArgs are added last, so an entry with the same key as one set above replaces it.
		if (otherArgs != null) sh.putAll(otherArgs);
		
		// Réponse du serveur
		sammsg sm = super.sendcommand(new sammsg("SESSION", "CREATE", sh));
		// Only once RESULT is OK is the reply's DESTINATION value returned to the caller.
		if (sm.getarg("RESULT").compareTo("OK") != 0) throw new RuntimeException(sm.getarg("result"));
		return sm.getarg("DESTINATION");
	}

	// STREAM CONNECT ID=sessionid DESTINATION=destination [SILENT=false|true] [FROM_PORT=nnn] [TO_PORT=nnn]
	// GÉNÈRE UNE EXCEPTION
	public
	tcpclient streamconnect(String sessionid, String destination, Boolean SILENT, Integer FROM_PORT, Integer TO_PORT) throws RuntimeException, IOException
	{
		HashMap<String, String> sh = new HashMap<String, String>();
		sh.put("ID", sessionid);
		sh.put("DESTINATION", destination);
		if (SILENT != null)    sh.put("SILENT",    SILENT.toString());
		if (FROM_PORT != null) sh.put("FROM_PORT", FROM_PORT.toString());
		if (TO_PORT != null)   sh.put("TO_PORT",   TO_PORT.toString());
		
		// Réponse du serveur
		sammsg sm = super.sendcommand(new sammsg("STREAM", "CONNECT", sh));
		// Unlike the other commands, the failure text joins the reply's result and message with "
		// - ".
		if (sm.getarg("result").compareTo("OK") != 0) throw new RuntimeException(sm.getarg("result") + " - " + sm.getarg("message"));
		
		// The inherited control connection itself is returned, not a new socket, so the caller's
		// reads and writes share it with any later commands sent through this object.
		return samcli;
	}
}

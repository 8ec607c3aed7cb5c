// Stand-in for the SAM v3 bridge of an I2P router (the router is a host program, not rebuilt here).
// It answers what samapi, samapi2 and eepfetcher send, on 127.0.0.1 only, and prints each command it
// gets (long values cut). Each eepsite is a local TCP server; a stream to it is a TCP connection.
// Run: java stubs/sambridge.java [PORT] NAME=HOST:PORT ...   (PORT defaults to 7656)
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

public class sambridge
{
	// Nom -> destination, destination -> eepsite, et ID de session -> sa connexion
	static
	HashMap<String, String>				names = new HashMap<String, String>();
	static
	HashMap<String, InetSocketAddress>	sites = new HashMap<String, InetSocketAddress>();
	static
	ConcurrentHashMap<String, Socket>	sessions = new ConcurrentHashMap<String, Socket>();
	
	public static
	void main(String[] args) throws IOException
	{
		int i = 0, port = 7656;
		if (args.length > 0 && !args[0].contains("=")) port = Integer.parseInt(args[i++]);
		for (; i < args.length; i++)
		{
			String name = args[i].substring(0, args[i].indexOf('=')), site = args[i].substring(name.length() + 1);
			String destination = randomkey(387);
			names.put(name, destination);
			sites.put(destination, new InetSocketAddress(site.substring(0, site.lastIndexOf(':')), Integer.parseInt(site.substring(site.lastIndexOf(':') + 1))));
		}
		ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		System.out.println("sambridge listening on 127.0.0.1:" + port);
		while (true)
		{
			Socket client = server.accept();
			new Thread(() -> serve(client)).start();
		}
	}
	
	// Base64 d'I2P (- et ~ au lieu de + et /), sans espaces
	static
	String randomkey(int bytes)
	{
		byte[] key = new byte[bytes];
		new SecureRandom().nextBytes(key);
		return Base64.getEncoder().encodeToString(key).replace('+', '-').replace('/', '~');
	}
	
	// Reads byte by byte, so that nothing after the line is taken from the stream; null at its end.
	static
	String readline(InputStream in) throws IOException
	{
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != '\n')
		{
			if (c == -1) return line.size() == 0 ? null : line.toString().trim();
			line.write(c);
		}
		return line.toString().trim();
	}
	
	static
	void serve(Socket client)
	{
		String session = null;
		try (client)
		{
			InputStream in = client.getInputStream();
			OutputStream out = client.getOutputStream();
			String line;
			while ((line = readline(in)) != null)
			{
				System.out.println("> " + line.replaceAll("=(\\S{16})\\S{8,}", "=$1..."));
				String[] words = line.split(" +");
				HashMap<String, String> arg = new HashMap<String, String>();
				for (String word : words) if (word.contains("=")) arg.put(word.substring(0, word.indexOf('=')), word.substring(word.indexOf('=') + 1));
				String reply = null;
				switch (words[0] + (words.length > 1 ? " " + words[1] : ""))
				{
					case "HELLO VERSION": reply = "HELLO REPLY RESULT=OK VERSION=3.1"; break;
					case "SESSION CREATE":
						if (session != null || sessions.putIfAbsent(arg.get("ID"), client) != null) reply = "SESSION STATUS RESULT=DUPLICATED_ID";
						else
						{
							session = arg.get("ID");
							String destination = arg.get("DESTINATION");
							if ("TRANSIENT".equals(destination)) destination = randomkey(663);
							reply = "SESSION STATUS RESULT=OK DESTINATION=" + destination;
						}
						break;
					case "NAMING LOOKUP":
						String name = arg.get("NAME");
						reply = "NAMING REPLY RESULT=" + (names.containsKey(name) ? "OK NAME=" + name + " VALUE=" + names.get(name) : "KEY_NOT_FOUND NAME=" + name);
						break;
					case "STREAM CONNECT":
						if (!sessions.containsKey(arg.get("ID"))) { reply = "STREAM STATUS RESULT=INVALID_ID MESSAGE=\"no session with this ID\""; break; }
						InetSocketAddress address = sites.get(arg.get("DESTINATION"));
						if (address == null) { reply = "STREAM STATUS RESULT=CANT_REACH_PEER MESSAGE=\"unknown destination\""; break; }
						Socket site;
						try { site = new Socket(address.getAddress(), address.getPort()); }
						catch (IOException e) { reply = "STREAM STATUS RESULT=CANT_REACH_PEER MESSAGE=\"the eepsite refused\""; break; }
						out.write("STREAM STATUS RESULT=OK\n".getBytes());
						stream(client, site);
						return;
					case "QUIT": return;
					default: if (words[0].equals("PING")) reply = "PONG" + line.substring(4);
				}
				if (reply != null) out.write((reply + "\n").getBytes());
			}
		}
		catch (IOException e) { System.out.println(e.getMessage()); }
		finally { if (session != null) sessions.remove(session); }
	}
	
	// Carries bytes both ways; each side is closed for writing when the other ends.
	static
	void stream(Socket client, Socket site) throws IOException
	{
		Thread up = new Thread(() -> pipe(client, site));
		up.start();
		pipe(site, client);
		try { up.join(); } catch (InterruptedException e) {}
		site.close();
	}
	
	static
	void pipe(Socket from, Socket to)
	{
		try { from.getInputStream().transferTo(to.getOutputStream()); }
		catch (IOException e) {}
		try { to.shutdownOutput(); }
		catch (IOException e) {}
	}
}

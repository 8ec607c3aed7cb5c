import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;

// Class pour des sockets TCP
public class tcpclient
{
	protected
	DataOutputStream	out;
	protected
	BufferedReader		in;
	protected
	Socket				sock;
	protected
	boolean				ready = true;
	protected
	String				readyMsg;
	protected
	String				host;
	protected
	int					port;
	
	public
	tcpclient(String hostname, int port)
	{
		try
		{
			// Connection errors do not propagate: they close the socket if it was opened, and leave
			// ready false, readyMsg set, and out and in unset.
			sock = new Socket(hostname, port);
			out = new DataOutputStream(sock.getOutputStream());
			in = new BufferedReader(new InputStreamReader(sock.getInputStream()));
		}
		catch (Exception e)
		{
			ready = false;
			readyMsg = e.getMessage();
			System.out.println(e.getMessage());
			if (sock != null) try { sock.close(); } catch (IOException x) {}
		}
	}
	
	public
	void puts (String str) throws IOException
	{
		puts(str.getBytes());
	}

	public
	void puts (byte[] str) throws IOException
	{
		out.write(str, 0, str.length);
		// Single LF terminator; getBytes uses the platform default charset.
		out.write("\n".getBytes(), 0, 1);
	}
	
	public
	String gets () throws IOException
	{
		// Line without its terminator, or null at end of stream.
		return in.readLine();
	}

}

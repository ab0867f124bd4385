package lib.common;

import de.lorvatra.io.Logger;
import de.lorvatra.middle.GlobalStd;

import java.io.Closeable;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * The SIP2 server: accepts the connections of self-check machines on a port and hands each socket
 * to a new SIP2SocketResponderSession, which answers on a thread of its own. run() serves until
 * the listener is closed or the program shuts down.
 */
public class SIP2SocketListener implements Runnable, Closeable
{
	private final ServerSocket serverSocket;

	/** Opens the port (0 for any free one). */
	public SIP2SocketListener(int port) throws IOException
	{
		serverSocket = new ServerSocket(port);
	}

	public int getPort()
	{
		return serverSocket.getLocalPort();
	}

	@Override
	public void run()
	{
		Logger.getInstance().info(getClass(), "SIP2 server listening on port " + getPort());
		while (!GlobalStd.isShutdownRequested() && !serverSocket.isClosed()) {
			try {
				Socket socket = serverSocket.accept();
				Logger.getInstance().debug(getClass(), "SIP2 connection from " + socket.getRemoteSocketAddress());
				new Thread(() -> new SIP2SocketResponderSession(socket).respond(), "SIP2 " + socket.getRemoteSocketAddress()).start();
			} catch (IOException e) {
				if (!serverSocket.isClosed()) {
					Logger.getInstance().error(getClass(), e);
				}
			}
		}
	}

	@Override
	public void close() throws IOException
	{
		serverSocket.close();
	}
}

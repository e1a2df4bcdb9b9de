/*
 * Creates an unconnected socket so buffer sizes are applied before connecting, then connects
 * within connectTimeout milliseconds, where 0 waits without limit.
 */
package com.tibco.tibjms;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

class TibjmsxSocket4 extends TibjmsxSocket
{
    Socket createSocket(String host, int port, int connectTimeout) throws IOException
    {
	Socket socket = new Socket();
	_setBuffers(socket);
	socket.connect(new InetSocketAddress(host,port), connectTimeout);
	return socket;
    }
}

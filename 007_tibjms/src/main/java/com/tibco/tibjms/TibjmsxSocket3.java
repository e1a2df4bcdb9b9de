/*
 * Connects inside the Socket constructor without a timeout, then sets buffer sizes on the already
 * connected socket.
 */
package com.tibco.tibjms;

import java.io.IOException;
import java.net.Socket;

class TibjmsxSocket3 extends TibjmsxSocket
{
    Socket createSocket(String host, int port, int connectTimeout) throws IOException
    {
	Socket socket = new Socket(host, port);
	_setBuffers(socket);
	return socket;
    }
}

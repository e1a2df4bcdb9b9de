/*
 * Base for socket factories: subclasses open the connection and call _setBuffers, which takes
 * buffer sizes from Tibjmsx and replaces a zero with 122 for send and 128 for receive.
 */
package com.tibco.tibjms;

import java.io.IOException;
import java.net.Socket;

abstract class TibjmsxSocket
{
    abstract Socket createSocket(String host, int port, int connectTimeout)
		throws IOException;
    
    protected void _setBuffers(Socket socket)
    {
	int sizeSend = Tibjmsx.socketSendSize;
	int sizeRecv = Tibjmsx.socketReceiveSize;
	
	// sizes are in kilobytes
	if (sizeSend == 0)
	    sizeSend = 122;
	if (sizeRecv == 0)
	    sizeRecv = 128;

	try {
	    // 122 becomes 124928 bytes; a size the socket rejects is ignored.
	    socket.setSendBufferSize(sizeSend*1024);
	}catch(IOException ioe) {}

	try {
            socket.setReceiveBufferSize(sizeRecv*1024);
        }catch(IOException ioe) {}
    }
}

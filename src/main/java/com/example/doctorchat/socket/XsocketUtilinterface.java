/*
 * Bundles xSocket's data, connect, disconnect and timeout callbacks so one handler object receives
 * every connection event.
 */
package com.example.doctorchat.socket;

import org.xsocket.connection.IConnectHandler;
import org.xsocket.connection.IConnectionTimeoutHandler;
import org.xsocket.connection.IDataHandler;
import org.xsocket.connection.IDisconnectHandler;

public interface XsocketUtilinterface extends IDataHandler,IConnectHandler,IDisconnectHandler,IConnectionTimeoutHandler{

}

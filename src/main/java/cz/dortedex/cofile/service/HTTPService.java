package cz.dortedex.cofile.service;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;

import cz.dortedex.cofile.Const;
import cz.dortedex.cofile.webserver.FileCommandHandler;
import cz.dortedex.cofile.webserver.HTTPSecurity;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.apache.http.ConnectionClosedException;
import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.impl.DefaultBHttpServerConnection;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpProcessor;
import org.apache.http.protocol.HttpProcessorBuilder;
import org.apache.http.protocol.HttpService;
import org.apache.http.protocol.ResponseContent;
import org.apache.http.protocol.ResponseDate;
import org.apache.http.protocol.ResponseServer;
import org.apache.http.protocol.UriHttpRequestHandlerMapper;

/**
 * Web server of the wireless transfer: serves HTTP/1.1 with httpcore on the port saved by
 * WebServerActivity ("webServerPort"). Every request path goes to one FileCommandHandler.
 * Requests are served one at a time on one background thread (the handlers keep plain maps), and
 * every connection is closed after its response, so no idle browser connection holds the server.
 */
public class HTTPService extends Service {

    private static final int SOCKET_BUFFER_SIZE = 8 * 1024;
    /**
     * A client that sends nothing for this long is dropped, so it can't block the others.
     */
    private static final int SOCKET_TIMEOUT_MS = 15000;

    private ServerSocket serverSocket;
    private Thread serverThread;
    private volatile boolean running = false;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A second start while the server runs keeps it as it is.
        if (serverThread != null && serverThread.isAlive()) {
            return START_STICKY;
        }

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        int port = Const.DEFAULT_SERVER_PORT;
        try {
            // The port is stored as a string. An unparsable value falls back to the default.
            port = Integer.parseInt(pref.getString(Const.SETTINGS_WEBSERVER_PORT, String.valueOf(Const.DEFAULT_SERVER_PORT)));
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Bound here, before the thread starts, so the port answers once the start returns.
            serverSocket = new ServerSocket();
            serverSocket.setReuseAddress(true);
            serverSocket.bind(new InetSocketAddress(port));
        } catch (IOException e) {
            e.printStackTrace();
            closeServerSocket();
            stopSelf();
            return START_NOT_STICKY;
        }

        HTTPSecurity httpSecurity = new HTTPSecurity(this);
        FileCommandHandler fileCommandHandler = new FileCommandHandler(this, port, httpSecurity);

        UriHttpRequestHandlerMapper mapper = new UriHttpRequestHandlerMapper();
        mapper.register("*", fileCommandHandler);

        HttpProcessor httpProcessor = HttpProcessorBuilder.create()
                .add(new ResponseDate())
                .add(new ResponseServer(Const.APP_NAME))
                .add(new ResponseContent())
                .add(new HttpResponseInterceptor() {
                    @Override
                    public void process(HttpResponse response, HttpContext context) {
                        // one request per connection
                        response.setHeader(HTTP.CONN_DIRECTIVE, HTTP.CONN_CLOSE);
                    }
                })
                .build();

        final HttpService httpService = new HttpService(httpProcessor, mapper);
        final ServerSocket socket = serverSocket;

        running = true;
        serverThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (running && !socket.isClosed()) {
                    try {
                        Socket client = socket.accept();
                        handleConnection(httpService, client);
                    } catch (IOException e) {
                        // accept fails when onDestroy closes the socket
                        if (running) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }, "HTTPService");
        serverThread.start();

        return START_STICKY;
    }

    /**
     * Serves the requests of one connection; the response closes it.
     */
    private void handleConnection(HttpService httpService, Socket client) {
        DefaultBHttpServerConnection conn = new DefaultBHttpServerConnection(SOCKET_BUFFER_SIZE);
        try {
            conn.bind(client);
            conn.setSocketTimeout(SOCKET_TIMEOUT_MS);
            while (running && conn.isOpen()) {
                httpService.handleRequest(conn, new BasicHttpContext());
            }
        } catch (ConnectionClosedException e) {
            // client closed the connection
        } catch (IOException e) {
            e.printStackTrace();
        } catch (HttpException e) {
            e.printStackTrace();
        } catch (RuntimeException e) {
            // a failing handler loses this request only, not the server
            e.printStackTrace();
        } finally {
            try {
                conn.shutdown();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onDestroy() {
        running = false;
        closeServerSocket();
        if (serverThread != null) {
            serverThread.interrupt();
            serverThread = null;
        }
        super.onDestroy();
    }

    private void closeServerSocket() {
        if (serverSocket != null) {
            try {
                serverSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            serverSocket = null;
        }
    }
}

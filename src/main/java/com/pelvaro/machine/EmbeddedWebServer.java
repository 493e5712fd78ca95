package com.pelvaro.machine;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

import fi.iki.elonen.NanoHTTPD;
import session.SessionCallback;

/**
 * The HTTP server under the web server view: NanoHTTPD listening on all interfaces at the given
 * port. Start and stop are reported to the status listener on the main thread.
 */
public class EmbeddedWebServer extends NanoHTTPD
{
    public Context context=null;
    public SessionCallback statusListener=null;
    public final Handler mainHandler=new Handler(Looper.getMainLooper());

    // The second argument changes nothing here: the server always listens on every interface.
    public EmbeddedWebServer(int port, boolean flag)
    {
        super(port);
    }

    public void setContext(Context context)
    {
        this.context=context;
    }

    public void setStatusListener(SessionCallback listener)
    {
        statusListener=listener;
    }

    public boolean isRunning()
    {
        return isAlive();
    }

    @Override
    public void start() throws IOException
    {
        try
        {
            super.start();
        }
        catch(IOException e)
        {
            reportStatus(false);
            throw e;
        }
        reportStatus(true);
    }

    @Override
    public void stop()
    {
        super.stop();
        reportStatus(false);
    }

    public void reportStatus(final boolean running)
    {
        mainHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                if(statusListener!=null)
                {
                    statusListener.onResult(running, null);
                }
            }
        });
    }
}

/*
 * Polls an HTTP server in a background loop and reports each step to uiHandler as a message with
 * what 1, arg2 -1 and a step code in arg1. start creates pollThread, which only hands the loop to
 * the TaskExecutor. On that executor thread each round calls syncWithServer, sleeps 500 ms, posts
 * code 1 and sleeps 8000 ms, until running turns false. shutdown then posts code 2. syncWithServer
 * fetches a status text and parses its key=value lines. From them it either logs in with
 * machineName and password through postLogin or uploads the file at pendingPicturePath through
 * uploadPicture. Call setCredentials before start, because every request URL is built from
 * baseUrl.
 */
package net;

import android.os.Handler;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class ServerClient {

    /**
     * Decides which thread runs the poll loop that start submits; setExecutor can replace the
     * default ThreadTaskExecutor.
     */
    public interface TaskExecutor {
		/** Executes the specified runnable asynchronously */
		void execute(Runnable runnable);
	}

	// Запускает каждую задачу в отдельном фоновом потоке.
	public static class ThreadTaskExecutor implements TaskExecutor {
		/**
		 * Incremented on each execute call and used only in thread names, so the first thread is
		 * named "Http Client Request Processor (#1)".
		 */
		public long requestCount;

		@Override
		public void execute(final Runnable runnable) {
			++requestCount;
			Thread t = new Thread(runnable);
			// Daemon threads do not keep the JVM alive, so a loop still running does not block
			// process exit.
			t.setDaemon(true);
			t.setName("Http Client Request Processor (#" + requestCount + ")");
			t.start();
		}
	}

	/**
	 * A null socket is skipped and an IOException from close is swallowed, so a caller looping
	 * over many sockets goes on to the next one.
	 */
	public static final void closeQuietly(Socket closeable) {
		try {
			if (closeable != null) {
				closeable.close();
			}
		} catch (IOException ignored) {}
	}

	/**
	 * Iterated by closeAllSockets while holding this object's lock.
	 */
	public Set<Socket> openSockets = new HashSet<Socket>();
	public Thread pollThread;
	public final Handler uiHandler;
	public String baseUrl = null;
	public String password = null;
	public String machineName = null;
    /**
     * Replaced whenever a status or login response has a line whose trimmed key starts with
     * "sinu"; it is put into every request path as "/sinu=<id>/".
     */
    public String sessionId = null;

    /**
     * Read and written only through the synchronized pendingPicturePath(boolean, String).
     */
    public String pendingPicturePath = null;
	public TaskExecutor executor;
	/**
	 * Copy buffer reused by every uploadPicture call, so at most 1024 bytes are written per chunk.
	 */
	public byte[] buffer = new byte[1024];
	/**
	 * True from start until the finally block of shutdown; the loop reads it through isRunning
	 * before each round and before sleeping.
	 */
	public boolean running = false;

    public ServerClient(Handler handler)
    {
        this.uiHandler = handler;
        // Создаем асинхронный исполнитель.
        this.setExecutor(new ThreadTaskExecutor());
    }

	// Переопределяет исполнитель по умолчанию
	public void setExecutor(TaskExecutor activeExecutor) {
		this.executor = activeExecutor;
	}

    /**
     * Synchronized so the three values change together; syncWithServer reads them each time it
     * builds a request, so a change takes effect in the next round.
     */
    public synchronized void setCredentials(String url, String name, String pass)
    {
        this.baseUrl = url;
        this.machineName = name;
        this.password = pass;
    }

    public synchronized boolean isRunning()
	{
		return this.running;
	}

    /**
     * Uses two threads: pollThread only submits the loop to the executor and then ends, so the
     * loop itself runs on the executor's thread.
     */
    public void start()
	{
        this.running = true;

		this.pollThread = new Thread(new Runnable()
		{
            @Override
            public void run()
			{
                // Цикл опроса сервера выполняется через исполнитель.
				executor.execute(new Runnable()
				{
					@Override
					public void run()
					{
                        while(isRunning())
                        {
                            syncWithServer();
                            // Если поток не был остановлен - ждем.
                            if ( isRunning() )
                            {
                                try
                                {
                                    // An interrupt only cuts the current sleep short. The loop
                                    // keeps going until isRunning returns false, so one round
                                    // lasts about 8.5 s plus the request time.
                                    Thread.sleep(500);
                                }catch (InterruptedException e)
                                {}

                                // Сообщаем интерфейсу о завершении цикла опроса.
                                uiHandler.obtainMessage(1, 1, -1).sendToTarget();

                                // Ждем перед следующим циклом опроса.
                                try
                                {
                                    Thread.sleep(8000);
                                }catch (InterruptedException e)
                                {}
                            }
                        }

                        // Runs on the executor thread once the loop sees running is false.
                        shutdown();
					}
				});
			}
		});
		this.pollThread.setDaemon(true);
		this.pollThread.setName("Http clientThread");
		this.pollThread.start();
	}

    /**
     * Performs one round: a status GET, then at most three passes that parse the latest response
     * and act on it. Example: the status shows no login but a session id, so pass 1 posts the
     * login. Its response is parsed in pass 2, which sees the login accepted, uploads the pending
     * picture and breaks.
     */
    public final void syncWithServer()
    {
        // The 5 s connect and read timeouts apply to the GET and POST sent through httpclient;
        // uploadPicture sets its own timeouts.
        HttpParams httpParameters = new BasicHttpParams();
        // Set the timeout in milliseconds until a connection is established.
        // The default value is zero, that means the timeout is not used.
        int timeoutConnection = 5000;
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
        // Set the default socket timeout (SO_TIMEOUT)
        // in milliseconds which is the timeout for waiting for data.
        int timeoutSocket = 5000;
        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

        HttpClient httpclient = new DefaultHttpClient(httpParameters);

        String status_result = null;

        boolean finished = false;
        int trys = 0;

        // Запрашиваем информацию о статусе сервера.
        try
        {
            this.uiHandler.obtainMessage(1, 3, -1).sendToTarget();
            status_result = getText(httpclient, baseUrl + "/sinu=" + sessionId + "/wossogga");
        } catch (Exception e)
        {
            // If the status request fails, code 8 is posted and the loop below is skipped, so no
            // login is tried this round.
            finished = true;
            this.uiHandler.obtainMessage(1, 8, -1).sendToTarget();
        }

        while ( !finished )
        {
            // Переменная для отслеживания количества подключенных клиентов.
            int users_connected = 0;
            // Флаги успешной аутентификации и установленного изображения.
            boolean login_valid = false;
            // Flags are reset on each pass, so only lines from the latest response count.
            boolean picture_set = false;


            if (status_result != null)
            {
                // Читаем ответ сервера.
                String[] lines = status_result.split(System.getProperty("line.separator"));

                for (int i = 0; i < lines.length; i++)
                {
                    // Получаем пару "поле = значение".
                    String toks[] = lines[i].split("=");

                    // Разбираем пару.
                    if (toks.length > 1)
                    {
                        // Получаем строку с состоянием аутентификации.
                        if (toks[0].trim().startsWith("gibsdi"))
                        {
                            // Аутентификация успешна, если значение начинается с "jo".
                            if (toks[1].trim().startsWith("jo"))
                            {
                                login_valid = true;
                                // Code 5 is posted when the login value starts with "jo"; any
                                // other value posts code 6.
                                this.uiHandler.obtainMessage(1, 5, -1).sendToTarget();
                            } else
                            {
                                this.uiHandler.obtainMessage(1, 6, -1).sendToTarget();
                            }
                        }
                        // Получаем идентификатор сессии.
                        if (toks[0].trim().startsWith("sinu"))
                        {
                            // Сохраняем идентификатор сессии.
                            this.sessionId = toks[1].trim();
                        }
                        // Получаем, установлено изображение или нет.
                        if (toks[0].trim().startsWith("gibsabuidl"))
                        {
                            if (toks[1].trim().startsWith("jo"))
                            {
                                picture_set = true;
                            }
                        }
                        // Получаем количество подключенных пользователей.
                        if (toks[0].trim().startsWith("leiddabei"))
                        {
                            // A value that is not numeric throws NumberFormatException, which
                            // nothing in syncWithServer catches.
                            users_connected = Integer.parseInt(toks[1].trim());
                        }
                    }
                }
            }
            else
            {
                // Ответа нет, выходим.
                return;
            }

            // При необходимости отправляем изображение на сервер.
            if (login_valid)
            {
                // Изображение уже установлено и пользователей нет - отправлять нечего.
                if (picture_set && users_connected <= 0)
                {
                    // Example: "gibsabuidl=jo" with "leiddabei=0" skips the upload, but
                    // "leiddabei=2" uploads again even though the picture is set.
                    break;
                }

                String bitmapLocation = pendingPicturePath(true, null);
                if (bitmapLocation != null)
                {
                    // Проверяем картинку.
                    File f = new File(bitmapLocation);
                    FileInputStream is = null;
                    try
                    {
                        is = new FileInputStream(f);
                    } catch (FileNotFoundException e)
                    {
                        e.printStackTrace();
                    }
                    // A missing or empty file is not sent, but the break below still ends the
                    // round, so no login is retried.
                    if (is != null && f.length() > 0L)
                    {
                        try
                        {
                            this.uiHandler.obtainMessage(1, 7, -1).sendToTarget();
                            // The int length becomes the fixed Content-Length, so the file must
                            // not change size between this call and the upload.
                            uploadPicture(baseUrl + "/sinu=" + sessionId + "/nimmdesbild", is, (int) f.length());
                        } catch (Exception e)
                        {
                            this.uiHandler.obtainMessage(1, 8, -1).sendToTarget();
                            e.printStackTrace();
                        }
                    }
                    // Closed here rather than in uploadPicture, because this method opened the
                    // stream and owns it.
                    if (is != null) { try { is.close(); } catch (IOException e) { e.printStackTrace(); } }
                }
                // Закончили после отправки изображения.
                break;
            }
            // Если идентификатор сессии известен...
            else if (sessionId != null)
            {
                // Проходим аутентификацию.
                status_result = null;
                try
                {
                    this.uiHandler.obtainMessage(1, 4, -1).sendToTarget();
                    // The login response replaces status_result and is parsed on the next pass,
                    // which is where login_valid and a new sessionId come from.
                    status_result = postLogin(httpclient, baseUrl + "/sinu=" + sessionId + "/imechta", machineName, password);
                }
                catch (Exception e)
                {
                    this.uiHandler.obtainMessage(1, 8, -1).sendToTarget();
                    finished = true;
                }
            } else
            {
                // Неизвестное состояние, выходим.
                finished = true;
            }

            // Ограничиваем количество попыток.
            if (++trys > 2)
            {
                // trys reaches 3 on the third pass, so the loop stops after at most three passes;
                // a pass 3 login post is sent but not parsed.
                finished = true;
            }
        }
    }

    // Возвращает (get == true) или задает путь к изображению для отправки.
    public synchronized String pendingPicturePath(boolean get, String abs_path_file_set)
	{
        // In get mode the second argument is ignored; set mode returns null, and setting null
        // clears the path so later rounds upload nothing.
        if ( get ) return this.pendingPicturePath;
        this.pendingPicturePath = abs_path_file_set;
        return null;
	}

    public void shutdown()
	{
		try {
			this.closeAllSockets();
			if (this.pollThread != null) {
				this.pollThread.join();
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			// Inside finally so running is cleared and code 2 is posted even when closing sockets
			// or joining throws.
			this.running = false;
            this.uiHandler.obtainMessage(1, 2, -1).sendToTarget();
		}
	}

	// Закрывает все открытые сокеты.
	public synchronized void closeAllSockets() {
		for (Socket s : openSockets) {
			closeQuietly(s);
		}
	}

    /**
     * Streams exactly size bytes from is to loc as a POST and leaves is open for the caller to
     * close.
     */
    public void uploadPicture(String loc, FileInputStream is, int size) throws IOException
    {
        URL url = new URL(loc);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setConnectTimeout(5000);
        conn.setReadTimeout(5000);
        conn.setUseCaches(false);
        conn.setDoOutput(true);
        // No input is requested, so the response body is never read.
        conn.setDoInput(false);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Connection", "close");
        conn.setRequestProperty("Content-Type", "application");
        // Fixed-length mode sends size as Content-Length, and the bytes written must match it or
        // the connection throws.
        conn.setFixedLengthStreamingMode(size);
        DataOutputStream wr = new DataOutputStream(conn.getOutputStream());

        int len;
        // read returns -1 at end of stream, so the loop stops there.
        while (((len = is.read(buffer)) > 0))
        {
            wr.write(buffer, 0, len);
        }
        // Чистим.
        wr.flush();
        wr.close();
    }

    // Отправляет имя машины и пароль POST-запросом и возвращает текст ответа.
    // Ошибка запроса или чтения ответа пробрасывается вызывающему.
    public String postLogin(HttpClient http_client, String loc, String name, String password)
    {
        // Any Throwable, including checked IOException, is rethrown unchanged through sneakyThrow;
        // syncWithServer catches it as Exception and posts code 8.
        try
        {
            BufferedReader in = null;
            String data = null;
            try
            {
                HttpPost httppost = new HttpPost(loc);

                // Добавляем нэйм-валью пары.
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                // The two fields are sent URL-encoded in the form body.
                nameValuePairs.add(new BasicNameValuePair("machine_name", name));
                nameValuePairs.add(new BasicNameValuePair("password", password));
                // Url Encoding the POST parameters.
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                HttpResponse response = http_client.execute(httppost);

                in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
                StringBuffer sb = new StringBuffer("");
                String l = "";
                String nl = System.getProperty("line.separator");
                // Every line, the last included, gets the platform line separator appended, the
                // same separator syncWithServer splits on.
                while ((l = in.readLine()) != null)
                {
                    sb.append(l + nl);
                }
                in.close();
                data = sb.toString();
            }
            finally
            {
                // Covers exceptions thrown after the reader opens; closing a BufferedReader that
                // is already closed has no effect.
                if (in != null) { try { in.close(); } catch (Exception e) { e.printStackTrace(); } }
            }
            return data;
        }
        catch (Throwable t)
        {
            throw sneakyThrow(t);
        }
    }


    // Выполняет GET-запрос и возвращает текст ответа.
    // Ошибка запроса или чтения ответа пробрасывается вызывающему.
    public String getText(HttpClient http_client, String loc)
    {
        try
        {
            BufferedReader in = null;
            String data = null;
            try
            {
                // A malformed location throws URISyntaxException, which is rethrown to the caller
                // like any request failure.
                URI website = new URI(loc);
                HttpGet request = new HttpGet();
                request.setURI(website);
                HttpResponse response = http_client.execute(request);
                response.getStatusLine().getStatusCode();
                in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
                StringBuffer sb = new StringBuffer("");
                String l = "";
                String nl = System.getProperty("line.separator");
                while ((l = in.readLine()) != null)
                {
                    sb.append(l + nl);
                }
                in.close();
                data = sb.toString();
            }
            finally
            {
                if (in != null) { try { in.close(); } catch (Exception e) { e.printStackTrace(); } }
            }
            return data;
        }
        catch (Throwable t)
        {
            throw sneakyThrow(t);
        }
    }

    // Пробрасывает любое исключение, не объявляя его в сигнатуре.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        // The cast to T is erased at runtime, so the original throwable is thrown as is; the
        // RuntimeException return type lets callers write throw sneakyThrow(t).
        throw (T) thrown;
    }
}

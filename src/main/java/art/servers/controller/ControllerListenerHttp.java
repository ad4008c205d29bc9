/*
 * Runs a thread that keeps a JDK HttpServer listening on the configured port and routes requests
 * under six path prefixes to the shared listener implementation. The run loop creates the server
 * whenever the field is null, so clearing it, as manageException does after an aborted connection,
 * makes the next pass rebuild it within about a second. Most handlers parse the raw query into
 * interop parameters, append the whole request body as "body-content", skip the operation for
 * OPTIONS preflights, and answer through one of the result overloads, each of which sets a CORS
 * header. /get and /set can carry basic authentication, /art checks an encrypted token locally,
 * and /session checks a token through the transactions controller.
 */
package art.servers.controller;

import art.library.interop.InteropParameter;
import art.library.interop.InteropParameters;
import art.library.interop.InteropResponse;
import art.library.interop.serialization.Serialization;
import art.library.interop.serialization.SerializationException;
import art.library.utils.licence.Licence;
import art.servers.ServerException;
import art.servers.Shared;
import art.servers.configuration.ConfigurationListenerHttp;
import art.servers.types.HttpAuthentication;

import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Runs the listener Controller for HTTP requests
 */
public class ControllerListenerHttp extends Controller {

    /**
     * Listener configurations
     */
    protected ConfigurationListenerHttp configuration = null;

    /**
     * HttpServer connected with the listening port
     */
    protected HttpServer server = null;

    /**
     * Listener implementation
     */
    protected ListenerImplementation implementation = null;

    /**
     * Controller loader
     *
     * @param configuration           ConfigurationListenerHttp
     */
    public ControllerListenerHttp(
        ConfigurationListenerHttp configuration) {

        // The thread name becomes this class name, " : ", and the name the thread already had.
        setName(
            this.getClass().getName()
            + " : " + getName()
        );

        // Assigned before start() below, because run() reaches connect(), which reads
        // configuration.port.
        this.configuration = configuration;

        // The handlers below do not use this field; they reach their implementation through
        // Shared.controllerListener.
        implementation = new ListenerImplementation();

        // Starts run() on its own thread, so the constructor returns while the listener keeps
        // going.
        start();

    }

    /**
     * Logs the start, then polls once a second until interrupted or until exit is set, creating
     * the server whenever none is held.
     */
    @Override
    public void run() {

        Shared.logger.saveAnnotation(
            Shared.getMessage("Listener http"),
            Shared.getMessage("Started")
        );

        // The loop ends either through the interrupt flag or through the exit flag, whichever is
        // seen first at the top of a pass.
        while (!isInterrupted() && !exit) {

            try {

                // connect() catches its own failures and leaves server null if HttpServer.create
                // fails, so the next pass, one second later, tries again.
                if (server == null) {
                    connect();
                }
                sleep(1000);
            } catch (Exception exception) {
                // An interrupted sleep clears the thread's interrupt flag; setting it again here
                // makes isInterrupted() true so the loop stops.
                interrupt();
            }
        }

        // A delay of 0 stops the server at once, without waiting for exchanges still in progress.
        if (server != null) {
            server.stop(0);
        }

        // Same status code as connect() uses for a failed connection.
        Shared.controllerStatus.setStatus(
            3,
            Shared.getMessage("Listener"),
            Shared.getMessage("Interrupted")
        );

        Shared.logger.saveAnnotation(
            Shared.getMessage("Listener http"),
            Shared.getMessage("Interrupted")
        );

    }

    /**
     * Connects the HttpServer attached to the listening port
     */
    protected void connect() {

        try {

            // A backlog of 0 lets the platform choose the default queue length for pending
            // connections.
            server = HttpServer.create(
                new InetSocketAddress(configuration.port), 0);
            // Contexts are registered before start() so each path has its handler from the first
            // request.
            contexts();
            // With no executor, handlers run on the thread that start() creates, so one slow
            // handler delays every other request.
            server.setExecutor(null); // creates a default executor
            server.start();

            Shared.controllerStatus.setStatus(
                1,
                Shared.getMessage("Listener http"),
                Shared.getMessage("Listening") + " (" + configuration.port + ")"
            );

            Shared.logger.saveAnnotation(
                Shared.getMessage("Listener http"),
                Shared.getMessage("Listening") + " (" + configuration.port + ")"
            );

        } catch (Exception exception) {

            // Reached when creating, configuring or starting the server throws; the run loop
            // retries on its next pass.
            Shared.controllerStatus.setStatus(
                3,
                Shared.getMessage("Listener http"),
                Shared.getMessage("Disconnected")
            );

            Shared.logger.saveAnnotation(
                Shared.getMessage("Listener http"),
                Shared.getMessage("Disconnected")
            );

        }

    }

    /**
     * Adds the contexts (URL to be recognized) and their handlers to the server
     * <p>
     */
    protected void contexts() {

        // Each request goes to the context with the longest matching path prefix, so "/get/items"
        // is handled by the get handler.
        server.createContext("/login", new login());
        server.createContext("/art", new artic());

        // References are kept for these two contexts only, so authenticators can be attached
        // below.
        HttpContext readContext = server.createContext("/get", new get());
        HttpContext writeContext = server.createContext("/set", new set());

        server.createContext("/session", new session());

        server.createContext("/gis", new gis());

        // Without a configured read user, /get takes no credentials; the user name is also passed
        // as the realm of the challenge.
        if (configuration.readUser != null) {

            readContext.setAuthenticator(new BasicAuthenticator(configuration.readUser) {

                @Override
                public boolean checkCredentials(String user, String pwd) {
                    // The name and password must both match exactly, with case counted.
                    return user.equals(configuration.readUser)
                           && pwd.equals(configuration.readPassword);
                }

            });

        }

        // Guards /set in the same way with the write credentials, independently of the read ones.
        if (configuration.writeUser != null) {

            writeContext.setAuthenticator(new BasicAuthenticator(configuration.writeUser) {

                @Override
                public boolean checkCredentials(String user, String pwd) {
                    return user.equals(configuration.writeUser)
                           && pwd.equals(configuration.writePassword);
                }

            });

        }

    }

    /**
     * Class oriented to respond to the "login" functions from outside calls
     * <p>
     */
    protected class login implements HttpHandler {

        /**
         * Reads the body, runs the implementation's login and answers as plain text; a
         * SerializationException becomes 401 instead of the 400 the other handlers send.
         */
        @Override
        public void handle(HttpExchange httpExchange)
            throws java.io.IOException {

            // Declared outside the try so the SerializationException catch can localize its
            // message; it is still null if parsing the query throws first.
            String language = null;

            try {

                InteropParameters parameters = new InteropParameters(
                    httpExchange.getRequestURI().getRawQuery()
                );

                // A missing language parameter becomes the empty string.
                language = (parameters.hasParameter("language"))
                    ? (String)parameters.getParameterValue("language")
                    : "";

                // Lines are read as UTF-8 and joined without separators, because readLine drops
                // line endings, so a body "a\nb" arrives as "ab".
                BufferedReader reader = new BufferedReader(new InputStreamReader(httpExchange.getRequestBody(), StandardCharsets.UTF_8));

                String lineRead;
                String messageBody = "";
                while ((lineRead = reader.readLine()) != null) {
                    messageBody += lineRead;
                }

                parameters.addParameter(
                    new InteropParameter(
                        "body-content",
                        messageBody
                    )
                );

                // For an OPTIONS preflight the login operation is not run; result() answers 204
                // before reading the empty response.
                InteropResponse response = preflight(httpExchange) ? new InteropResponse() : Shared.controllerListener.getListenerImplementation().login(parameters);
                // Setting text/plain makes result() send the first value as a String, so login
                // must put a String there.
                response.mime = "text/plain";

                result(httpExchange, response);

            } catch (SerializationException exception) {

                // Answers 401 with the localized "Authentication error" message.
                result(
                    httpExchange,
                    401,
                    Shared.getMessage(language, "Authentication error")
                );

            } catch (Exception exception) {
                result(httpExchange, exception);
            } finally {
                try {
                    // The exchange is closed after every outcome; a failure while closing is
                    // ignored.
                    httpExchange.close();
                } catch (Exception exception) {
                }
            }

        }

    }

    /**
     * Class oriented to respond to the "art" functions from outside calls
     * <p>
     */
    protected class artic implements HttpHandler {

        /**
         * Reads the query and body, checks the encrypted token, then dispatches to the
         * implementation's artic operation.
         */
        @Override
        public void handle(HttpExchange httpExchange)
            throws java.io.IOException {

            try {

                InteropParameters parameters = new InteropParameters(
                    httpExchange.getRequestURI().getRawQuery()
                );

                BufferedReader reader = new BufferedReader(new InputStreamReader(httpExchange.getRequestBody(), StandardCharsets.UTF_8));

                String lineRead;
                String messageBody = "";
                while ((lineRead = reader.readLine()) != null) {
                    messageBody += lineRead;
                }

                parameters.addParameter(
                    new InteropParameter(
                        "body-content",
                        messageBody
                    )
                );

                // The token is checked before the preflight test, so an OPTIONS request without a
                // valid token gets the token status rather than 204.
                int tokenStatus = checkToken(parameters);

                // checkToken returns only 200 or 401, so any other path here sends 401 with
                // "Invalid token".
                if (tokenStatus != HttpURLConnection.HTTP_OK) {
                    result(
                        httpExchange,
                        tokenStatus,
                        "Invalid token"
                    );
                } else {
                    // No mime is set, so result() expects the first value to be a byte array and
                    // otherwise falls back to sending it serialized.
                    InteropResponse response = preflight(httpExchange) ? new InteropResponse() : Shared.controllerListener.getListenerImplementation().artic(parameters);

                    result(httpExchange, response);
                }

            } catch (SerializationException exception) {
                result(httpExchange, exception);

            } catch (Exception exception) {
                result(httpExchange, exception);
            } finally {
                try {
                    httpExchange.close();
                } catch (Exception exception) {
                }
            }

        }

    }

    /**
     * Class oriented to respond to the HTTP GIS requests
     * <p>
     */
    protected class gis implements HttpHandler {

        /**
         * Passes only the raw query string to the implementation's gis operation; the request body
         * is not read.
         */
        @Override
        public void handle(HttpExchange httpExchange)
            throws java.io.IOException {

            try {

                String uri = httpExchange.getRequestURI().getRawQuery();

                if (!preflight(httpExchange)) {
                    Shared.controllerListener.getListenerImplementation().gis(uri);
                }

                // The reply is always a fresh empty response; nothing the gis call produces is
                // sent.
                result(httpExchange, new InteropResponse());

            } catch (SerializationException exception) {
                result(httpExchange, exception);

            } catch (Exception exception) {
                result(httpExchange, exception);
            } finally {
                try {
                    httpExchange.close();
                } catch (Exception exception) {
                }
            }

        }

    }

    /**
     * Check his token
     *
     * @param interopParameters InteropParameters
     * @return 200 if the token is valid, 401 otherwise
     */
    private int checkToken(InteropParameters interopParameters) {

        // The token parameter is decrypted with Licence.decrypt and deserialized into an
        // HttpAuthentication; a missing token, a failed decryption or a failed parse all end in
        // the catch and give 401.
        try {

            HttpAuthentication authentication = (HttpAuthentication)Serialization.deserialize(
                HttpAuthentication.class,
                Licence.decrypt(
                    (String)interopParameters.getParameterValue("token")
                )
            );

            // Only a token that reports itself valid yields 200.
            if (authentication.isTokenValid()) {
                return HttpURLConnection.HTTP_OK;
            }

            return HttpURLConnection.HTTP_UNAUTHORIZED;

        } catch (Exception exception) {
            return HttpURLConnection.HTTP_UNAUTHORIZED;
        }

    }

    /**
     * Class oriented to respond to the "get" functions from outside calls
     * <p>
     */
    protected class get implements HttpHandler {

        /**
         * Handles /get: reads the query and body, then dispatches to the implementation's get
         * operation; read credentials apply when configured.
         */
        @Override
        public void handle(HttpExchange httpExchange)
            throws java.io.IOException {

            try {

                InteropParameters parameters = new InteropParameters(
                    httpExchange.getRequestURI().getRawQuery()
                );

                BufferedReader reader = new BufferedReader(new InputStreamReader(httpExchange.getRequestBody(), StandardCharsets.UTF_8));

                String lineRead;
                String messageBody = "";
                while ((lineRead = reader.readLine()) != null) {
                    messageBody += lineRead;
                }

                parameters.addParameter(
                    new InteropParameter(
                        "body-content",
                        messageBody
                    )
                );

                // For OPTIONS the get operation is skipped and result() sends the 204 preflight
                // answer.
                InteropResponse response = preflight(httpExchange) ? new InteropResponse() : Shared.controllerListener.getListenerImplementation().get(parameters);

                result(httpExchange, response);

            } catch (SerializationException exception) {
                result(httpExchange, exception);
            } catch (Exception exception) {
                result(httpExchange, exception);
            } finally {
                try {
                    httpExchange.close();
                } catch (Exception exception) {
                }
            }

        }

    }

    /**
     * Handles /set exactly as get handles /get, dispatching to the implementation's set operation;
     * write credentials apply when configured.
     */
    protected class set implements HttpHandler {

        @Override
        public void handle(HttpExchange httpExchange)
            throws java.io.IOException {

            try {

                InteropParameters parameters = new InteropParameters(
                    httpExchange.getRequestURI().getRawQuery()
                );

                BufferedReader reader = new BufferedReader(new InputStreamReader(httpExchange.getRequestBody(), StandardCharsets.UTF_8));

                String lineRead;
                String messageBody = "";
                while ((lineRead = reader.readLine()) != null) {
                    messageBody += lineRead;
                }

                parameters.addParameter(
                    new InteropParameter(
                        "body-content",
                        messageBody
                    )
                );

                // For OPTIONS the set operation is skipped and result() sends the 204 preflight
                // answer.
                InteropResponse response = preflight(httpExchange) ? new InteropResponse() : Shared.controllerListener.getListenerImplementation().set(parameters);

                result(httpExchange, response);

            } catch (SerializationException exception) {
                result(httpExchange, exception);
            } catch (Exception exception) {
                result(httpExchange, exception);
            } finally {
                try {
                    httpExchange.close();
                } catch (Exception exception) {
                }
            }

        }

    }

    /**
     * Class oriented to respond to the "session" functions from outside calls
     * <p>
     */
    protected class session implements HttpHandler {

        /**
         * Validates the session token through the transactions controller before reading the body,
         * then dispatches to the implementation's session operation.
         */
        @Override
        public void handle(HttpExchange httpExchange)
            throws java.io.IOException {

            try {

                InteropParameters parameters = new InteropParameters(
                    httpExchange.getRequestURI().getRawQuery()
                );

                String language = (parameters.hasParameter("language"))
                    ? (String)parameters.getParameterValue("language")
                    : "";

                // A missing token becomes the empty string and is still sent to the transactions
                // check.
                String token = (parameters.hasParameter("token"))
                    ? (String)parameters.getParameterValue("token")
                    : "";

                // An invalid session throws a SerializationException, which the catch below turns
                // into a 400 answer carrying the localized "Invalid session" text.
                if (!checkToken(language, token)) {
                    throw new SerializationException(
                        Shared.getMessage(
                            language,
                            "Invalid session"
                        )
                    );
                }

                BufferedReader reader = new BufferedReader(
                    new InputStreamReader(
                        httpExchange.getRequestBody(), StandardCharsets.UTF_8));

                String lineRead;
                String messageBody = "";
                while ((lineRead = reader.readLine()) != null) {
                    messageBody += lineRead;
                }

                parameters.addParameter(
                    new InteropParameter(
                        "body-content",
                        messageBody
                    )
                );

                // For OPTIONS the session operation is skipped, but only after the token check
                // above has passed.
                InteropResponse response = preflight(httpExchange) ? new InteropResponse() : Shared.controllerListener.getListenerImplementation().session(parameters);

                result(httpExchange, response);

            } catch (SerializationException exception) {
                result(httpExchange, exception);
            } catch (Exception exception) {
                result(httpExchange, exception);
            } finally {
                try {
                    httpExchange.close();
                } catch (Exception exception) {
                }
            }

        }

    }

    /**
     * Builds a transactions "checkToken" request with the language and token and runs it through
     * Shared.controllerTransactions.set; true only if the first value of the reply is true.
     */
    private boolean checkToken(String language, String token) {

        try {

            InteropParameters parameters = new InteropParameters();
            parameters.addParameter(
                new InteropParameter(
                    "service",
                    "transactions"
                )
            );

            parameters.addParameter(
                new InteropParameter(
                    "operation",
                    "checkToken"
                )
            );

            parameters.addParameter(
                new InteropParameter(
                    "language",
                    language
                )
            );

            parameters.addParameter(
                new InteropParameter(
                    "token",
                    token
                )
            );

            InteropResponse response = Shared.controllerTransactions.set(parameters);

            // The first value must be a Boolean; a null reply, an empty value array or another
            // type throws and the catch returns false.
            boolean result = (boolean)response.getValue()[0];

            if (!result) {
                return false;
            }

            return true;

        } catch (Exception exception) {
            return false;
        }

    }

    /**
     * Formats the result to be sent in the HTTP stream
     * <p>
     * @param httpExchange Object from where the HTTP request is developed
     * @param response     Response with the result of the method executed
     */
    public void result(HttpExchange httpExchange, InteropResponse response) {

        // Both streams start null so the finally blocks can close them; closing a stream that was
        // never opened throws and is ignored.
        BufferedOutputStream bos = null;
        ByteArrayInputStream bis = null;

        // CORS policy
        httpExchange.getResponseHeaders().set("Access-Control-Allow-Origin", "*");

        // A preflight gets the allowed methods and headers and 204 with length -1, which means no
        // body is sent.
        if (preflight(httpExchange)) {
            httpExchange.getResponseHeaders().add("Access-Control-Allow-Methods", "GET, POST, OPTIONS");
            httpExchange.getResponseHeaders().add("Access-Control-Allow-Headers", "Content-Type,Authorization");

            try {
                httpExchange.sendResponseHeaders(204, -1);
            } catch (Exception exception) {
            }

            return;
        }

        // content-type
        if (response.mime == null) {
            // StandardCharsets.UTF_8 prints as "UTF-8", so the header becomes "application/json;
            // charset=UTF-8".
            httpExchange.getResponseHeaders().set(
                "Content-Type",
                "application/json; charset=" + StandardCharsets.UTF_8
            );
        } else {
            httpExchange.getResponseHeaders().set(
                "Content-Type",
                response.mime + "; charset=" + StandardCharsets.UTF_8
            );
        }

        if (response.name != null) {

            try {

                // Each UTF-8 byte becomes one char from 0 to 255, so the header carries the raw
                // UTF-8 bytes; "é" becomes the two chars 0xC3 and 0xA9.
                byte[] filenameBytes = response.name.getBytes("UTF-8");

                String filename = "";

                for (byte character : filenameBytes) {
                    filename += (char)(character & 0xFF);
                }

                httpExchange.getResponseHeaders().set(
                    "Content-Disposition",
                    "attachment; filename=\"" + filename + "\""
                );

            } catch (Exception exception) {

                // If building the byte-by-byte name throws, the name is written as given.
                httpExchange.getResponseHeaders().set(
                    "Content-Disposition",
                    "attachment; filename=\"" + response.name + "\""
                );

            }

        }

        // response body
        if (response.mime != null && response.mime.equalsIgnoreCase("text/plain")) {

            try {

                // The first value must be a String; its UTF-8 length is sent as the fixed
                // Content-Length.
                byte[] data = ((String)response.getValue()[0]).getBytes(StandardCharsets.UTF_8);

                httpExchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, data.length);

                bos = new BufferedOutputStream(httpExchange.getResponseBody());
                bis = new ByteArrayInputStream(data);

                // The body is copied in 8 KiB chunks; a 20000-byte body is written as 8192, 8192
                // and 3616 bytes.
                byte[] buffer = new byte[8 * 1024]; //8Kb

                int count = 0;

                while ((count = bis.read(buffer)) != -1) {
                    bos.write(buffer, 0, count);
                }

                bos.flush();

            } catch (Exception exception) {
                // Write failures go to manageException, which may drop the server so the run loop
                // recreates it.
                manageException(exception);
            } finally {
                try {
                    bos.close();
                } catch (Exception exception) {
                }
                try {
                    bis.close();
                } catch (Exception exception) {
                }
            }

        } else {

            boolean serialize = false;

            try {

                // If the first value is not a byte array, the cast throws before any headers are
                // sent, which leaves the serialized fallback free to send its own.
                byte[] data = (byte[])response.getValue()[0];

                httpExchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, data.length);

                bos = new BufferedOutputStream(httpExchange.getResponseBody());
                bis = new ByteArrayInputStream(data);

                byte[] buffer = new byte[8 * 1024]; //8Kb

                int count = 0;

                while ((count = bis.read(buffer)) != -1) {
                    bos.write(buffer, 0, count);
                }

                bos.flush();

            } catch (Exception exception) {
                manageException(exception);
                // Any failure in the byte-array path, including a failed cast, switches to sending
                // the serialized value.
                serialize = true;
            } finally {
                try {
                    bos.close();
                } catch (Exception exception) {
                }
                try {
                    bis.close();
                } catch (Exception exception) {
                }
            }

            // Fallback: send the value serialized
            if (serialize) {

                try {

                    // Serializes the whole value array, not just its first element.
                    String message = Serialization.toString(response.getValue());

                    // A length of 0 sends the body in chunks, since its size is not fixed in
                    // advance.
                    httpExchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, 0);

                    bos = new BufferedOutputStream(httpExchange.getResponseBody());
                    bis = new ByteArrayInputStream(message.getBytes(StandardCharsets.UTF_8));

                    byte[] buffer = new byte[8 * 1024]; //8Kb

                    int count = 0;

                    while ((count = bis.read(buffer)) != -1) {
                        bos.write(buffer, 0, count);
                    }

                    bos.flush();

                } catch (Exception exception) {
                    manageException(exception);
                } finally {
                    try {
                        bos.close();
                    } catch (Exception exception) {
                    }
                    try {
                        bis.close();
                    } catch (Exception exception) {
                    }
                }

            }

        }

    }

    /**
     * Formats the error result to be sent in the HTTP stream
     * <p>
     * @param httpExchange Object from where the HTTP request is developed
     * @param exception    SerializationException with the error detected
     */
    public void result(HttpExchange httpExchange, SerializationException exception) {

        // Starts null so the finally block can tell whether a stream was opened; a close on null
        // throws and is ignored.
        OutputStream os = null;

        // CORS policy
        httpExchange.getResponseHeaders().set("Access-Control-Allow-Origin", "*");

        try {

            String message = exception.getMessage();

            // Falls back to getStackMessage when the exception has no message.
            if (message == null) {
                message = exception.getStackMessage();
            }

            byte[] data = message.getBytes(StandardCharsets.UTF_8);
            // SerializationExceptions are answered with 400 and the message as the body.
            httpExchange.sendResponseHeaders(HttpURLConnection.HTTP_BAD_REQUEST, data.length);
            os = httpExchange.getResponseBody();
            os.write(data);
            os.close();

        } catch (Exception e) {
            manageException(e);
        } finally {
            try {
                os.close();
            } catch (Exception exception2) {
            }
        }

    }

    /**
     * Formats the error result to be sent in the HTTP stream
     * <p>
     * @param httpExchange Object from where the HTTP request is developed
     * @param exception    ServerException with the error detected
     */
    public void result(HttpExchange httpExchange, ServerException exception) {

        OutputStream os = null;

        // CORS policy
        httpExchange.getResponseHeaders().set("Access-Control-Allow-Origin", "*");

        try {

            // The message is sent as given with status 400.
            String message = exception.getMessage();
            byte[] data = message.getBytes(StandardCharsets.UTF_8);
            httpExchange.sendResponseHeaders(HttpURLConnection.HTTP_BAD_REQUEST, data.length);
            os = httpExchange.getResponseBody();
            os.write(data);
            os.close();

        } catch (Exception e) {
            manageException(e);
        } finally {
            try {
                os.close();
            } catch (Exception exception2) {
            }
        }

    }

    /**
     * Formats the error result to be sent in the HTTP stream
     * <p>
     * @param httpExchange Object from where the HTTP request is developed
     * @param exception    Exception with the error detected
     */
    public void result(HttpExchange httpExchange, Exception exception) {

        OutputStream os = null;

        // CORS policy
        httpExchange.getResponseHeaders().set("Access-Control-Allow-Origin", "*");

        try {

            // toString includes the class name, so a NullPointerException with message "x" sends
            // "java.lang.NullPointerException: x".
            String message = exception.toString();
            // Encoded with the platform default charset, unlike the other overloads, which use
            // UTF-8.
            byte[] data = message.getBytes();

            httpExchange.sendResponseHeaders(HttpURLConnection.HTTP_BAD_REQUEST, data.length);
            os = httpExchange.getResponseBody();
            os.write(data);
            os.close();

        } catch (Exception e) {
            manageException(e);
        } finally {
            try {
                os.close();
            } catch (Exception exception2) {
            }
        }

    }

    /**
     * Formats the error result to be sent in the HTTP stream
     * <p>
     * @param httpExchange  Object from where the HTTP request is developed
     * @param httpErrorCode HTTP error code
     * @param message       Message to be send
     */
    public void result(HttpExchange httpExchange, int httpErrorCode, String message) {

        OutputStream os = null;

        // CORS policy
        httpExchange.getResponseHeaders().set("Access-Control-Allow-Origin", "*");

        try {

            byte[] data = message.getBytes(StandardCharsets.UTF_8);
            // The status comes from the caller, such as 401 from the login handler or from the
            // token check.
            httpExchange.sendResponseHeaders(httpErrorCode, data.length);
            os = httpExchange.getResponseBody();
            os.write(data);
            os.close();

        } catch (Exception e) {
            manageException(e);
        } finally {
            try {
                os.close();
            } catch (Exception exception) {
            }
        }

    }

    /**
     * Tells whether the request is a CORS preflight, which is answered without running its operation
     * <p>
     * @param httpExchange Object from where the HTTP request is developed
     * @return true for an OPTIONS request
     */
    private boolean preflight(HttpExchange httpExchange) {
        // The method name is compared without regard to case.
        return httpExchange.getRequestMethod().equalsIgnoreCase("OPTIONS");
    }

    /**
     * Reacts only to an IOException whose text contains that abort phrase, in any case, and only
     * while a server is held; every other exception is ignored.
     */
    private void manageException(Exception exception) {
        if (exception instanceof IOException
            && exception.toString().toUpperCase().indexOf("ESTABLISHED CONNECTION WAS ABORTED BY THE SOFTWARE IN YOUR HOST MACHINE") > -1
            && server != null) {

            try {
                // Stops the server at once; the run loop's next pass creates a new one because the
                // field is cleared below.
                server.stop(0);
            } catch (Exception exception2) {
                exception2.printStackTrace();
            }
            // Cleared even when stop fails, so the run loop always builds a fresh server.
            server = null;

        }

    }

}

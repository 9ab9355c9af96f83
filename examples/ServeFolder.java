/*
 * Example: serves a folder over HTTP with tininet's HTTPServer, on the port given.
 *
 *   java -cp tininet/target/classes examples/ServeFolder.java 8080 path/to/folder
 */
import com.fenlavan.tininet.http.HTTPServer;

public class ServeFolder
{
    public static void main( String[] args )
    {
        HTTPServer server = new HTTPServer( Integer.parseInt( args[0] ) );
        server.setHTTPRoot( args[1] );
        System.out.println( "Serving " + args[1] + " on port " + args[0] );
        while ( true )
            server.serviceRequests();
    }
}

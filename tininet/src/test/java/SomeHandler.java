import com.fenlavan.tininet.http.HTTPServerTest;
import com.fenlavan.tininet.http.PostScript;

import java.util.Vector;

/**
 * The PostScript that HTTPServerTest posts to: HTTPWorker loads it by the path's name, which has
 * no package.
 */
public class SomeHandler implements PostScript
{
   public void handlePost(Vector arguments)
   {
      HTTPServerTest.posted.add(arguments);
   }
}

/*
 * Contract for parsing one weight reading from an input stream.
 */
package lt.telvodor.com.bluetoohinfoshow;

import java.io.IOException;
import java.io.InputStream;

public interface Scale {

    String readWeight(InputStream in) throws IOException;

}

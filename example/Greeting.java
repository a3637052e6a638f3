import com.norbevia.ccl4j.exceptions.CCLException;
import com.norbevia.ccl4j.message.CCLMsgParam;
import com.norbevia.ccl4j.resource.CCLResource;
import com.norbevia.ccl4j.resource.CCLResourceManager;

/**
 * The README's example: loads the message files of the example folder for the language given
 * ("en" when none), prints a string with a parameter, then a caught exception's localized message.
 */
public class Greeting
{
    public static void main(String[] vArgs)
    {
        String sLanguage = vArgs.length > 0 ? vArgs[0] : "en";
        // The trailing nulls are left for the manager to handle; this example passes only the
        // message file name and the folder.
        CCLResourceManager mgr = new CCLResourceManager(new String[] {"greeting"}, "example", null, null);
        // Reads the strings from the example folder's message files, not from resource bundles.
        mgr.setLoadFromMsgsdk(true, "example");
        CCLResource res = mgr.getResourceForLanguage(sLanguage);

        System.out.println(res.get("welcome", new CCLMsgParam("name", "Ada")));
        try
        {
            throw new CCLException("fileMissing", new CCLMsgParam("file", "notes.txt"));
        }
        catch (CCLException ex)
        {
            // Passing res localizes the code through the loaded file; plain getMessage() gives the
            // debug form instead.
            System.out.println(ex.getMessage(res));
        }
    }
}

/*
 * Stand-in for a browser's applet host: no applet host runs on JDK 17, so this one does the least
 * that lets the applet run. It reads the <applet> tag and its <param> tags from an HTML page,
 * creates the applet, hands it this stub and context, and shows it in a Frame. The status line
 * and any page the applet asks to show are written to standard output; nothing is opened.
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressWarnings("removal")
public class AppletHost extends Frame implements AppletStub, AppletContext
{
    static final Pattern ATTRIBUTE = Pattern.compile("(\\w+)\\s*=\\s*\"([^\"]*)\"");

    final URL page;
    final Map<String,String> params = new HashMap<String,String>();
    final Applet applet;

    /**
     * Creates the applet named by the page's <applet> tag and puts it in this frame; init() is
     * left to the caller.
     */
    AppletHost(String pagePath) throws Exception
    {
        super(pagePath);
        File file = new File(pagePath);
        page = file.toURI().toURL();
        String html = new String(Files.readAllBytes(file.toPath()), "ISO-8859-1");
        Matcher tag = Pattern.compile("<(applet|param)\\s([^>]*)>", Pattern.CASE_INSENSITIVE)
            .matcher(html);
        Map<String,String> appletTag = new HashMap<String,String>();
        while (tag.find())
            {
                Map<String,String> attributes = new HashMap<String,String>();
                Matcher a = ATTRIBUTE.matcher(tag.group(2));
                while (a.find())
                    attributes.put(a.group(1).toLowerCase(), a.group(2));
                if (tag.group(1).equalsIgnoreCase("applet"))
                    appletTag = attributes;
                else
                    params.put(attributes.get("name").toLowerCase(), attributes.get("value"));
            }
        String code = appletTag.get("code").replaceAll("\\.class$", "");
        applet = (Applet)Class.forName(code).getDeclaredConstructor().newInstance();
        applet.setStub(this);
        applet.setSize(Integer.parseInt(appletTag.get("width")),
                       Integer.parseInt(appletTag.get("height")));
        add(applet);
        addWindowListener(new WindowAdapter() {
                public void windowClosing(WindowEvent e)
                {
                    applet.stop();
                    applet.destroy();
                    System.exit(0);
                }
            });
    }

    public static void main(String[] args) throws Exception
    {
        AppletHost host = new AppletHost(args[0]);
        host.applet.init();
        host.pack();
        host.setVisible(true);
        host.applet.start();
    }

    // AppletStub
    public boolean isActive() { return true; }
    public URL getDocumentBase() { return page; }
    public URL getCodeBase() { return page; }
    public String getParameter(String name) { return params.get(name.toLowerCase()); }
    public AppletContext getAppletContext() { return this; }
    public void appletResize(int width, int height) {}

    // AppletContext
    public AudioClip getAudioClip(URL url) { return null; }
    public Image getImage(URL url) { return Toolkit.getDefaultToolkit().getImage(url); }
    public Applet getApplet(String name) { return null; }
    public Enumeration<Applet> getApplets() { return Collections.enumeration(Collections.singleton(applet)); }
    public void showDocument(URL url) { System.out.println("showDocument: " + url); }
    public void showDocument(URL url, String target) { showDocument(url); }
    public void showStatus(String status) { System.out.println("status: " + status); }
    public void setStream(String key, InputStream stream) {}
    public InputStream getStream(String key) { return null; }
    public Iterator<String> getStreamKeys() { return Collections.emptyIterator(); }
}

import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Main MIDlet of the game; shows V-Serv ads at start and at end.
 */
public class AdMidlet extends MIDlet {

    // MIDlets singleton instance
    public static AdMidlet instance;
    /**
     * Created when the class loads, before constructorMainApp puts it on the display.
     */
    public static final GameCanvas gameCanvas = new GameCanvas();

    // V-Serv MIDlet reference
    static MIDlet vservMidlet;
    static Hashtable configHashTable;
    //start end flag
    static boolean isStartInstanceRunning;
    static boolean isEndInstanceRunning;

    protected void startApp() {
        // Once the ads have handed control to the game, every later startApp goes straight to the
        // game instead of the ad flow. This includes the call made from pauseMainApp.
        if (VservManager.startMainApp) {
            startMainApp();
            return;
        }

        // Show the start ad only once
        if (isStartInstanceRunning) {
            // A repeated startApp before the start ad finishes must not create a second
            // VservManager.
            return;
        }

        //Hashtable contains all the parameters required by V-Serv for the start call.
        isStartInstanceRunning = true;
        // A fresh table is made for each call. showEndAd later replaces this shared field with its
        // own table.
        configHashTable = new Hashtable();
        configHashTable.put("staticAdOnlyOnFailure", "false");

        //[TEMPLATE] Static Banner Ad resource name inside the jar
        configHashTable.put("staticAdResource", "Your_Resource_Name.Extention");

        //[TEMPLATES] Supported screen resolutions
        configHashTable.put("supportedScreens", "352x288|300x250|216x162|168x126|120x90");

        // [TEMPLATE] Set the template name for generating Banner Ad HTML page
        configHashTable.put("staticAdTemplate", "staticAd_start.txt");

        //[ZONE] Set your zone id
        configHashTable.put("zoneId", "YOUR_ZONE_ID");

        {
            //[NONCANCELLABLE AD] Ad must be viewed
            configHashTable.put("viewMandatory", "true");
        }

        {
            //To change ad unit position
            configHashTable.put("staticAdPosition", "0");
        }

        configHashTable.put("showAds", "true");
        //Instantiate the VServ machinery by creating a V-Serv object.
        VservManager vserv = new VservManager(this, configHashTable);

        //Invoke the call to dispay the start Ad
        vserv.showAtStart();

    }

    public final void pauseApp() {
        if (VservManager.startMainApp) {
            pauseMainApp();
        }
    }

    public final void destroyApp(boolean unconditional) {
    }

    /**
     * Resuming only raises RaceScreen.pausedMenu, and only once gameCanvas.ready is set; before
     * that it does nothing. Any exception is swallowed so the lifecycle call never throws.
     */
    public final void startMainApp() {
        try {
            if (gameCanvas.ready == null) {
                return;
            }
            RaceScreen.pausedMenu = true;
        } catch (Exception e) {
        }
    }

    /**
     * pauseApp reaches this only when VservManager.startMainApp is set, so startApp takes its
     * first branch and the game lands on the paused menu.
     */
    public final void pauseMainApp() {
        startApp();
    }



    /*****
    V-Serv outgoing APIs Wrapper
     */
    public static final void showEndAd() {
        // instance is set only by constructorMainApp, so calling this earlier throws
        // NullPointerException. destroyApp and the vservMidlet assignment run on every call,
        // before the once-only guard below.
        instance.destroyApp(true);
        vservMidlet = instance;

        if (isEndInstanceRunning) {
            return;
        }
        isEndInstanceRunning = true;
        {
            configHashTable = new Hashtable();

            //[ZONE] Set your zone id
            configHashTable.put("zoneId", "YOUR_ZONE_ID");

            //[TEMPLATE] Set the template name for generating Banner Ad HTML page
            configHashTable.put("staticAdTemplate", "staticAd_end.txt");
            //[TEMPLATE] Static Banner Ad resource name inside the jar
            configHashTable.put("staticAdResource", "Your_Resource_Name.Extention");

            //[TEMPLATES] Supported screen resolutions
            configHashTable.put("supportedScreens", "352x288|300x250|216x162|168x126|120x90");

            // Ad must be viewed
            configHashTable.put("viewMandatory", "true");

            {
            configHashTable.put("staticAdOnlyOnFailure", "false");

            }
            //To change ad unit position
            configHashTable.put("staticAdPosition", "0");

            configHashTable.put("showAds", "true");
        }

        //Instantiate the V-Serv machinery by creating a V-Serv object.
        VservManager vservAPI = new VservManager(vservMidlet, configHashTable);
        //Invoke a call to show the closing Banner Ad
        vservAPI.showAtEnd();
    }

    /**
     * Sets the instance and shows the game canvas.
     */
    public void constructorMainApp() {
        // Store application instance handle for future use
        instance = this;

        // Display the game canvas
        Display.getDisplay(instance).setCurrent(gameCanvas);
    }
}
